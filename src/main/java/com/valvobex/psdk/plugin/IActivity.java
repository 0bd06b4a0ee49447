package com.valvobex.psdk.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The game Activity's lifecycle, as SSPSDK passes it on to each plugin.
 */
public interface IActivity {

    void onCreate();

    void onStart();

    void onPause();

    void onResume();

    void onRestart();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent newIntent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
