/*
 * Measures foreground time by listening to every activity's start and stop through the
 * application's lifecycle callbacks. A counter of started activities marks the app as in the
 * foreground while it is above zero. Each stretch, from the count going 0 to 1 until it returns to
 * 0, is added to a running total, and getTime() also adds the open stretch if one is running.
 * resetTime() zeroes the total, and destroy() unregisters and drops the singleton so the next
 * getInstance() registers anew.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Counts the seconds the game spends in the foreground since the last resetTime().
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {

    private static ForegroundCallbacks instance;
    private final Application application;
    private int started;
    private long foregroundSince;
    private long accumulated;

    private ForegroundCallbacks(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public static synchronized ForegroundCallbacks getInstance(Context context) {
        if (instance == null) {
            instance = new ForegroundCallbacks((Application) context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void resetTime() {
        accumulated = 0;
        foregroundSince = SystemClock.elapsedRealtime();
    }

    /**
     * Seconds in the foreground since the last reset.
     */
    public synchronized long getTime() {
        long total = accumulated;
        if (started > 0) {
            total += SystemClock.elapsedRealtime() - foregroundSince;
        }
        // Integer division truncates, so 45,999 ms reads as 45 seconds.
        return total / 1000;
    }

    public void destroy() {
        application.unregisterActivityLifecycleCallbacks(this);
        synchronized (ForegroundCallbacks.class) {
            instance = null;
        }
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        // Only the first started activity opens a stretch; moving between activities keeps the
        // same stretch running.
        if (started++ == 0) {
            foregroundSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when a stop arrives for an activity that
        // started before registration.
        if (started > 0 && --started == 0) {
            accumulated += SystemClock.elapsedRealtime() - foregroundSince;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
