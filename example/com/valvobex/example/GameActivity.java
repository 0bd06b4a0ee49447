/*
 * Forwards each Activity lifecycle and result callback to the SSPSDK singleton, always calling
 * super first and the SDK second. onCreate hands the SDK this Activity and a listener that prints
 * every result it receives. onInit is the one exception: on code 1000 it also starts the login
 * through SSPUser, so the login only follows a successful init.
 */
package com.valvobex.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.valvobex.psdk.GameListener;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;

/** The game's main Activity: starts the SDK, forwards its lifecycle and logs in once the SDK is ready. */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The anonymous listener is this example's only channel for SDK results; each method
        // prints its name and arguments.
        SSPSDK.getInstance().onCreate(this, new GameListener() {
            public void onInit(int code) {
                System.out.println("onInit " + code);
                // 1000 is GameListener's success code; on any other code, such as 1001, no login
                // is attempted and only the print remains.
                if (code == 1000) {
                    SSPUser.getInstance().login();
                }
            }

            public void onLogin(int code, String token) { System.out.println("onLogin " + code + " " + token); }

            public void onLogout(int code) { System.out.println("onLogout " + code); }

            public void onPay(int code, String msg) { System.out.println("onPay " + code + " " + msg); }

            public void onAntiAddiction(int age) { System.out.println("onAntiAddiction " + age); }

            public void onExit(int code) { System.out.println("onExit " + code); }
        });
    }

    @Override
    protected void onStart() { super.onStart(); SSPSDK.getInstance().onStart(); }

    @Override
    protected void onRestart() { super.onRestart(); SSPSDK.getInstance().onRestart(); }

    @Override
    protected void onResume() { super.onResume(); SSPSDK.getInstance().onResume(); }

    @Override
    protected void onPause() { super.onPause(); SSPSDK.getInstance().onPause(); }

    @Override
    protected void onStop() { super.onStop(); SSPSDK.getInstance().onStop(); }

    @Override
    protected void onDestroy() { super.onDestroy(); SSPSDK.getInstance().onDestroy(); }

    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); SSPSDK.getInstance().onNewIntent(intent); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code, result code and intent reach the SDK unchanged.
        SSPSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SSPSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission arrays are forwarded as received, in the same order as the super call got
        // them.
        SSPSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
