/*
 * Runs the Run test through JUnitCore from a plain main method, prints each failure's trace and a
 * pass/fail count, and exits with 0 only when every test passed. The test reads SS_SERVER_URL from
 * the manifest metadata and starts BackendServer on that URL's port. It then builds GameActivity
 * under Robolectric with GameApplication and pumps the main looper until a dialog appears or about
 * five seconds pass. Finally it prints which dialog class is showing, and the server is stopped in
 * finally even when setup throws.
 */
package com.valvobex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;

import com.valvobex.stub.BackendServer;
import com.valvobex.utils.SDKUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;

/**
 * Runs the example game under Robolectric (the Android host here) against the backend stand-in,
 * started on the port of the manifest's SS_SERVER_URL: `mvn -q test-compile exec:java`.
 */
public class ExampleMain {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Passed is derived as run count minus failure count; one test run with no failures prints
        // "1 passed, 0 failed".
        System.out.println(result.getRunCount() - result.getFailureCount() + " passed, " + result.getFailureCount() + " failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = GameApplication.class)
    public static class Run {

        @Test
        public void game() throws InterruptedException {
            String url = SDKUtils.getMetaData(RuntimeEnvironment.getApplication(), "SS_SERVER_URL");
            // The port is the text after the last ':', so a value ending in ":8080" gives 8080;
            // the URL must end with the port number, or parseInt throws.
            BackendServer server = BackendServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
            try {
                // Robolectric's clock starts in 1970; a device shows the real time.
                SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
                Robolectric.buildActivity(GameActivity.class).setup();
                // At most 500 rounds of idling the main looper and sleeping 10 ms, about five
                // seconds in all. The sleep lets real time pass between idles for anything posting
                // to the main looper. The loop stops as soon as any dialog is the latest one.
                for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                // Null here means no dialog appeared within the wait; it is printed as "no
                // dialog", not reported as a failure.
                Dialog dialog = ShadowDialog.getLatestDialog();
                System.out.println("showing: " + (dialog == null ? "no dialog" : dialog.getClass().getSimpleName()));
            } finally {
                server.stop();
            }
        }
    }
}
