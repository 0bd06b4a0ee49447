/*
 * Application hook that starts MiCommplatform when the host app is created, passing the AppId and
 * AppKey entries from PluginFactory's dev info. The init callbacks are empty, so nothing here
 * reports or waits on the result, and the attach and configuration hooks do nothing.
 */
package com.zenlara.xiaomi;

import android.content.Context;
import android.content.res.Configuration;

import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.plugin.IApplication;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.SDKLogger;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

public class MiApplication implements IApplication {
    @Override
    public void onProxyCreate() {
        SDKLogger.d("xiaomi", "onAppCreate");
        MiAppInfo appInfo = new MiAppInfo();
        // get returns null if the dev info lacks the key, and that null is handed to MiAppInfo
        // unchecked.
        appInfo.setAppId(PluginFactory.getInstance().getDevInfo().get("AppId"));
        appInfo.setAppKey(PluginFactory.getInstance().getDevInfo().get("AppKey"));
        MiCommplatform.Init(SSPSDK.getInstance().getApplication(), appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> list, int i) {

            }

            @Override
            public void onMiSplashEnd() {

            }
        });
    }

    @Override
    public void onProxyAttachBaseContext(Context context) {

    }

    @Override
    public void onProxyConfigurationChanged(Configuration configuration) {

    }
}
