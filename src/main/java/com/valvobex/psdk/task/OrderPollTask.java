package com.valvobex.psdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the order server whether an order is paid, a few times a few seconds apart while it is not.
 */
public class OrderPollTask {

    private static final String URL_ORDER_QUERY = "/fusion-order/fusion/order/query";
    public static final int MAX_TIMES = 5;
    public static final long INTERVAL = 3000;

    private final Context mContext;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OrderPollTask(Context context) {
        this.mContext = context;
    }

    /**
     * @param times the number of this try, from 1 to MAX_TIMES
     * @param delay milliseconds to wait before this try
     */
    public void check(final String orderNo, final HttpListener listener, final int times, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, Object> params = new ArrayMap<>();
                params.put("orderNo", orderNo);
                new HttpTask(mContext).doPost(URL_ORDER_QUERY, params, new HttpListener() {
                    @Override
                    public void onResponse(JSONObject data) throws JSONException {
                        if (data.getInt("status") == 1) {
                            listener.onResponse(data);
                        } else if (times < MAX_TIMES) {
                            check(orderNo, listener, times + 1, INTERVAL);
                        } else {
                            listener.onFailed(1, "订单未支付");
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        listener.onFailed(code, msg);
                    }
                });
            }
        }, delay);
    }
}
