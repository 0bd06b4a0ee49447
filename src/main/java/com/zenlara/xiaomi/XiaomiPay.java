/*
 * Pays through MiCommplatform for the plugin SDK. payByChannel copies the order ID, channel ID,
 * price and role details into a MiBuyInfo, starts miUniPay, and converts the result code into a
 * call to SSPSDK's listener. A 1000 code carries the order ID; 1001 codes carry a text reason.
 */
package com.zenlara.xiaomi;

import android.os.Bundle;

import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.adapter.PayAdapter;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class XiaomiPay extends PayAdapter {
    @Override
    public boolean isSupportMethod(String methodName) {
        // Reports every method name as supported.
        return true;
    }

    @Override
    protected void payByChannel(RoleInfo roleInfo, final Payment payment) {
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(payment.getOrderId());
        // The channel ID is turned into a string by appending an empty string.
        miBuyInfo.setCpUserInfo(SSPSDK.getInstance().getChannelID() + "");
        // The stored price is divided by 100, e.g. 600 becomes 6.
        miBuyInfo.setAmount(payment.getProductPrice() / 100);
        Bundle mBundle = new Bundle();
        // Level goes in as an int, while the VIP level is converted to a string.
        mBundle.putString("balance", roleInfo.getBalance());
        mBundle.putString("vip", String.valueOf(roleInfo.getVipLevel()));
        mBundle.putInt("lv", roleInfo.getRoleLevel());
        mBundle.putString("partyName", roleInfo.getPartyName());
        mBundle.putString("roleName", roleInfo.getRoleName());
        mBundle.putString("roleId", roleInfo.getRoleId());
        mBundle.putString("serverName", roleInfo.getServerName());
        miBuyInfo.setExtraInfo(mBundle);
        MiCommplatform.getInstance().miUniPay(SSPSDK.getInstance().getContext(), miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                // 0 reports success with the order ID; -18006 reports nothing at all; -18004 and
                // -18003 get their own messages; any other code reports "pay fail " plus the code,
                // e.g. "pay fail -7".
                switch (code) {
                    case -18004:
                        SSPSDK.getInstance().getListener().onPay(1001, "pay cancel");
                        break;
                    case 0:
                        SSPSDK.getInstance().getListener().onPay(1000, payment.getOrderId());
                        break;
                    case -18006:
                        break;
                    case -18003:
                        SSPSDK.getInstance().getListener().onPay(1001, "pay fail -18003");
                        break;
                    default:
                        SSPSDK.getInstance().getListener().onPay(1001, "pay fail " + code);
                        break;
                }
            }
        });
    }
}
