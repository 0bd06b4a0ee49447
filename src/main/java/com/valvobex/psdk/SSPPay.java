/*
 * Routes the game's payment requests. init picks the payment plugin from PluginFactory, and pay
 * checks the role and order before handing them to that plugin or to the built-in SSCPay. Any
 * failed check is reported through the game listener's onPay with 1001 and a message, and the
 * order is not forwarded. init must run before pay, because it creates payPlugin and sscPay.
 */
package com.valvobex.psdk;

import android.text.TextUtils;

import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IPay;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.psdk.plugin.SSCPay;
import com.valvobex.utils.SDKLogger;

public class SSPPay {

    private static final String TAG = SSPPay.class.getSimpleName();

    private static SSPPay instance;

    private SSCPay sscPay;
    private IPay payPlugin;

    public static synchronized SSPPay getInstance() {
        if (instance == null)
            instance = new SSPPay();

        return instance;
    }

    public void init() {
        // payPlugin is fetched before the support check. When plugin type 2 is not supported,
        // sscPay is created as well, and pay sends orders there instead.
        payPlugin = (IPay) PluginFactory.getInstance().initPlugin(2);
        if (!PluginFactory.getInstance().isSupportedPlugin(2)) {
            sscPay = new SSCPay();
        }

    }

    /**
     * 查询是否支持支付功能
     */
    public boolean isSupport() {
        return payPlugin == null ? false : payPlugin.isSupportMethod("pay");
    }

    public void pay(RoleInfo roleInfo, Payment payment) {
        if (roleInfo == null || payment == null) {
            SSPSDK.getInstance().getListener().onPay(1001, "pay params is null");
            return;
        }
        SDKLogger.d(TAG, "pay roleInfo: " + roleInfo.toString());
        SDKLogger.d(TAG, "pay payment: " + payment.toString());
        if (TextUtils.isEmpty(roleInfo.getServerId()) || TextUtils.isEmpty(roleInfo.getRoleId())) {
            SSPSDK.getInstance().getListener().onPay(1001, "player's server id or role id is empty");
            return;
        }
        if (TextUtils.isEmpty(payment.getOrderId()) || TextUtils.isEmpty(payment.getProductName())) {
            SSPSDK.getInstance().getListener().onPay(1001, "order id or product name is empty");
            return;
        }
        // A price of 0 or below is rejected; any positive price passes unchanged.
        if (payment.getProductPrice() <= 0) {
            SSPSDK.getInstance().getListener().onPay(1001, "order amount error!");
            return;
        }
        // If plugin type 2 is unsupported, the order goes to sscPay and the method returns. If it
        // is supported but payPlugin is still null, "init not completed!" is reported. So
        // payPlugin.pay below is reached only with a non-null plugin.
        if (PluginFactory.getInstance().isSupportedPlugin(2)) {
            if (payPlugin == null) {
                SSPSDK.getInstance().getListener().onPay(1001, "init not completed!");
                return;
            }
        } else {
            sscPay.payByMyself(roleInfo, payment);
            return;
        }
        payPlugin.pay(roleInfo, payment);
    }

}
