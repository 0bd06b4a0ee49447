/*
 * Lazily created singleton whose init asks PluginFactory whether plugin type 3 is supported and,
 * if so, creates it and logs the returned object.
 */
package com.valvobex.psdk;

import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.SDKLogger;

/**
 * Starts the channel's ad-tracking plugin (type 3) when the channel has one.
 */
public class SSPAdTracking {

    private static final String TAG = SSPAdTracking.class.getSimpleName();

    private static SSPAdTracking instance;

    /**
     * Stays null unless init found plugin type 3 supported.
     */
    private Object adPlugin;

    public static synchronized SSPAdTracking getInstance() {
        if (instance == null)
            instance = new SSPAdTracking();

        return instance;
    }

    public void init() {
        // initPlugin is reached only for a supported type; each further init call creates the
        // plugin again and replaces this field.
        if (PluginFactory.getInstance().isSupportedPlugin(3)) {
            adPlugin = PluginFactory.getInstance().initPlugin(3);
            SDKLogger.d(TAG, "ad tracking plugin: " + adPlugin);
        }
    }
}
