package tv.wizzard.podcastapp.Utils;

/**
 * Told on the main thread when a temporary download ends: status 0 with the local file name, or
 * another status with a null file name.
 */
public interface TempDownloadComplete {
    void tempDownloadComplete(String filename, int status);
}
