// Stand-in for the Xiaomi game SDK's entry point (com.xiaomi.gamecenter.sdk.MiCommplatform).
// Callbacks are made synchronously; static setters let tests choose login and pay results and accounts' ages.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
    private static MiAccountInfo lastAccount;
    /** The uid of each session that miLogin handed out. */
    private static final Map<String, String> sessions = new HashMap<String, String>();
    /** The ages that tests gave accounts, by uid. */
    private static final Map<String, Integer> ages = new HashMap<String, Integer>();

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
        MiAccountInfo account = new MiAccountInfo(String.valueOf(uid), session.toString());
        synchronized (MiCommplatform.class) {
            sessions.put(account.getSessionId(), account.getUid());
            lastAccount = account;
        }
        l.finishLoginProcess(0, account);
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

    /** Whether miLogin handed out this uid and session as a pair. */
    static synchronized boolean isLoggedIn(String uid, String session) {
        return uid != null && uid.equals(sessions.get(session));
    }

    /** The age a test gave this account, or null while unknown. */
    static synchronized Integer getAge(String uid) { return ages.get(uid); }

    // ---- test hooks ----

    /** Gives the account with this uid an age, as the login-validation service will answer it. */
    public static synchronized void setAge(String uid, int age) { ages.put(uid, age); }

    public static synchronized MiAccountInfo getLastAccount() { return lastAccount; }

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
        lastAccount = null;
        sessions.clear();
        ages.clear();
    }
}
