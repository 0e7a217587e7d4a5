package net.galrevik.cityguide;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs one "HttpRequest" of the engine: GETs the url, or POSTs the body when one is given, and
 * hands the answer to OnHttpRequestData; a failure hands on no data and the size -1.
 */
class HttpDownloadTask implements Runnable {
    private final int request;
    private final String url;
    private final String body;

    HttpDownloadTask(int request, String url, String body) {
        this.request = request;
        this.url = url;
        this.body = body;
    }

    @Override
    public void run() {
        byte[] data;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    OutputStream output = connection.getOutputStream();
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                    output.close();
                }
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    answer.write(buffer, 0, count);
                }
                input.close();
                data = answer.toByteArray();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            data = null;
        }
        // Nothing is handed on once the app is exiting.
        if (!CityGuide.isExiting()) {
            CityGuide.OnHttpRequestData(request, data, 0, data != null ? data.length : -1);
        }
    }
}
