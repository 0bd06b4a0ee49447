/*
 * Central singleton that holds the game's activity, listener and ids, and passes Application and
 * Activity lifecycle events on to registered plugin proxies. Application events go to IApplication
 * objects built by reflection from meta-data in onAppAttachBaseContext. Android calls
 * attachBaseContext before the Application's onCreate, so the list is filled before onProxyCreate
 * runs. Activity events go to IActivity objects registered through setActivity. onCreate also
 * reads the game and channel ids, then initializes SSPUser, SSPPay and SSPAdTracking in that
 * order.
 */
package com.valvobex.psdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valvobex.psdk.plugin.IActivity;
import com.valvobex.psdk.plugin.IApplication;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.ForegroundCallbacks;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class SSPSDK {

    public static final String VERSION = "4.0.1";
    private static final String TAG = SSPSDK.class.getSimpleName();

    /**
     * Meta-data key whose value is a comma-separated list of IApplication class names.
     */
    public static final String PLUGIN_PROXY_APP_NAME = "SSP_PLUGIN_PROXY_APP";

    private Activity mActivity;
    private GameListener mListener;
    private Application mApplication;
    private static SSPSDK mInstance;
    /**
     * Created in the constructor on the main looper, so runOnMainThread can be called from any
     * thread and still run work on the UI thread.
     */
    private Handler mainThreadHandler;

    /**
     * Defaults used until onCreate replaces them from meta-data or plugin dev info.
     */
    private int gameId = 20;
    private int channelId = 973272;
    private int sdkId = 1002;

    /**
     * Both lists keep registration order, and every lifecycle method walks them in that order.
     */
    private List<IActivity> iActivities = new ArrayList<>();
    private List<IApplication> iApplications = new ArrayList<>();

    private SSPSDK() {
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized SSPSDK getInstance() {
        if (mInstance == null) {
            mInstance = new SSPSDK();
        }
        return mInstance;
    }

    /*Application 主线程入口*/

    /**
     * 主线程 onCreate():
     *
     * @param app
     */
    public void onAppCreate(Application app) {
        mApplication = app;
        // ForegroundCallbacks is set up here with the Application. SSPUser later reads and resets
        // its online time, and onDestroy tears it down.
        ForegroundCallbacks.getInstance(mApplication);
        for (IApplication iApp : iApplications) {
            iApp.onProxyCreate();
        }
    }

    /**
     * 主线程 attachBaseContext()
     *
     * @param context
     */
    public void onAppAttachBaseContext(Context context) {
        Bundle metaData = SDKUtils.getMetaData(context);
        // The SS_DEBUG value is turned into a string and parsed, so only "true" in any letter case
        // enables debug; any other value disables it.
        if (metaData.containsKey("SS_DEBUG")) {
            SDKLogger.setDebug(Boolean.parseBoolean(metaData.get("SS_DEBUG").toString()));
        }
        //初始化渠道插件信息
        PluginFactory.getInstance().loadPluginInfo(context);
        // 获取插件application，并加入到list中观察生命周期
        if (metaData.containsKey(SSPSDK.PLUGIN_PROXY_APP_NAME)) {
            // Example: "a.AppOne,b.AppTwo" gives two class names. The pieces are not trimmed, so a
            // space after a comma makes Class.forName fail and that entry is skipped.
            String[] proxyApps = metaData.getString(SSPSDK.PLUGIN_PROXY_APP_NAME).split(",");
            for (String proxy : proxyApps) {
                IApplication iApp = newApplicationInstance(proxy);
                if (iApp != null) {
                    SDKLogger.d(TAG, "add a plugin application: " + proxy);
                    iApplications.add(iApp);
                }
            }
        }
        // Runs over every proxy in the list, including any added by earlier calls, since the list
        // is never cleared.
        for (IApplication lis : iApplications) {
            lis.onProxyAttachBaseContext(context);
        }
    }

    /**
     * 主线程 onConfigurationChanged()
     *
     * @param newConfig
     */
    public void onAppConfigurationChanged(Configuration newConfig) {
        for (IApplication lis : iApplications) {
            lis.onProxyConfigurationChanged(newConfig);
        }
    }

    /**
     * Loads the class by name and calls its no-argument constructor. Any failure is logged and
     * yields null, so the caller skips the entry: a missing class, a class that is not an
     * IApplication, or no accessible constructor. An empty name returns null without trying.
     */
    private IApplication newApplicationInstance(String proxyAppName) {
        IApplication application = null;
        if (!TextUtils.isEmpty(proxyAppName)) {
            try {
                Class<?> clazz = Class.forName(proxyAppName);
                application = (IApplication) clazz.newInstance();
            } catch (Exception e) {
                SDKLogger.d(TAG, "newApplicationInstance exception: " + e.getLocalizedMessage());
            }
        }
        return application;
    }

    public Application getApplication() {
        return mApplication;
    }

    public Activity getContext() {
        return mActivity;
    }

    public void setActivity(IActivity iActivity) {
        // Null and already registered objects (compared by equals) are ignored, so each proxy gets
        // each event once per dispatch.
        if (iActivity != null && !iActivities.contains(iActivity)) {
            SDKLogger.d(TAG, "setActivity: " + iActivity.toString());
            iActivities.add(iActivity);
        }
    }

    public List<IActivity> getActivities() {
        return iActivities;
    }

    /**
     * Handler.post always queues the runnable, even when called on the main thread, so it runs
     * after the current main-thread work finishes.
     */
    public void runOnMainThread(Runnable runnable) {
        if (mainThreadHandler != null)
            mainThreadHandler.post(runnable);
        else if (mActivity != null)
            mActivity.runOnUiThread(runnable);
    }

    public int getGameID() {
        return gameId;
    }

    public int getSDKType() {
        return sdkId;
    }

    public int getChannelID() {
        return channelId;
    }

    /**
     * 设置游戏监听
     */
    public void setGameListener(GameListener listener) {
        this.mListener = listener;
    }

    public GameListener getListener() {
        return mListener;
    }

    /**
     * {@link #onCreate(Activity, GameListener)}
     */
    public void onCreate(Activity act) {
        // Passes null, so a listener set earlier through setGameListener is kept; onCreate
        // replaces only with a non-null one.
        onCreate(act, null);
    }

    /**
     * 初始化游戏数据
     *
     * @param act
     * @param listener
     */
    public void onCreate(Activity act, GameListener listener) {
        SDKLogger.d(TAG, "onCreate");
        //act的上下文
        mActivity = act;
        if (listener != null)
            mListener = listener;

        // Values from meta-data and dev info override the defaults only when non-empty. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException, which ends
        // onCreate before the module init calls.
        if (!TextUtils.isEmpty(SDKUtils.getMetaData(mActivity, "SS_GAME_ID")))
            gameId = Integer.parseInt(SDKUtils.getMetaData(mActivity, "SS_GAME_ID"));
        if (!TextUtils.isEmpty(SDKUtils.getMetaData(mActivity, "SS_CHANNEL_ID")))
            channelId = Integer.parseInt(SDKUtils.getMetaData(mActivity, "SS_CHANNEL_ID"));
        if (PluginFactory.getInstance().getDevInfo().containsKey("SDK_ID")
                && !TextUtils.isEmpty(PluginFactory.getInstance().getDevInfo().get("SDK_ID")))
            sdkId = Integer.parseInt(PluginFactory.getInstance().getDevInfo().get("SDK_ID"));

        // The modules start after mActivity and the ids are set, because SSPUser.init sends an
        // HTTP request built with getContext().
        SSPUser.getInstance().init();
        SSPPay.getInstance().init();
        SSPAdTracking.getInstance().init();

        // Registered activity proxies get onCreate only after the three modules have started.
        for (IActivity iActivity : iActivities) {
            iActivity.onCreate();
        }
    }

    /**
     * 启动SDK
     * 在Activity.start()调用
     */
    public void onStart() {
        SDKLogger.d(TAG, "onStart");
        for (IActivity act : iActivities) {
            act.onStart();
        }
    }

    /**
     * 暂停SDK
     * 在Activity.Pause()调用
     */
    public void onPause() {
        SDKLogger.d(TAG, "onPause");
        for (IActivity act : iActivities) {
            act.onPause();
        }
    }

    public void onRestart() {

        SDKLogger.d(TAG, "onRestart");
        for (IActivity act : iActivities) {
            act.onRestart();
        }

    }

    /**
     * 重开SDK
     * 在Activity.Resume()调用
     */
    public void onResume() {
        SDKLogger.d(TAG, "onResume");
        for (IActivity act : iActivities) {
            act.onResume();
        }
    }

    public void onStop() {

        SDKLogger.d(TAG, "onStop");
        for (IActivity act : iActivities) {
            act.onStop();
        }

    }

    /**
     * 销毁SDK，游戏关闭的时候执行该方法
     */
    public void onDestroy() {

        SDKLogger.d(TAG, "onDestroy");
        for (IActivity act : iActivities) {
            act.onDestroy();
        }
        // The foreground tracker is torn down after every proxy has handled onDestroy.
        ForegroundCallbacks.getInstance(getInstance().getContext()).destroy();
    }

    public void onNewIntent(Intent newIntent) {

        SDKLogger.d(TAG, "onNewIntent");
        for (IActivity act : iActivities) {
            act.onNewIntent(newIntent);
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        SDKLogger.d(TAG, "onActivityResult");
        for (IActivity act : iActivities) {
            act.onActivityResult(requestCode, resultCode, data);
        }

    }

    public void onConfigurationChanged(Configuration newConfig) {

        SDKLogger.d(TAG, "onConfigurationChanged");
        for (IActivity act : iActivities) {
            act.onConfigurationChanged(newConfig);
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        SDKLogger.d(TAG, "onRequestPermissionsResult");
        for (IActivity act : iActivities) {
            act.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

}
