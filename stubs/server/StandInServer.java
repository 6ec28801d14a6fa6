/*
 * Stand-in for the app's mobile API server, which can't be had here. It is its own program (JDK 17, no
 * dependencies), started from the project folder with
 *
 *     java stubs/server/StandInServer.java stubs/data 8380
 *
 * and it answers, on this machine only, every path that the app's Network/MobileBackend builds from
 * libsyn_mobile_base_url (http://localhost:8380/) and libsyn_mylibsyn_base_url (http://localhost:8380/my/):
 * show metadata (app/init/), the paged episode lists behind each show's items_url, push alerts, the catalog, its
 * categories and its show search, plus the files the episodes point at (media/), plain RSS feeds for custom shows
 * (feeds/) and small HTML pages for permalinks, contact and troubleshooting links. Every answer is computed from
 * the data folder read at start:
 *
 *   catalogs.json   catalogs: id, contact values, categories {id, name, image}; catalog 1 is the directory of all shows
 *   shows/*.json    one show each: ids, metadata, catalogs and categories it belongs to, its episodes ("items": kind
 *                   audio, video, pdf or text, release and update times, lockable, category, extras), deleted
 *                   episodes and alerts; media are file names in media/
 *   media/          the files served for download, streaming and display (with byte ranges)
 *   feeds/          RSS files; "{base}" in them stands for this server's base URL
 *
 * The sign-in paths (my/app/login/, my/app/register/, my/app/welcome/, app/check-state/ and the my/ web pages)
 * belong to a sign-in service, which is not rebuilt: this is a plain stand-in for it that grants no premium or
 * private access. Login and registration always refuse with the API's failure answer.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StandInServer {
    private static final int PAGE_SIZE = 25;
    private static final String DIRECTORY_CATALOG = "1";

    private final Path mData;
    private final String mBase;
    private final Map<String, Map<String, Object>> mCatalogs = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> mShows = new TreeMap<>();
    private final Map<Long, Integer> mInstallCounts = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8380;
        StandInServer standIn = new StandInServer(data, "http://localhost:" + port + "/");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Stand-in server on " + standIn.mBase + " with " + standIn.mShows.size() + " shows from " + data);
    }

    @SuppressWarnings("unchecked")
    StandInServer(Path data, String base) throws IOException {
        mData = data;
        mBase = base;
        Map<String, Object> catalogs = (Map<String, Object>) Json.parse(Files.readString(data.resolve("catalogs.json")));
        for (Object catalog : (List<Object>) catalogs.get("catalogs")) {
            mCatalogs.put(str(((Map<String, Object>) catalog).get("catalog_id")), (Map<String, Object>) catalog);
        }
        try (Stream<Path> files = Files.list(data.resolve("shows"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).collect(Collectors.toList())) {
                Map<String, Object> show = (Map<String, Object>) Json.parse(Files.readString(file));
                mShows.put(num(show.get("destination_id")), show);
            }
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] parts = path.replaceAll("^/+|/+$", "").split("/+");
            String route = String.join("/", parts);
            Object answer;
            switch (route) {
                case "app/init": answer = appInit(q); break;
                case "app/push-notifications": answer = alerts(q); break;
                case "app/update-directory-install-count": answer = installCount(q); break;
                case "catalog/init": answer = catalogInit(q); break;
                case "catalog/categories": answer = categories(q); break;
                case "app/search-catalog-shows": answer = searchShows(q, q.get("catalog_id")); break;
                case "app/search-directory-shows": answer = searchShows(q, DIRECTORY_CATALOG); break;
                // The sign-in service's stand-in: nobody is signed in, registered or granted anything.
                case "my/app/login": answer = refuse("Sign-in is not available on this stand-in server."); break;
                case "my/app/register": answer = refuse("Registration is not available on this stand-in server."); break;
                case "my/app/welcome": case "app/check-state": answer = refuse(null); break;
                default:
                    if (parts.length == 3 && parts[0].equals("shows") && parts[2].equals("items")) {
                        answer = items(show(parts[1]), q);
                    } else if (parts.length == 2 && parts[0].equals("media")) {
                        status = sendFile(ex, mData.resolve("media").resolve(parts[1]));
                        log(ex, status);
                        return;
                    } else if (parts.length == 2 && parts[0].equals("feeds")) {
                        String feed = Files.readString(existing(mData.resolve("feeds").resolve(parts[1])));
                        status = send(ex, 200, "application/rss+xml; charset=utf-8", feed.replace("{base}", mBase));
                        log(ex, status);
                        return;
                    } else {
                        status = send(ex, 200, "text/html; charset=utf-8", page(parts));
                        log(ex, status);
                        return;
                    }
            }
            status = send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
        } catch (NotFound e) {
            status = send(ex, 404, "application/json; charset=utf-8", Json.write(Map.of("error", e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = send(ex, 400, "application/json; charset=utf-8", Json.write(Map.of("error", String.valueOf(e))));
        }
        log(ex, status);
    }

    // ---------------------------------------------------------------- shows and episodes

    /** app/init/?version&destination_id[&init_token]: the show's metadata. */
    private Map<String, Object> appInit(Map<String, String> q) {
        Map<String, Object> show = show(q.get("destination_id"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("title", show.get("title"));
        out.put("show_description", show.get("description"));
        out.put("image_url", media(show.get("image")));
        out.put("play_button_thumbnail", str(show.get("thumbnail")));
        out.put("contact_website", mBase + "about/" + show.get("destination_id") + "/");
        out.put("contact_twitter", str(show.get("twitter")));
        out.put("contact_phone", str(show.get("phone")));
        out.put("contact_email", str(show.get("email")));
        out.put("contact_facebook", str(show.get("facebook")));
        out.put("troubleshooting_url", mBase + "troubleshooting/");
        out.put("mobile_archives_state", str(show.get("archives_state")));
        out.put("mobile_categories_state", str(show.get("categories_state")));
        out.put("mobile_push_state", str(show.get("push_state")));
        out.put("topbar_main_image_url", media(show.get("topbar")));
        out.put("background_override_content_url", media(show.get("background")));
        out.put("splash_screen_url", media(show.get("splash")));
        out.put("items_url", mBase + "shows/" + show.get("destination_id") + "/items/");
        out.put("item_count", liveItems(show).size());
        out.put("extra_content", extras(list(show.get("extras"))));
        out.put("login_timeout", str(show.get("login_timeout")));
        out.put("force_reauthentication", 0);
        return out;
    }

    /**
     * A show's items_url: ?page=N[&deleted_items=true]. 25 a page, newest update first; the deleted pass lists
     * the deleted episodes, with their deletion time as last_updated. A page past the end is an empty list.
     */
    private Map<String, Object> items(Map<String, Object> show, Map<String, String> q) {
        int page = Math.max(1, intParam(q, "page", 1));
        List<Map<String, Object>> all = new ArrayList<>();
        if ("true".equals(q.get("deleted_items"))) {
            for (Map<String, Object> deleted : maps(show.get("deleted"))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("item_id", num(deleted.get("id")));
                item.put("last_updated", deleted.get("deleted"));
                all.add(item);
            }
        } else {
            for (Map<String, Object> item : maps(show.get("items"))) {
                all.add(item(show, item));
            }
        }
        all.sort(Comparator.comparing((Map<String, Object> m) -> str(m.get("last_updated")))
                .thenComparing(m -> num(m.get("item_id"))).reversed());
        return Map.of("items", slice(all, (page - 1) * PAGE_SIZE, PAGE_SIZE));
    }

    private Map<String, Object> item(Map<String, Object> show, Map<String, Object> data) {
        long id = num(data.get("id"));
        String kind = str(data.get("kind"));
        String body = str(data.get("body"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("item_id", id);
        out.put("last_updated", data.containsKey("updated") ? data.get("updated") : data.get("released"));
        out.put("primary_content_issue", Boolean.TRUE.equals(data.get("issue")));
        out.put("item_title", data.get("title"));
        out.put("item_body", body.replaceAll("</p>\\s*<p>", "\n").replaceAll("<[^>]*>", ""));
        out.put("item_body_full", body);
        out.put("release_date", data.get("released"));
        out.put("bg_image_content_url", media(show.get("background")));
        out.put("image_url", media(data.containsKey("image") ? data.get("image") : show.get("image")));
        out.put("permalink_url", mBase + "episodes/" + id + "/");
        out.put("comment_url", data.containsKey("comments") ? mBase + "episodes/" + id + "/comments/" : "");
        List<Object> roles = new ArrayList<>();
        String file = data.containsKey("file") ? str(data.get("file"))
                : kind.equals("audio") ? "episode.mp3" : kind.equals("video") ? "episode.mp4" : kind.equals("pdf") ? "episode.pdf" : "";
        if (!file.isEmpty()) {
            Map<String, Object> role = new LinkedHashMap<>();
            role.put("role_tag", kind.equals("audio") ? "mobile_audio_high" : kind.equals("pdf") ? "PDF" : "mobile_high");
            role.put("content_url", media(file));
            role.put("duration", num(data.get("duration")));
            role.put("file_size", fileSize(file));
            role.put("file_class", kind);
            roles.add(role);
        }
        out.put("roles", roles);
        out.put("extra_content", extras(list(data.get("extras"))));
        out.put("item_category_name", str(data.get("category")));
        out.put("is_lockable", num(data.get("lockable")));
        return out;
    }

    private List<Object> extras(List<Object> extras) {
        List<Object> out = new ArrayList<>();
        for (Object o : extras) {
            @SuppressWarnings("unchecked") Map<String, Object> extra = (Map<String, Object>) o;
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("content_type", extra.get("type"));
            e.put("content_url", media(extra.get("file")));
            e.put("file_class", str(extra.get("class")));
            e.put("content_title", str(extra.get("title")));
            out.add(e);
        }
        return out;
    }

    /** app/push-notifications/?destination_id&sort_direction&offset&size: the show's alerts. */
    private List<Object> alerts(Map<String, String> q) {
        Map<String, Object> show = show(q.get("destination_id"));
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> alert : maps(show.get("alerts"))) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("notification_id", num(alert.get("id")));
            a.put("notification_message", alert.get("message"));
            String url = str(alert.get("url"));
            a.put("notification_url", url.isEmpty() || url.contains("://") ? url : mBase + url);
            a.put("last_updated", alert.get("updated"));
            if (alert.containsKey("item")) {
                a.put("item_id", num(alert.get("item")));
            }
            all.add(a);
        }
        Comparator<Map<String, Object>> byTime = Comparator.comparing(m -> str(m.get("last_updated")));
        all.sort("asc".equals(q.get("sort_direction")) ? byTime : byTime.reversed());
        return new ArrayList<>(slice(all, intParam(q, "offset", 0), intParam(q, "size", PAGE_SIZE)));
    }

    /** app/update-directory-install-count/?show_id&show_type[&add=false]: counts installs of a show. */
    private Map<String, Object> installCount(Map<String, String> q) {
        long showId = Long.parseLong(q.getOrDefault("show_id", "0"));
        Map<String, Object> show = mShows.values().stream().filter(s -> num(s.get("show_id")) == showId).findFirst()
                .orElseThrow(() -> new NotFound("no show " + showId));
        int count = mInstallCounts.merge(num(show.get("destination_id")), "false".equals(q.get("add")) ? -1 : 1, Integer::sum);
        return Map.of("success", "1", "install_count", count);
    }

    // ---------------------------------------------------------------- catalog

    /** catalog/init/?version&catalog_id[&auth_token][&init_token]: the catalog's settings. */
    private Map<String, Object> catalogInit(Map<String, String> q) {
        Map<String, Object> catalog = catalog(q.get("catalog_id"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("force_reauthentication", 0);
        // The shows this user may open beyond the free ones: none, since nobody is signed in.
        out.put("dest_ids", new LinkedHashMap<>());
        out.put("enable_categories", num(catalog.get("enable_categories")));
        out.put("twitter", str(catalog.get("twitter")));
        out.put("facebook", str(catalog.get("facebook")));
        out.put("contact_email", str(catalog.get("email")));
        out.put("phone_number", str(catalog.get("phone")));
        out.put("web_site_url", mBase + "about/catalog/" + catalog.get("catalog_id") + "/");
        out.put("mobile_push_state", str(catalog.get("push_state")));
        out.put("mobile_shows_sort", str(catalog.get("shows_sort")));
        out.put("troubleshooting_url", mBase + "troubleshooting/");
        out.put("background_override_content_url", "");
        out.put("launch_background_image_url", media(catalog.get("background")));
        out.put("topbar_main_image_url", media(catalog.get("topbar")));
        out.put("mobile_categories_state", str(catalog.get("categories_state")));
        out.put("login_timeout", "0");
        return out;
    }

    /** catalog/categories/?version&catalog_id: the catalog's categories with the number of its shows in each. */
    private List<Object> categories(Map<String, String> q) {
        String catalogId = q.get("catalog_id");
        Map<String, Object> catalog = catalog(catalogId);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> category : maps(catalog.get("categories"))) {
            long id = num(category.get("id"));
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("category_id", id);
            c.put("category_name", category.get("name"));
            c.put("destination_count", catalogShows(catalogId).filter(s -> list(s.get("categories")).contains(id)).count());
            c.put("category_image_url", media(category.get("image")));
            out.add(c);
        }
        return out;
    }

    /**
     * app/search-catalog-shows/ and app/search-directory-shows/: ?catalog_id&start&limit[&sort=position]
     * [&external=0][&search][&category_id]. The catalog's shows, filtered, ordered (by position, else newest
     * episode first) and sliced.
     */
    private Map<String, Object> searchShows(Map<String, String> q, String catalogId) {
        catalog(catalogId);
        String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        long categoryId = Long.parseLong(q.getOrDefault("category_id", "0"));
        Comparator<Map<String, Object>> order = "position".equals(q.get("sort"))
                ? Comparator.comparing(s -> num(s.get("position")))
                : Comparator.comparing((Map<String, Object> s) -> latestRelease(s)).reversed();
        List<Map<String, Object>> shows = catalogShows(catalogId)
                .filter(s -> categoryId <= 0 || list(s.get("categories")).contains(categoryId))
                .filter(s -> search.isEmpty() || (str(s.get("title")) + " " + str(s.get("description"))).toLowerCase(Locale.ROOT).contains(search))
                .sorted(order)
                .collect(Collectors.toList());
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> show : slice(shows, intParam(q, "start", 0), intParam(q, "limit", PAGE_SIZE))) {
            boolean premium = liveItems(show).stream().anyMatch(i -> num(i.get("lockable")) != 0);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("destination_id", num(show.get("destination_id")));
            r.put("show_id", num(show.get("show_id")));
            r.put("show_title", show.get("title"));
            r.put("show_description", show.get("description"));
            r.put("icon_url", media(show.get("image")));
            r.put("release_date", latestRelease(show));
            r.put("has_premium", premium ? "1" : "0");
            r.put("premium_show_id", premium ? str(show.get("show_id")) : "");
            results.add(r);
        }
        return Map.of("results", results);
    }

    private Stream<Map<String, Object>> catalogShows(String catalogId) {
        if (DIRECTORY_CATALOG.equals(catalogId)) {
            return mShows.values().stream();
        }
        long id = Long.parseLong(catalogId);
        return mShows.values().stream().filter(s -> list(s.get("catalogs")).contains(id));
    }

    // ---------------------------------------------------------------- sign-in stand-in and pages

    private Map<String, Object> refuse(String error) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", "0");
        if (error != null) {
            out.put("error", error);
        }
        return out;
    }

    /** about/<destId>/, about/catalog/<id>/, episodes/<id>/[comments/], troubleshooting/ and the my/ web pages. */
    private String page(String[] parts) {
        String title;
        String text;
        if (parts[0].equals("about") && parts.length == 2 && mShows.containsKey(parseLong(parts[1]))) {
            Map<String, Object> show = mShows.get(parseLong(parts[1]));
            title = str(show.get("title"));
            text = str(show.get("description"));
        } else if (parts[0].equals("about")) {
            title = "About";
            text = "A show or catalog served by the stand-in server.";
        } else if (parts[0].equals("episodes") && parts.length >= 2) {
            long id = parseLong(parts[1]);
            Map<String, Object> item = mShows.values().stream().flatMap(s -> maps(s.get("items")).stream())
                    .filter(i -> num(i.get("id")) == id).findFirst().orElseThrow(() -> new NotFound("no episode " + parts[1]));
            title = str(item.get("title")) + (parts.length > 2 ? ": comments" : "");
            text = parts.length > 2 ? "No comments yet." : str(item.get("body"));
        } else if (parts[0].equals("troubleshooting")) {
            title = "Troubleshooting";
            text = "Pull down the episode list to refresh it. Downloads need free storage space.";
        } else if (parts[0].equals("my")) {
            title = "Sign-in";
            text = "Sign-in is a separate service that this stand-in server does not provide.";
        } else {
            throw new NotFound("no page " + String.join("/", parts));
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + (text.startsWith("<") ? text : "<p>" + esc(text) + "</p>") + "</body></html>";
    }

    // ---------------------------------------------------------------- data helpers

    private Map<String, Object> show(String destId) {
        Map<String, Object> show = destId == null ? null : mShows.get(parseLong(destId));
        if (show == null) {
            throw new NotFound("no show " + destId);
        }
        return show;
    }

    private Map<String, Object> catalog(String catalogId) {
        Map<String, Object> catalog = catalogId == null ? null : mCatalogs.get(catalogId);
        if (catalog == null) {
            throw new NotFound("no catalog " + catalogId);
        }
        return catalog;
    }

    /** The episodes the app keeps: those not flagged with a content issue. */
    private List<Map<String, Object>> liveItems(Map<String, Object> show) {
        return maps(show.get("items")).stream().filter(i -> !Boolean.TRUE.equals(i.get("issue"))).collect(Collectors.toList());
    }

    private String latestRelease(Map<String, Object> show) {
        return liveItems(show).stream().map(i -> str(i.get("released"))).max(String::compareTo).orElse("");
    }

    private String media(Object file) {
        String name = str(file);
        return name.isEmpty() ? "" : mBase + "media/" + name;
    }

    private long fileSize(String file) {
        try {
            return Files.size(mData.resolve("media").resolve(file));
        } catch (IOException e) {
            return 0;
        }
    }

    private static <T> List<T> slice(List<T> list, int start, int size) {
        int from = Math.min(Math.max(0, start), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(0, size)));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : List.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object o) {
        return (List<Map<String, Object>>) (List<?>) list(o);
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new NotFound("not a number: " + s);
        }
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        try {
            return Integer.parseInt(q.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static class NotFound extends RuntimeException {
        NotFound(String message) {
            super(message);
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static Path existing(Path file) {
        if (!Files.isRegularFile(file)) {
            throw new NotFound("no file " + file.getFileName());
        }
        return file;
    }

    private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
        return status;
    }

    /** Serves a media file whole, or the one byte range that a Range header asks for (players stream this way). */
    private static int sendFile(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return send(ex, 404, "text/plain", "not found");
        }
        long size = Files.size(file);
        long from = 0;
        long to = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] ends = range.substring(6).split("-", -1);
            if (ends[0].isEmpty()) {
                from = Math.max(0, size - Long.parseLong(ends[1]));
            } else {
                from = Long.parseLong(ends[0]);
                if (!ends[1].isEmpty()) {
                    to = Math.min(to, Long.parseLong(ends[1]));
                }
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                return send(ex, 416, "text/plain", "");
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, length);
            try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buffer = new byte[8192];
                for (long left = length; left > 0; ) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        }
        ex.close();
        return status;
    }

    private static void log(HttpExchange ex, int status) {
        System.out.println(status + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
    }

    // ---------------------------------------------------------------- JSON

    /** The JSON the data files are written in and the API answers with: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) {
                throw json.error();
            }
            return value;
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw error();
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw error();
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw error();
                }
                return list;
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            if (number.isEmpty()) {
                throw error();
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(c);
                    }
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw error();
            }
            i++;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at offset " + i);
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object value) {
            if (value == null) {
                b.append("null");
            } else if (value instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) value) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                b.append(value);
            } else {
                b.append('"');
                for (char c : value.toString().toCharArray()) {
                    switch (c) {
                        case '"': b.append("\\\""); break;
                        case '\\': b.append("\\\\"); break;
                        case '\n': b.append("\\n"); break;
                        case '\r': b.append("\\r"); break;
                        case '\t': b.append("\\t"); break;
                        default:
                            if (c < 0x20) {
                                b.append(String.format("\\u%04x", (int) c));
                            } else {
                                b.append(c);
                            }
                    }
                }
                b.append('"');
            }
        }
    }
}
