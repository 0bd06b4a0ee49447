/*
 * Payment plugin whose entry point payByMyself first runs SSCenter's pay check. Only when that
 * check succeeds does it start the inherited order flow in PayAdapter. A failed check reports 1001
 * to the SDK listener.
 */
package com.valvobex.psdk.plugin;

import com.valvobex.center.SSCenter;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.adapter.PayAdapter;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;

public class SSCPay extends PayAdapter {

    public void payByMyself(final RoleInfo roleInfo, final Payment payment) {
        SSCenter.getInstance().pay(new SSCenter.PayListener() {
            @Override
            public void success() {
                pay(roleInfo, payment);
            }

            @Override
            public void failed() {
                SSPSDK.getInstance().getListener().onPay(1001, "user not real name");
            }
        });
    }

    /**
     * Empty, so the non-web branch of PayAdapter's order reply takes no further step in this
     * class.
     */
    @Override
    protected void payByChannel(final RoleInfo roleInfo, final Payment payment) {

    }

    @Override
    public boolean isSupportMethod(String method) {
        // Returns true for every method name, null included.
        return true;
    }

}
