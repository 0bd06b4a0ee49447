// Stand-in for the Xiaomi game SDK's init listener (the real SDK is not available from any registry).
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> list, int code);

    void onMiSplashEnd();
}
