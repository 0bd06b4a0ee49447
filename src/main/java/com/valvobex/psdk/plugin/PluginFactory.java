package com.valvobex.psdk.plugin;

import android.content.Context;

import com.valvobex.utils.SDKLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the channel's plugin config from assets/ssp_plugin_config.properties, which the channel's
 * packaging adds: a plugin type as key (1 user, 2 pay, 3 ad tracking) names its class, every other
 * key is dev info. The mother package ships none.
 */
public class PluginFactory {

    private static final String TAG = PluginFactory.class.getSimpleName();
    private static final String CONFIG_FILE = "ssp_plugin_config.properties";

    private static PluginFactory instance;
    private final Map<Integer, String> plugins = new HashMap<>();
    private final Map<String, String> devInfo = new HashMap<>();

    public static synchronized PluginFactory getInstance() {
        if (instance == null) {
            instance = new PluginFactory();
        }
        return instance;
    }

    public void loadPluginInfo(Context context) {
        plugins.clear();
        devInfo.clear();
        Properties config = new Properties();
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE);
            config.load(in);
            in.close();
        } catch (IOException e) {
            SDKLogger.d(TAG, "no channel plugin: " + e.getLocalizedMessage());
        }
        for (String key : config.stringPropertyNames()) {
            String value = config.getProperty(key).trim();
            if (key.matches("\\d+")) {
                plugins.put(Integer.valueOf(key), value);
            } else {
                devInfo.put(key, value);
            }
        }
    }

    public boolean isSupportedPlugin(int type) {
        return plugins.containsKey(type);
    }

    /**
     * A new instance of the class configured for type, or null when none is configured or it
     * cannot be created.
     */
    public Object initPlugin(int type) {
        if (!isSupportedPlugin(type)) {
            return null;
        }
        try {
            return Class.forName(plugins.get(type)).newInstance();
        } catch (Exception e) {
            SDKLogger.d(TAG, "initPlugin " + type + ": " + e);
            return null;
        }
    }

    public Map<String, String> getDevInfo() {
        return devInfo;
    }
}
