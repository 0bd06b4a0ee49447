/*
 * Gives a no-op body to the eleven IActivity calls: the seven lifecycle steps from creation to
 * destruction, plus new intents, activity results, configuration changes and permission results. A
 * subclass can then forward the SDK's calls without handling each one.
 */
package com.valvobex.psdk.adapter;

import android.content.Intent;
import android.content.res.Configuration;

import com.valvobex.psdk.plugin.IActivity;

/**
 * Empty IActivity, so a plugin overrides only the lifecycle calls it needs.
 */
public class ActivityAdapter implements IActivity {

    /**
     * Every body here is empty, so an overriding subclass need not call super.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent newIntent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
