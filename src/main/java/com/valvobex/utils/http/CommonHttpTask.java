/*
 * Sends a URL-encoded form POST on a new background thread and reports the outcome on the main
 * looper. An HTTP 200 calls onSuccess with the body text, and any other status or an IOException
 * calls onFail. map2form builds the body from a map, and the reply is read with HttpTask.read.
 * Each call runs its own thread and connection, with no retries.
 */
package com.valvobex.utils.http;

import android.os.Handler;
import android.os.Looper;

import com.valvobex.utils.SDKLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A form POST to any URL (a channel's server), the body handed back as text on the main thread.
 */
public class CommonHttpTask {

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread called
     * httpPost.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void httpPost(final String url, final String formBody, final Map<String, String> headers,
                         final CommonHttpListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    // These are set after the default Content-Type, so a caller's header with the
                    // same name replaces it.
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    OutputStream out = conn.getOutputStream();
                    out.write(formBody.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    // A non-200 reply leaves body null, which the posted runnable turns into
                    // onFail.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        body = HttpTask.read(conn.getInputStream());
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    SDKLogger.d("CommonHttpTask", url + ": " + e);
                }
                // Copied into a final variable so the inner runnable can use it.
                final String result = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onFail();
                        } else {
                            listener.onSuccess(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * URL-encoded k=v pairs joined with &.
     */
    public static String map2form(Map<String, ?> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Both key and value are encoded, so a key a with value x y becomes a=x+y; a null
                // value is written as the text null.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // On this exception the form built so far is returned.
            SDKLogger.d("CommonHttpTask", "map2form: " + e.getLocalizedMessage());
        }
        return form.toString();
    }

    public interface CommonHttpListener {
        void onSuccess(String body);

        void onFail();
    }
}
