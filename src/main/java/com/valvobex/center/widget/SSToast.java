package com.valvobex.center.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.valvobex.utils.ResourceHelper;

public class SSToast {

    private static Toast current;

    /**
     * @param isLong  Toast.LENGTH_LONG instead of LENGTH_SHORT
     * @param replace hide the toast shown now, so this one appears at once
     */
    public static void showToast(Context context, String msg, boolean isLong, boolean replace) {
        if (replace && current != null) {
            current.cancel();
        }
        current = Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        current.show();
    }

    /**
     * Welcome back, with the phone when the account has one, else its name.
     */
    public static void showAutoLoginToast(Context context, String uName, String phone) {
        String who = TextUtils.isEmpty(phone) ? uName : phone;
        showToast(context, String.format(ResourceHelper.getStringById(context, "ssc_welcome_back"), who), false, true);
    }
}
