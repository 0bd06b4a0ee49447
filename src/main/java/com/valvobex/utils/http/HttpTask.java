/*
 * Client for the SDK's own server. doPost merges the caller's params with the game, channel and
 * SDK ids into one JSON body, shows an optional loading dialog, and runs the request on a new
 * thread with retries. post() makes one attempt and read() collects the reply. Back on the main
 * looper the dialog is dismissed, and deliver() unwraps the reply envelope into onResponse or
 * onFailed.
 */
package com.valvobex.utils.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvobex.center.widget.BaseDialog;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs JSON to the SDK server named by the meta-data SS_SERVER_URL. The body holds the params
 * plus gameId, channelId and sdkId; the reply is {"code":0,"msg":"","data":{...}}.
 */
public class HttpTask {

    private static final String TAG = HttpTask.class.getSimpleName();
    /**
     * Applies to both connecting and reading, on each attempt.
     */
    private static final int TIMEOUT = 10 * 1000;

    private final Context mContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpTask(Context context) {
        this.mContext = context;
    }

    public void doPost(String path, Map<String, ?> params, HttpListener listener) {
        // One retry by default, so at most two attempts.
        doPost(path, params, listener, 1, null);
    }

    /**
     * @param retries how many times a failed connection is tried again
     * @param loading shown while the request runs, may be null
     */
    public void doPost(final String path, Map<String, ?> params, final HttpListener listener,
                       final int retries, final BaseDialog loading) {
        final JSONObject body = new JSONObject();
        try {
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    body.put(entry.getKey(), entry.getValue());
                }
            }
            // Written after the params, so these three keys replace any param with the same name.
            body.put("gameId", SSPSDK.getInstance().getGameID());
            body.put("channelId", SSPSDK.getInstance().getChannelID());
            body.put("sdkId", SSPSDK.getInstance().getSDKType());
        } catch (JSONException e) {
            SDKLogger.d(TAG, "params: " + e.getLocalizedMessage());
        }
        // The base URL is read from meta-data on every call, and path is appended unchanged.
        final String url = SDKUtils.getMetaData(mContext, "SS_SERVER_URL") + path;
        // show() runs on the calling thread before the worker starts, while dismiss() later runs
        // on the main looper.
        if (loading != null) {
            loading.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                IOException error = null;
                // At most retries + 1 attempts, stopping at the first reply. A non-200 status also
                // throws in post() and is retried, so with retries 1, two failures end in
                // onFailed.
                for (int i = 0; i <= retries && reply == null; i++) {
                    try {
                        reply = post(url, body.toString());
                    } catch (IOException e) {
                        error = e;
                        SDKLogger.d(TAG, url + " try " + i + ": " + e);
                    }
                }
                final String result = reply;
                final IOException failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                        }
                        if (result == null) {
                            SDKLogger.d(TAG, url + " failed: " + failure);
                            if (listener != null) {
                                // Every network failure reports code -1 with the localized
                                // ssc_net_error string, not the exception's text.
                                listener.onFailed(-1, ResourceHelper.getStringById(mContext, "ssc_net_error"));
                            }
                        } else {
                            deliver(url, result, listener);
                        }
                    }
                });
            }
        }).start();
    }

    private void deliver(String url, String reply, HttpListener listener) {
        SDKLogger.d(TAG, url + " -> " + reply);
        if (listener == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(reply);
            // A missing code counts as -1, so only an explicit 0 succeeds.
            if (json.optInt("code", -1) == 0) {
                JSONObject data = json.optJSONObject("data");
                // A reply without a data object still succeeds, with an empty object.
                listener.onResponse(data == null ? new JSONObject() : data);
            } else {
                listener.onFailed(json.optInt("code", -1), json.optString("msg"));
            }
        } catch (JSONException e) {
            // Catches both an unparsable reply and a JSONException thrown from the listener's
            // onResponse.
            listener.onFailed(-1, e.getLocalizedMessage());
        }
    }

    static String post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            return read(conn.getInputStream());
        } finally {
            // The finally block disconnects on success and on every failure path.
            conn.disconnect();
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decoding only after all bytes are collected keeps multi-byte UTF-8 characters intact
        // when they straddle two 4096-byte reads.
        return bytes.toString("UTF-8");
    }
}
