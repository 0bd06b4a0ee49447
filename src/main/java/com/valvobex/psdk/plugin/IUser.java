package com.valvobex.psdk.plugin;

import com.valvobex.psdk.bean.RoleInfo;

/**
 * Account plugin (type 1): the SDK center or a channel's account SDK.
 */
public interface IUser {

    void login(LoginCallBack callBack);

    void switchLogin();

    void showAccountCenter();

    void logout();

    void submitExtraData(RoleInfo roleInfo);

    void realNameRegister();

    void queryAntiAddiction();

    void showFloatIcon(boolean isShow);

    void exit();

    boolean isSupportMethod(String method);

    interface LoginCallBack {
        /**
         * Called after the plugin's own login, with the account info the fusion login verifies.
         */
        void doLoginVerify(String channelInfo);
    }
}
