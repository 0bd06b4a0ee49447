/*
 * Static helpers shared by the SDK: meta-data lookup, a private SharedPreferences file, screen
 * metrics and the play-time arithmetic for minors. Every helper reads from the Context it is
 * passed, and the class keeps no state beyond its constants.
 */
package com.valvobex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.valvobex.center.bean.UserBean;

import java.util.Calendar;
import java.util.Map;

public class SDKUtils {

    private static final String SP_NAME = "ssc_sdk";
    /** Minors may play from 08:00 until 22:00 */
    private static final int PLAY_START_HOUR = 8;
    private static final int PLAY_END_HOUR = 22;

    /**
     * The application's meta-data, an empty Bundle when there is none.
     */
    public static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SDKLogger.d("SDKUtils", "getMetaData: " + e.getLocalizedMessage());
        }
        return new Bundle();
    }

    public static String getMetaData(Context context, String key) {
        // Bundle values may be numbers or booleans, so any type is turned into a string; a missing
        // key gives null.
        Object value = getMetaData(context).get(key);
        return value == null ? null : value.toString();
    }

    public static void saveSP(Context context, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // All entries go through one editor, and apply() writes them in the background.
        editor.apply();
    }

    public static boolean getSP(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static String getSP(Context context, String key, String defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * How long ago a login was, for the account list.
     *
     * @param seconds login time in seconds since epoch
     */
    public static String getLastTime(long seconds) {
        // A time in the future gives a negative count and falls into the first branch.
        long minutes = (System.currentTimeMillis() / 1000 - seconds) / 60;
        if (minutes < 1) {
            return "刚刚登录";
        } else if (minutes < 60) {
            return minutes + "分钟前登录";
        } else if (minutes < 24 * 60) {
            // Integer division means 90 minutes shows as 1 hour, and 1500 minutes shows as 1 day.
            return minutes / 60 + "小时前登录";
        }
        return minutes / (24 * 60) + "天前登录";
    }

    /**
     * Minutes a minor may still play now: the day's total less the minutes logged today, and never
     * past 22:00. None from 22:00 to 08:00. A last login on another day starts today at 0.
     */
    public static int getRemainingTime(UserBean user, long lastLoginMillis, int totalMinutes) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(lastLoginMillis);
        if (last.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || last.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            // Changes the caller's user: the day's used minutes restart at 0 when the last login
            // fell on another calendar day in the default time zone.
            user.setLoginedTime(0);
        }
        int hour = now.get(Calendar.HOUR_OF_DAY);
        if (hour < PLAY_START_HOUR || hour >= PLAY_END_HOUR) {
            return 0;
        }
        // Minutes left before 22:00; at 21:30 this gives (22 - 21) * 60 - 30 = 30.
        int untilNight = (PLAY_END_HOUR - hour) * 60 - now.get(Calendar.MINUTE);
        // The smaller limit wins, floored at 0: with 180 allowed and 90 used at 21:30, min(90, 30)
        // gives 30.
        return Math.max(0, Math.min(totalMinutes - user.getLoginedTime(), untilNight));
    }
}
