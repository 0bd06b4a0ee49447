package com.valvobex.center;

/**
 * Results of the SDK center, passed on by SSCUser to the game listener.
 */
public interface SDKListener {

    void onInit(int code, String message);

    void onLogin(int code, String message);

    void onLogout(int code, String message);

    void onRealName(int code);

    void onExit();
}
