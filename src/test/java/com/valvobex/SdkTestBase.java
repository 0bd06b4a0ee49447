/*
 * Base for the SDK tests. Before each test it clears the SDK's singletons by reflection, resets
 * MiCommplatform and the shared backend server, fixes the wall clock and points SS_SERVER_URL in
 * the metadata at the server. startSdk then makes the game's Application and Activity calls in
 * order, and each GameListener callback is appended to calls as a string that await matches by
 * prefix. The waiting helpers loop on idle, which runs the main looper, sleeps 10 ms so background
 * requests can finish, and runs the looper again; each helper fails after a fixed number of
 * rounds.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.valvobex.psdk.GameListener;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.stub.BackendServer;
import com.valvobex.utils.ResourceHelper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the SDK the way a game does, against the backend stand-in on loopback, and records the
 * game's callbacks as "onInit 1000", "onLogin 1000 <token>", ...
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Started once on port 0, which picks any free port, then kept and reset for each test.
     */
    protected static BackendServer server;
    protected Application app;
    protected Activity activity;
    protected ActivityController<Activity> controller;
    /**
     * Tests clear it themselves, because await matches earlier entries too.
     */
    protected final List<String> calls = new ArrayList<>();
    protected final GameListener game = new GameListener() {
        public void onInit(int code) { calls.add("onInit " + code); }
        public void onLogin(int code, String token) { calls.add("onLogin " + code + " " + token); }
        public void onLogout(int code) { calls.add("onLogout " + code); }
        public void onPay(int code, String msg) { calls.add("onPay " + code + " " + msg); }
        public void onAntiAddiction(int age) { calls.add("onAntiAddiction " + age); }
        public void onExit(int code) { calls.add("onExit " + code); }
    };

    @Before
    public void resetSdk() throws Exception {
        // Each pair names a class and its static instance field; setting these to null keeps the
        // state of one test from reaching the next through them.
        String[][] singletons = {{"com.valvobex.psdk.SSPSDK", "mInstance"}, {"com.valvobex.psdk.SSPUser", "instance"},
                {"com.valvobex.psdk.SSPPay", "instance"}, {"com.valvobex.psdk.SSPAdTracking", "instance"},
                {"com.valvobex.psdk.plugin.PluginFactory", "instance"}, {"com.valvobex.center.SSCenter", "mCenter"},
                {"com.valvobex.center.controller.LoginController", "mLogin"},
                {"com.valvobex.center.controller.DBHelper", "instance"},
                {"com.valvobex.center.controller.Floating", "instance"},
                {"com.valvobex.utils.ForegroundCallbacks", "instance"}};
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        MiCommplatform.reset();
        if (server == null) {
            server = BackendServer.start(0);
        }
        server.reset();
        // A Wednesday at 10:00, so play-time rules do not depend on when the tests run.
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 16, 10, 0, 0);
        SystemClock.setCurrentTimeMillis(day.getTimeInMillis());
        app = RuntimeEnvironment.getApplication();
        // Tests that need other metadata overwrite it with setMeta after this and before startSdk.
        setMeta("SS_SERVER_URL", server.baseUrl());
    }

    protected void setMeta(String key, String value) {
        // Writes straight into Robolectric's package info, so the app's metadata returns the
        // value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /** The game's Application and main Activity calls, then waits for onInit. */
    protected void startSdk() {
        // The calls follow the order a game's Application and main Activity make them: attach,
        // create, then the activity's onCreate with the listener.
        SSPSDK.getInstance().onAppAttachBaseContext(app);
        SSPSDK.getInstance().onAppCreate(app);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        SSPSDK.getInstance().onCreate(activity, game);
        await("onInit");
    }

    /** Runs the main looper until a callback starting with prefix arrived; returns it. */
    protected String await(String prefix) {
        for (int i = 0; i < 1000; i++) {
            // Scans from the oldest entry, so the first matching call is returned even if an older
            // one is still there.
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            idle();
        }
        throw new AssertionError("no " + prefix + " in " + calls);
    }

    /** Lets background requests finish and their callbacks run. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the showing dialog is of the given class. */
    @SuppressWarnings("unchecked")
    protected <T extends Dialog> T awaitDialog(Class<T> type) {
        for (int i = 0; i < 1000; i++) {
            // Only the latest dialog is checked, so an older dialog that is still showing does not
            // count.
            Dialog d = ShadowDialog.getLatestDialog();
            if (type.isInstance(d) && d.isShowing()) {
                return (T) d;
            }
            idle();
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing, latest " + ShadowDialog.getLatestDialog());
    }

    /** Waits until done holds. */
    protected void until(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a toast with that text. */
    protected void toast(String text) {
        // At most 500 rounds of idle, then the assertion reports the last toast that was seen.
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Password login through MainLoginDialog; the first login of a name makes its account. */
    protected void passwordLogin(String name, String password) {
        SSPUser.getInstance().login();
        MainLoginDialog d = awaitDialog(MainLoginDialog.class);
        click(d, "tv_left");
        type(d, "et_name", name);
        type(d, "et_pwd", password);
        click(d, "btn_login");
        await("onLogin 1000");
    }

    /** An ID number born on that date (yyyyMMdd), with its ISO 7064 MOD 11-2 check character. */
    protected static String idCard(String birth) {
        // Example: birth 19900101 gives 11010119900101123; the weighted sum is 126, and 126 % 11 =
        // 5.
        String s = "110101" + birth + "123";
        int sum = 0, w[] = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        for (int i = 0; i < 17; i++) sum += (s.charAt(i) - '0') * w[i];
        // Index 5 of the table is '7', so the example yields 110101199001011237.
        return s + "10X98765432".charAt(sum % 11);
    }

    protected View view(Dialog d, String idName) {
        View v = d.findViewById(ResourceHelper.getIdByName(app, "id", idName));
        assertTrue(idName, v != null);
        return v;
    }

    protected void type(Dialog d, String idName, String text) {
        ((TextView) view(d, idName)).setText(text);
    }

    protected void click(Dialog d, String idName) {
        // performClick returns true only if a click listener ran, so a view without one fails
        // here; idle then runs the work the click started.
        assertTrue(idName, view(d, idName).performClick());
        idle();
    }

    protected String string(String name) {
        // Strings are looked up by resource name, so the tests compare against the same text the
        // SDK shows.
        return ResourceHelper.getStringById(app, name);
    }
}
