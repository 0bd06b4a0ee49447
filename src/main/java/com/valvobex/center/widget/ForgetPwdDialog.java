/*
 * Dialog that fills three text views, found by resource name, with values read from shared
 * preferences under customerQQ, customerTEL and wxOfficeNo, each placed into its own format
 * string.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

/**
 * A forgotten password is reset by customer service: shows the contacts saved at init.
 */
public class ForgetPwdDialog extends BaseDialog {

    public ForgetPwdDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_dialog_forget_pwd"));
        setView(ResourceHelper.getStringById(mContext, "ssc_forget_pwd"), false, true);
        showContact("tv_customer_qq", "ssc_customer_qq", "customerQQ");
        showContact("tv_customer_tel", "ssc_customer_tel", "customerTEL");
        showContact("tv_customer_wx", "ssc_customer_wx", "wxOfficeNo");
    }

    /**
     * The stored value under key is the single argument of the format string named formatName; the
     * third argument to getSP is the default used for a key never saved.
     */
    private void showContact(String viewName, String formatName, String key) {
        ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", viewName))).setText(String.format(
                ResourceHelper.getStringById(mContext, formatName), SDKUtils.getSP(mContext, key, "")));
    }
}
