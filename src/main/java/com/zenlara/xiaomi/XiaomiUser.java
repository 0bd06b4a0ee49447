/*
 * Connects the plugin SDK's user functions to MiCommplatform. The constructor registers an
 * activity adapter that hooks the main activity's create and destroy, and reports init once the
 * activity is created. login stores the uid and session ID and passes them as JSON to the
 * inherited loginCallBack for verification. queryAntiAddiction reads those stored values, so it
 * only has real data after a successful login. switchLogin and logout only report onLogout, and
 * "exit" is the only optional method it claims.
 */
package com.zenlara.xiaomi;

import android.util.ArrayMap;

import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.adapter.ActivityAdapter;
import com.valvobex.psdk.adapter.UserAdapter;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IUser;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.CommonHttpTask;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.RoleData;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class XiaomiUser extends UserAdapter {
    private static final String TAG = "xiaomi";
    /**
     * Set only in the login success branch and null before it; queryAntiAddiction posts them as
     * they are.
     */
    private String uid;
    private String session;

    /**
     * The list that isSupportMethod checks.
     */
    private static final String[] supportedMethods = new String[]{
            "exit"
    };

    //初始化
    public XiaomiUser() {
        SSPSDK.getInstance().setActivity(new ActivityAdapter() {
            @Override
            public void onCreate() {
                SDKLogger.d(TAG, "onCreate");
                MiCommplatform.getInstance().onMainActivityCreate(SSPSDK.getInstance().getContext());
                // Init success is reported only after onMainActivityCreate, so it depends on the
                // activity adapter's onCreate running.
                SSPSDK.getInstance().getListener().onInit(1000);
            }

            @Override
            public void onDestroy() {
                MiCommplatform.getInstance().onMainActivityDestory();
            }
        });
    }

    //登录
    @Override
    public void login(IUser.LoginCallBack callBack) {
        // Runs the base login first; loginCallBack, which the success branch uses, is not declared
        // in this class.
        super.login(callBack);
        MiCommplatform.getInstance().miLogin(SSPSDK.getInstance().getContext(), new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                SDKLogger.d(TAG, "login code: " + code);
                switch (code) {
                    case 0:
                        uid = miAccountInfo.getUid();
                        session = miAccountInfo.getSessionId();
                        // Sends the session ID under the key "token", e.g. {"uid":"42",
                        // "token":"abc"}.
                        loginCallBack.doLoginVerify("{\"uid\":\"" + miAccountInfo.getUid() + "\", \"token\":\"" + miAccountInfo.getSessionId() + "\"}");
                        break;
                    case -12:
                        SSPSDK.getInstance().getListener().onLogin(1001, "login cancel");
                        break;
                    case -102:
                        SSPSDK.getInstance().getListener().onLogin(1001, "login fail -102");
                        break;
                    // No callback at all for this code, unlike the fallback branch, which reports
                    // "login fail".
                    case -18006:
                        break;
                    default:
                        SSPSDK.getInstance().getListener().onLogin(1001, "login fail");
                        break;
                }
            }
        });
    }

    //多账号切换
    @Override
    public void switchLogin() {
        // Makes no MiCommplatform call; it only tells the listener the user logged out.
        SSPSDK.getInstance().getListener().onLogout(1000);
    }

    //登出
    @Override
    public void logout() {
        SSPSDK.getInstance().getListener().onLogout(1000);
    }

    //提交角色信息
    @Override
    public void submitExtraData(RoleInfo roleInfo) {
        RoleData roleData = new RoleData();
        // Level is sent as a string, and the zone fields reuse the server ID and name.
        roleData.setLevel(String.valueOf(roleInfo.getRoleLevel()));
        roleData.setRoleId(roleInfo.getRoleId());
        roleData.setRoleName(roleInfo.getRoleName());
        roleData.setServerId(roleInfo.getServerId());
        roleData.setServerName(roleInfo.getServerName());
        roleData.setZoneId(roleInfo.getServerId());
        roleData.setZoneName(roleInfo.getServerName());
        MiCommplatform.getInstance().submitRoleData(SSPSDK.getInstance().getContext(), roleData);
    }

    //查询防沉迷
    @Override
    public void queryAntiAddiction() {
        // appId, session and uid make up the signed string; signature is added only after it is
        // computed, so it is not part of what it signs.
        Map<String, Object> params = new ArrayMap<>();
        params.put("appId", PluginFactory.getInstance().getDevInfo().get("AppId"));
        params.put("session", session);
        params.put("uid", uid);
        String prestr = SignUtil.getSortQueryString(params);
        String secret = SDKUtils.getMetaData(SSPSDK.getInstance().getContext(), "MiSecret");
        // SignUtil builds the sorted query string and signs it, using the MiSecret meta-data value
        // as the key.
        String sig = SignUtil.hmacSHA1Encrypt(prestr, secret);
        params.put("signature", sig);
        new CommonHttpTask().httpPost("https://mis.migc.xiaomi.com/api/biz/service/loginvalidate", CommonHttpTask.map2form(params), null, new CommonHttpTask.CommonHttpListener() {
            @Override
            public void onSuccess(String data) {
                SDKLogger.d(TAG, "query result: " + data);
                // age stays 0 unless errcode is 200 and adult is 407 or 408, e.g.
                // {"errcode":200,"adult":407,"age":15} reports 15; a missing key or unparsable
                // body also reports 0.
                int age = 0;
                try {
                    JSONObject result = new JSONObject(data);
                    if (result.getInt("errcode") == 200) {
                        if (result.getInt("adult") == 407 || result.getInt("adult") == 408) {
                            age = result.getInt("age");
                        }
                    }
                } catch (Exception ignore) {
                }
                SSPSDK.getInstance().getListener().onAntiAddiction(age);
            }

            @Override
            public void onFail() {
                // A failed request reports 0, the same value as an unreadable reply.
                SSPSDK.getInstance().getListener().onAntiAddiction(0);
            }
        });
    }

    //退出
    @Override
    public void exit() {
        MiCommplatform.getInstance().miAppExit(SSPSDK.getInstance().getContext(), new OnExitListner() {
            @Override
            public void onExit(int code) {
                // Only code 10001 reports onExit; any other code gets no callback.
                if (code == 10001) {
                    SSPSDK.getInstance().getListener().onExit(1000);
                }
            }
        });
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        // Returns true only for "exit".
        return Arrays.asList(supportedMethods).contains(methodName);
    }
}
