package tv.wizzard.podcastapp.Utils;

import java.util.ArrayList;

/**
 * Stand-in for the URL-shortening service (Bitly) that shortens share URLs, which can't be had here:
 * each URL is handed back as it is, through the same callbacks a shortening would use.
 */
public class BitlyShorten {

    public interface BitlyCallback {
        // Called once for each URL
        void shortenedUrl(String url);

        // Called once after all URLs, also for an empty list
        void bitlyDone();
    }

    public void fetchShortenedUrl(ArrayList<String> urls, BitlyCallback callback) {
        for (String url : urls) {
            callback.shortenedUrl(url);
        }
        callback.bitlyDone();
    }
}
