#!/usr/bin/env bash
# Unzips each AAR that Maven copied into target/aars, puts its classes into target/classes, then makes R for the app
# and every library package with Debian's aapt, plus the resource APK and test_config.properties Robolectric reads.
# Usage: aapt.sh <project dir> <aapt> <framework-res.apk> <build dir> [variant]
# A variant (e.g. catalog) lays src/<variant>/res over src/main/res and gets its own APK and test_config.properties.
set -euo pipefail
base=$1; aapt=$2; framework=$3; target=$4; variant=${5:-}
overlay=${variant:+$base/src/$variant/res}; apk=${variant:+$variant-}resources.ap_; config=robolectric-config${variant:+-$variant}
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/$config/com/android/tools"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd "$target/classes" && jar xf "$lib"); done
    rm -rf "$target/classes/META-INF"
  fi
  # The old support library (only slidinguppanel's classes use it) defines attrs that clash with androidx core's.
  case $name in support-*|recyclerview-v7-*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
app_res=(-S "$base/src/main/res")
[ -n "$overlay" ] && app_res=(-S "$overlay" "${app_res[@]}")
extra=$(IFS=:; echo "${packages[*]}")
"$aapt" package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/$apk" ${extra:+--extra-packages "$extra"}
cat > "$target/$config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/$apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=tv.wizzard.podcastapp
PROPS
