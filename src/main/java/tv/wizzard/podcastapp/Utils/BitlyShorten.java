package tv.wizzard.podcastapp.Utils;

import java.util.ArrayList;

/**
 * Shortens share URLs. This build has no Bitly account to shorten them with, so each URL is handed
 * back as it is, through the same callbacks a shortening would use.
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
