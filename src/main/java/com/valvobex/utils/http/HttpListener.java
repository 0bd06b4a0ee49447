package com.valvobex.utils.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an HttpTask request, called on the main thread.
 */
public abstract class HttpListener {

    /**
     * The reply's data object when its code is 0.
     */
    public abstract void onResponse(JSONObject data) throws JSONException;

    /**
     * The server's code and message, or -1 when the server could not be reached.
     */
    public void onFailed(int code, String msg) {
    }
}
