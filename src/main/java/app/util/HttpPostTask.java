package app.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs an url-encoded form body to the URL the task is executed with and hands the response body
 * and the HTTP status code to the callback. The body is null when no response came or its status
 * was not 2xx; the status code is null when no response came.
 */
public class HttpPostTask extends AsyncTask<String, Void, String> {
    public interface ResponseCallback {
        void onResult(String result, String statusCode);
    }

    public static class HttpResponse {
        public String body;
        public String header;
        int code;
    }

    private final String postData;
    private final ResponseCallback callback;
    private String statusCode;

    public HttpPostTask(String postData, ResponseCallback callback) {
        this.postData = postData;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpResponse response = sendHttpPost(urls[0], postData, null);
        if (response == null) {
            return null;
        }
        statusCode = String.valueOf(response.code);
        return response.body;
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onResult(result, statusCode);
    }

    /** Synchronous POST; header holds the value of the named response header. Null on failure. */
    public static HttpResponse sendHttpPost(String url, String params, String headerName) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
            HttpResponse response = new HttpResponse();
            response.code = connection.getResponseCode();
            if (response.code / 100 == 2) {
                response.body = FileUtils.readStream(connection.getInputStream());
            }
            if (headerName != null) {
                response.header = connection.getHeaderField(headerName);
            }
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
