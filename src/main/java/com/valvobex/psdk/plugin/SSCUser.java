/*
 * Connects SSCenter's user events to the SDK listener. The constructor removes the first
 * registered activity if there is one and registers an ActivityAdapter that forwards configuration
 * changes. It then initializes SSCenter with a listener that turns SSCenter code 1000 into a 1000
 * report and any other code into 1001. Switching account and logging out both go through
 * SSCenter's logout, and a successful logout clears the stored ftoken.
 */
package com.valvobex.psdk.plugin;

import android.content.res.Configuration;

import com.valvobex.center.SDKListener;
import com.valvobex.center.SSCenter;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.adapter.ActivityAdapter;
import com.valvobex.psdk.adapter.UserAdapter;

import java.util.Arrays;

public class SSCUser extends UserAdapter {

    /**
     * Matched exactly and case-sensitively by isSupportMethod, so "Login" or null returns false.
     */
    private static final String[] supportedMethods = new String[]{"login", "switch", "logout", "query", "exit"};

    public SSCUser(final int initFlag) {
        // The null and size checks keep remove(0) from failing when no activity list exists or it
        // is empty.
        if (SSPSDK.getInstance().getActivities() != null && SSPSDK.getInstance().getActivities().size() > 0) {
            SSPSDK.getInstance().getActivities().remove(0);
        }
        SSPSDK.getInstance().setActivity(new ActivityAdapter() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                SSCenter.getInstance().onConfigurationChanged();
            }
        });

        SSCenter.getInstance().init(SSPSDK.getInstance().getContext(), new SDKListener() {
            @Override
            public void onInit(int code, String message) {
                // A non-zero initFlag suppresses the onInit report entirely, for success and
                // failure alike.
                if (initFlag == 0) {
                    if (code == 1000) {
                        SSPSDK.getInstance().getListener().onInit(1000);
                    } else {
                        SSPSDK.getInstance().getListener().onInit(1001);
                    }
                }
            }

            @Override
            public void onLogin(int code, String message) {
                if (code == 1000) {
                    // On success the message goes to the inherited loginCallBack for verification
                    // rather than straight to the listener; failures are reported directly with
                    // 1001.
                    loginCallBack.doLoginVerify(message);
                } else {
                    SSPSDK.getInstance().getListener().onLogin(1001, message);
                }
            }

            @Override
            public void onLogout(int code, String message) {
                if (code == 1000) {
                    // Clearing the ftoken means the next PayAdapter order request sends a null
                    // ftoken.
                    SSPUser.getInstance().setFToken(null);
                    SSPSDK.getInstance().getListener().onLogout(1000);
                } else {
                    SSPSDK.getInstance().getListener().onLogout(1001);
                }
            }

            @Override
            public void onRealName(int code) {
                // Real-name codes other than 1000 are dropped without any report.
                if (code == 1000) {
                    SSPSDK.getInstance().getListener().onAntiAddiction(SSCenter.getInstance().getUserAge());
                }

            }

            @Override
            public void onExit() {
                SSPSDK.getInstance().getListener().onExit(1000);
            }
        });
    }

    @Override
    public void login(IUser.LoginCallBack callBack) {
        // super.login runs before SSCenter.login, so the inherited setup for this callback is done
        // before any onLogin result can arrive.
        super.login(callBack);
        SSCenter.getInstance().login();
    }

    @Override
    public void switchLogin() {
        // The listener's onLogout is the only report of a switch; no new login is started here.
        SSCenter.getInstance().logout();
    }

    @Override
    public void logout() {
        SSCenter.getInstance().logout();
    }

    @Override
    public void queryAntiAddiction() {
        // An age of zero or less gets no callback at all, so callers may never hear back.
        if (SSCenter.getInstance().getUserAge() > 0) {
            SSPSDK.getInstance().getListener().onAntiAddiction(SSCenter.getInstance().getUserAge());
        }
    }

    @Override
    public void exit() {
        SSCenter.getInstance().exit();
    }

    @Override
    public boolean isSupportMethod(String method) {
        return Arrays.asList(supportedMethods).contains(method);
    }
}
