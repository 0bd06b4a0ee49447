// Stand-in for the Xiaomi game SDK's exit listener (the misspelling matches the SDK's name).
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
