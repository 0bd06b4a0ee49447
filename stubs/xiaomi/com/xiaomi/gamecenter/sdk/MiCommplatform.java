// Stand-in for the Xiaomi game SDK's entry point (com.xiaomi.gamecenter.sdk.MiCommplatform).
// Callbacks are made synchronously; static setters let tests choose login and pay results.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.security.SecureRandom;
import java.util.ArrayList;

public class MiCommplatform {
    /** Result code of an unpaid (cancelled) payment. */
    public static final int PAY_UNPAID = -18003;
    /** Result code given to the exit listener when the user confirms. */
    public static final int EXIT_CONFIRMED = 10001;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static MiCommplatform instance;
    private static MiAppInfo appInfo;
    private static Integer loginResult;
    private static Integer payResult;
    private static RoleData lastRoleData;
    private static MiBuyInfo lastBuyInfo;

    public static synchronized void Init(Context ctx, MiAppInfo info, OnInitProcessListener l) {
        appInfo = info;
        if (l != null) l.finishInitProcess(new ArrayList<String>(), 0);
    }

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) instance = new MiCommplatform();
        return instance;
    }

    public void onMainActivityCreate(Activity a) { }

    public void onMainActivityDestory() { }

    public void miLogin(Activity a, OnLoginProcessListener l) {
        Integer code;
        synchronized (MiCommplatform.class) { code = loginResult; }
        if (code != null) {
            l.finishLoginProcess(code, null);
            return;
        }
        long uid;
        do { uid = RANDOM.nextLong() & Long.MAX_VALUE; } while (uid == 0);
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder session = new StringBuilder();
        for (byte x : b) session.append(String.format("%02x", x));
        l.finishLoginProcess(0, new MiAccountInfo(String.valueOf(uid), session.toString()));
    }

    public void submitRoleData(Context c, RoleData r) {
        synchronized (MiCommplatform.class) { lastRoleData = r; }
    }

    public void miUniPay(Activity a, MiBuyInfo info, OnPayProcessListener l) {
        Integer code;
        synchronized (MiCommplatform.class) {
            lastBuyInfo = info;
            code = payResult;
        }
        l.finishPayProcess(code != null ? code : PAY_UNPAID);
    }

    public void miAppExit(Activity a, OnExitListner l) {
        l.onExit(EXIT_CONFIRMED);
    }

    // ---- test hooks ----

    /** Makes every later login fail with this code; null restores normal logins. */
    public static synchronized void setLoginResult(Integer code) { loginResult = code; }

    /** Makes every later payment answer this code (0 = paid); null restores "unpaid". */
    public static synchronized void setPayResult(Integer code) { payResult = code; }

    public static synchronized RoleData getLastRoleData() { return lastRoleData; }

    public static synchronized MiBuyInfo getLastBuyInfo() { return lastBuyInfo; }

    public static synchronized MiAppInfo getAppInfo() { return appInfo; }

    public static synchronized void reset() {
        instance = null;
        appInfo = null;
        loginResult = null;
        payResult = null;
        lastRoleData = null;
        lastBuyInfo = null;
    }
}
