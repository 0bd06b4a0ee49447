package com.valvobex.psdk;

/**
 * Callbacks the game receives from SSPSDK, SSPUser and SSPPay. 1000 means success, 1001 failure.
 */
public interface GameListener {

    void onInit(int code);

    void onLogin(int code, String token);

    void onLogout(int code);

    void onPay(int code, String msg);

    void onAntiAddiction(int age);

    void onExit(int code);
}
