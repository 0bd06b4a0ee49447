/*
 * Creates a server-side order for a payment, then picks how it is paid. The role data, the stored
 * ftoken and the payment fields are posted to the order-creation endpoint. A non-empty orderUrl in
 * the reply opens a WebDialog for that order. Any other reply writes the server's order number,
 * product id and channel info back into the payment and passes it to the subclass's payByChannel.
 * A failed request reports 1001 to the SDK listener.
 */
package com.valvobex.psdk.adapter;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.center.widget.BaseDialog;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IPay;
import com.valvobex.psdk.widget.CustomAlertDialog;
import com.valvobex.psdk.widget.WebDialog;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayAdapter implements IPay {

    @Override
    public void pay(RoleInfo roleInfo, Payment payment) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("ftoken", SSPUser.getInstance().getFToken());
        params.put("serverId", roleInfo.getServerId());
        params.put("serverName", roleInfo.getServerName());
        params.put("roleId", roleInfo.getRoleId());
        params.put("roleName", roleInfo.getRoleName());
        params.put("orderId", payment.getOrderId());
        params.put("productId", payment.getProductId());
        params.put("productName", payment.getProductName());
        params.put("amount", payment.getProductPrice());
        // channelInfo is always sent, as an empty string when it is null, while extra is added
        // only when the payment has one.
        params.put("channelInfo", payment.getChannelInfo() == null ? "" : payment.getChannelInfo());
        if (payment.getExt() != null) {
            params.put("extra", payment.getExt());
        }

        new HttpTask(SSPSDK.getInstance().getContext()).doPost("/fusion-order/fusion/order/create", params, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                // An order URL means the payment is completed in a web page
                if (data.has("orderUrl") && !TextUtils.isEmpty(data.getString("orderUrl"))) {
                    // In both branches the caller's order id is replaced by the server's orderNo,
                    // so later reports and polling use the server's number.
                    payment.setOrderId(data.getString("orderNo"));
                    new WebDialog(SSPSDK.getInstance().getContext(), data.getString("orderNo"), data.getString("orderUrl")).show();
                } else {
                    // getString throws JSONException when productId or channelInfo is absent;
                    // onResponse declares it, so the exception goes back to HttpListener's caller.
                    payment.setOrderId(data.getString("orderNo"));
                    payment.setProductId(data.getString("productId"));
                    payment.setChannelInfo(data.getString("channelInfo"));
                    payByChannel(roleInfo, payment);
                }
            }

            @Override
            public void onFailed(int code, String reason) {
                // The alert is shown only for failure code 1, but onPay(1001, reason) is sent for
                // every failure, including code 1.
                if (code == 1) {
                    new CustomAlertDialog.Builder(SSPSDK.getInstance().getContext()).setMsg(reason).setPositiveButton(ResourceHelper.getStringById(SSPSDK.getInstance().getContext(), "ssc_over"), null).create().show();
                }
                SSPSDK.getInstance().getListener().onPay(1001, reason);
            }
        }, 0, new BaseDialog(SSPSDK.getInstance().getContext(), false));
    }

    /**
     * Reached only when the order reply has no usable orderUrl; the payment already carries the
     * server's orderNo, productId and channelInfo.
     */
    protected abstract void payByChannel(RoleInfo roleInfo, Payment payment);

}
