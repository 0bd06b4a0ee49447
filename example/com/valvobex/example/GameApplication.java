/*
 * Forwards the Application's base-context attach, creation and configuration changes to SSPSDK,
 * each after the matching super call.
 */
package com.valvobex.example;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.valvobex.psdk.SSPSDK;

/** The game's Application: hands its lifecycle to the SDK. */
public class GameApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so this is the earliest point the SDK is given a
        // context.
        SSPSDK.getInstance().onAppAttachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SSPSDK.getInstance().onAppCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SSPSDK.getInstance().onAppConfigurationChanged(newConfig);
    }
}
