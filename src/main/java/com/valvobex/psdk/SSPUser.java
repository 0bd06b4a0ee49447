/*
 * Gives the game its user features. init picks an IUser: SSCUser when plugin type 1 is not
 * supported, otherwise the channel plugin. It then asks the server for a switch version that can
 * replace a channel plugin with SSCUser. login lets the plugin sign in, exchanges its channelInfo
 * for an ftoken on the server and reports the result through the game listener. For channel builds
 * on an even version, it also stores a returned account locally. The other methods forward to
 * userPlugin when it exists; submitExtraData also reports the role to the server.
 */
package com.valvobex.psdk;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IUser;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.psdk.plugin.SSCUser;
import com.valvobex.utils.ForegroundCallbacks;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SSPUser {

    private static final String TAG = SSPUser.class.getSimpleName();

    private static SSPUser instance;

    private String token;
    private IUser userPlugin;
    /**
     * Starts at 0 and is replaced by the server's "version" during init. Its integer part decides
     * the plugin switch, and the value is sent with every login.
     */
    private double switchVersion = 0;

    public static synchronized SSPUser getInstance() {
        if (instance == null)
            instance = new SSPUser();

        return instance;
    }

    public void init() {
        // If plugin type 1 is supported, this is a channel build using the channel's IUser;
        // otherwise SSCUser(0) is used.
        if (!PluginFactory.getInstance().isSupportedPlugin(1)) {
            SDKLogger.d(TAG, "母包: new SSCUser()");
            userPlugin = new SSCUser(0);
        } else {
            SDKLogger.d(TAG, "渠道包: (IUser)PluginFactory.getInstance().initPlugin(IUser.PLUGIN_TYPE)");
            userPlugin = (IUser) PluginFactory.getInstance().initPlugin(1);
        }

        //查询包独立或者合并
        // Asynchronous. A login started before the response uses the plugin picked above and sends
        // sversion 0. A later odd version replaces userPlugin only for calls made after it.
        new HttpTask(SSPSDK.getInstance().getContext()).doPost("/fusion-user/fusion/init", null, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                // Example: 3.0 casts to 3, which is odd, so a channel build switches to
                // SSCUser(1). 2.9 casts to 2, which is even, so the channel plugin is kept.
                switchVersion = data.getDouble("version");
                //渠道包且version为奇数时切换为SSCUser，配置了NO_SWITCH则不切换
                if (PluginFactory.getInstance().isSupportedPlugin(1) && (int) switchVersion % 2 == 1) {
                    if (PluginFactory.getInstance().getDevInfo().containsKey("NO_SWITCH")) {
                        // NO_SWITCH in dev info blocks the switch and sets the version to 0, so
                        // later logins send 0 and take the even-version path.
                        switchVersion = 0;
                    } else {
                        SDKLogger.d(TAG, "渠道包switch: new SSCUser()");
                        userPlugin = new SSCUser(1);
                    }
                }
                SDKLogger.d(TAG, "switch=" + switchVersion);
            }
        });
    }

    /**
     * 查询是否支持功能IUser
     *
     * @param method 功能名，如 "exit"
     */
    public boolean isSupport(String method) {
        return userPlugin == null ? false : userPlugin.isSupportMethod(method);
    }

    /**
     * 登录功能:调用IUser登录 回调IUser.LoginCallBack
     */
    public void login() {
        // With no plugin, login does nothing and no listener callback fires.
        if (userPlugin != null) {
            userPlugin.login(new IUser.LoginCallBack() {
                @Override
                public void doLoginVerify(String channelInfo) {
                    Map<String, Object> loginMaps = new ArrayMap<>();
                    loginMaps.put("channelInfo", channelInfo);
                    // Channel builds report SDK_VERSION from dev info; other builds report
                    // VERSION.
                    if(PluginFactory.getInstance().getDevInfo().containsKey("SDK_VERSION")){//渠道包
                        loginMaps.put("sdkVersion", PluginFactory.getInstance().getDevInfo().get("SDK_VERSION"));
                    }else{//母包
                        loginMaps.put("sdkVersion", SSPSDK.VERSION);
                    }
                    //切量字段
                    loginMaps.put("sversion", switchVersion);
                    //获取ftoken
                    new HttpTask(SSPSDK.getInstance().getContext()).doPost("/fusion-user/fusion/user/login", loginMaps, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject data) throws JSONException {
                            // The token is stored before the listener is told, so getFToken
                            // returns it inside onLogin. An empty token is still stored but
                            // reported with 1001 and "getToken is null!".
                            token = data.getString("ftoken");
                            if (!TextUtils.isEmpty(token))
                                SSPSDK.getInstance().getListener().onLogin(1000, token);
                            else
                                SSPSDK.getInstance().getListener().onLogin(1001, "getToken is null!");

                            //渠道包且version为偶数时，将返回的独立渠道账号(suserId、stoken、sname)保存到本地数据库
                            if (PluginFactory.getInstance().isSupportedPlugin(1) && (int) switchVersion % 2 == 0) {
                                if (data.has("suserId") && data.has("stoken") && data.has("sname")) {
                                    UserBean user = new UserBean();
                                    user.setUId(data.getLong("suserId"));
                                    user.setToken(data.getString("stoken"));
                                    user.setUName(data.getString("sname"));
                                    user.setThird(true);
                                    user.setLastLoginTime(System.currentTimeMillis() / 1000L);
                                    // DBHelper is initialized with the current activity right
                                    // before each save.
                                    DBHelper.getInstance().init(SSPSDK.getInstance().getContext());
                                    DBHelper.getInstance().saveUser(user);
                                }
                            }
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            // Server or network failures pass their message through to the game
                            // with 1001.
                            SSPSDK.getInstance().getListener().onLogin(1001, msg);
                        }
                    });
                }
            });
        }
    }

    /**
     * 获取用户ftoken
     */
    public String getFToken() {
        return token;
    }

    /**
     * Replaces the token that submitExtraData sends; each successful login response sets it again.
     */
    public void setFToken(String token) {
        this.token = token;
    }

    /**
     * 切换账号功能:调用IUser切换账号功能
     */
    public void switchLogin() {
        if (userPlugin != null) {
            userPlugin.switchLogin();
        }
    }

    /**
     * 显示账号中心
     */
    @Deprecated
    public void showAccountCenter() {
        if (userPlugin != null) {
            userPlugin.showAccountCenter();
        }
    }

    /**
     * 注销功能:调用IUser注销功能
     */
    public void logout() {
        if (userPlugin != null) {
            userPlugin.logout();
        }
    }

    /**
     * 角色信息提交
     */
    public void submitExtraData(RoleInfo roleInfo) {
        SDKLogger.d(TAG, "submitExtraData roleInfo: " + roleInfo.toString());

        // Values are normalized before sending: null strings become "" and negative numbers become
        // 0, so roleLevel -1 is sent as 0.
        ArrayMap<String, Object> roleMaps = new ArrayMap<>();
        roleMaps.put("ftoken", token == null ? "" : token);
        roleMaps.put("dataType", roleInfo.getDataType() < 0 ? 0 : roleInfo.getDataType());
        roleMaps.put("serverId", roleInfo.getServerId() == null ? "" : roleInfo.getServerId());
        roleMaps.put("serverName", roleInfo.getServerName() == null ? "" : roleInfo.getServerName());
        roleMaps.put("roleId", roleInfo.getRoleId() == null ? "" : roleInfo.getRoleId());
        roleMaps.put("roleName", roleInfo.getRoleName() == null ? "" : roleInfo.getRoleName());
        roleMaps.put("roleLevel", roleInfo.getRoleLevel() < 0 ? 0 : roleInfo.getRoleLevel());
        roleMaps.put("vipLevel", roleInfo.getVipLevel() < 0 ? 0 : roleInfo.getVipLevel());
        // dataType 2 restarts the online timer, and dataType 4 adds the timer's elapsed time to
        // the report; other types send no time.
        if (roleInfo.getDataType() == 2) {
            //重置在线计时
            ForegroundCallbacks.getInstance(SSPSDK.getInstance().getContext()).resetTime();
        } else if (roleInfo.getDataType() == 4) {
            roleMaps.put("time", ForegroundCallbacks.getInstance(SSPSDK.getInstance().getContext()).getTime());
        }
        // The role is reported to the server first, then handed to the plugin; the plugin call
        // does not depend on the report's result.
        new HttpTask(SSPSDK.getInstance().getContext()).doPost("/report/role", roleMaps, null, 2, null);
        if (userPlugin != null) {
            userPlugin.submitExtraData(roleInfo);
        }
    }

    /**
     * 实名认证
     */
    @Deprecated
    public void realNameRegister() {
        if (userPlugin != null) {
            userPlugin.realNameRegister();
        }
    }

    /**
     * 未成年查询：调用IUser未成年查询
     */
    public void queryAntiAddiction() {
        if (userPlugin != null) {
            userPlugin.queryAntiAddiction();
        }
    }

    /**
     * 显示悬浮球
     */
    @Deprecated
    public void showFloatIcon(boolean isShow) {
        if (userPlugin != null) {
            userPlugin.showFloatIcon(isShow);
        }
    }


    /**
     * 查询当前渠道是否支持退出页面
     */
    public boolean hasExitUI() {
        // Delegates to isSupport, so it returns false when there is no plugin.
        return isSupport("exit");
    }

    /**
     * 显示退出页面:未初始化时直接回调退出
     */
    public void exit() {
        // With no plugin, the game gets onExit with 1000 at once instead of an exit page.
        if (userPlugin == null) {
            SSPSDK.getInstance().getListener().onExit(1000);
        } else {
            userPlugin.exit();
        }
    }
}
