package com.valvobex.psdk.plugin;

import android.content.Context;
import android.content.res.Configuration;

/**
 * A channel's application class, created by name from the SSP_PLUGIN_PROXY_APP meta-data.
 */
public interface IApplication {

    void onProxyCreate();

    void onProxyAttachBaseContext(Context context);

    void onProxyConfigurationChanged(Configuration configuration);
}
