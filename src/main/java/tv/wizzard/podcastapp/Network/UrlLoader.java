/*
 * Fetches a URL's body, as a GET through HttpURLConnection or as a form-encoded POST through
 * Apache HttpClient. getUrl and postUrl wrap the byte methods and turn the bytes into a String
 * with the platform default charset. A null from either byte method passes through unchanged.
 */
package tv.wizzard.podcastapp.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UrlLoader {

    public byte[] getUrlBytes(String urlSpec) throws IOException {

        URL url = new URL(urlSpec);

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();

            // Any status other than 200 gives null, which getUrl passes on; the finally block
            // still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read reports no more bytes.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
            return out.toByteArray();

        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body is read whatever the status; a ClientProtocolException gives null, while other
     * IOExceptions reach the caller. Each call makes its own client and shuts down its connection
     * manager.
     */
    public byte[] postUrlBytes(String urlSpec, List parameters) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        // Prepare a request object
        HttpPost httppost = new HttpPost(urlSpec);
        HttpResponse response;
        try {
            // If the parameters cannot be encoded, the request is sent without a body.
            httppost.setEntity(new UrlEncodedFormEntity(parameters));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // Execute the request
            response = httpclient.execute(httppost);
            return EntityUtils.toByteArray(response.getEntity());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return  null;
    }

    public String getUrl(String urlSpec) throws IOException {
        byte[] bytes = getUrlBytes(urlSpec);
        if (bytes != null) {
            // Decoded with the platform default charset, not any charset the response declares.
            return new String(bytes);
        }
        return null;
    }

    public String postUrl(String url, List parameters) throws IOException {
        byte[] bytes = postUrlBytes(url, parameters);
        if (bytes == null) {
            return null;
        }
        return new String(bytes);
    }

}
