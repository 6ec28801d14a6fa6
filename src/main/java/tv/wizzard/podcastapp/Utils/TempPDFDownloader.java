package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a PDF into a temporary file in the app's cache, off the main thread, and reports the
 * file's path, so that it can be opened locally.
 */
public class TempPDFDownloader {
    private static final String TAG = "TempPDFDownloader";

    private TempDownloadComplete mCallback;

    public TempPDFDownloader(TempDownloadComplete callback) {
        mCallback = callback;
    }

    public void startDownload(Context context, String url) {
        new DownloadTask(context.getCacheDir()).execute(url);
    }

    private class DownloadTask extends AsyncTask<String, Void, Integer> {
        private final File mDir;
        private File mFile;

        DownloadTask(File dir) {
            mDir = dir;
        }

        /**
         * Returns 0 when the whole file arrived, the HTTP status when the server refused it, and
         * -1 when the download failed.
         */
        @Override
        protected Integer doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                int response = connection.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK)
                    return response;
                mFile = File.createTempFile("temp", ".pdf", mDir);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(mFile);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
                out.close();
                in.close();
                return 0;
            } catch (Exception e) {
                Log.i(TAG, "Exception " + e.getLocalizedMessage());
                if (mFile != null)
                    mFile.delete();
                return -1;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            mCallback.tempDownloadComplete(status == 0 ? mFile.getAbsolutePath() : null, status);
        }
    }
}
