/*
 * Drives the player's session after sign-in. login() either renews the last stored user's token or
 * opens a login or account-picker dialog. loginSuccess() turns a server reply into the stored
 * current user, then chains bindPhone() and doVerifyUID() to choose a phone-binding prompt, a
 * real-name dialog, a play-time countdown or a blocking logout dialog. One lazily created instance
 * holds the current user, the previous login time in milliseconds and the active CountDownTimer.
 * Each countdown tick adds one minute to the user's logged-in time and writes it to the database,
 * and the end of the countdown leads to a non-cancelable dialog; destroy() cancels the timer and
 * drops the instance.
 */
package com.valvobex.center.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.View;

import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.widget.AccountsDialog;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.PhoneBindDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.center.widget.SSToast;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {

    public static final int GUEST_TOTAL_TIME = 60;
    /**
     * Limits in minutes: doVerifyUID maps idVerify 3 to this value and 2 to HOLIDAY_TOTAL_TIME,
     * and both are compared with the user's logged-in time, which the countdown raises by one per
     * minute.
     */
    public static final int NON_HOLIDAY_TOTAL_TIME = 90;
    public static final int HOLIDAY_TOTAL_TIME = 180;

    private static LoginController mLogin;
    private UserBean currUser;
    /**
     * Milliseconds of the previous login, filled by loadLastLoginedTime before loginSuccess
     * overwrites the stored time with now; 0 when the user was not in the database.
     */
    private long lastLoginedTime;
    /**
     * Only one countdown is kept: startCDTimer cancels this one before creating the next, and
     * cancelCDTimer sets it to null.
     */
    private CountDownTimer timer;

    /**
     * 创建并返回LoginController的唯一对象
     *
     * @return LoginController对象
     */
    public synchronized static LoginController getInstance() {
        // Lazy creation under the class lock, so concurrent callers share one instance until
        // destroy() clears it.
        if (mLogin == null) {
            mLogin = new LoginController();
        }
        return mLogin;
    }

    /**
     * 获得当前登录的用户
     */
    public UserBean getCurrUser() {
        // Falls back to the last logged-in user from the database; the result can still be null
        // when no user is stored.
        if (currUser == null) {
            currUser = DBHelper.getInstance().getLastLoginUser();
        }
        return currUser;
    }

    public void setCurrUser(UserBean currUser) {
        this.currUser = currUser;
    }

    /**
     * 获取用户上一次登录的时间
     */
    public void loadLastLoginedTime(long uid) {
        // Replaces currUser with the stored record for this id, or with a blank UserBean when
        // there is none. The stored last-login time is in seconds, so a stored 120 becomes 120000
        // ms here.
        currUser = DBHelper.getInstance().getUserById(uid);
        if (currUser != null) {
            lastLoginedTime = currUser.getLastLoginTime() * 1000L;
        } else {
            currUser = new UserBean();
            lastLoginedTime = 0;
        }

    }

    /**
     * 账号登陆：判断用户选择“自动登录”状态。若用户为选中，自动登录。
     * 未选中则打开登录界面
     * 游客登陆：判断用户时候登录过。
     */
    public void login(final Context context) {
        // With no stored user the full login dialog opens. Otherwise the last user's token is
        // tried when auto-login is on (true when never set) and the status is not Logouted; in any
        // other case the stored-account picker opens.
        currUser = DBHelper.getInstance().getLastLoginUser();
        if (currUser == null) {
            new MainLoginDialog(context, false, false).show();
        } else {
            if (SDKUtils.getSP(context, "isAutoLogin", true)
                    && SSCenter.getInstance().getStatus() != SSCenter.Status.Logouted) {
                UserAction.token(context, currUser.getToken(), new HttpListener() {
                    @Override
                    public void onResponse(JSONObject data) throws JSONException {
                        loginSuccess(context, data);
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        // A rejected token falls back to the server message plus the full login
                        // dialog, not the account picker.
                        SSToast.showToast(context, msg, false, true);
                        new MainLoginDialog(context, false, false).show();
                    }
                });
            } else {
                new AccountsDialog(context).show();
            }
        }
    }

    /**
     * 登录成功，保存用户信息，显示浮点，弹出绑定手机框
     */
    public void loginSuccess(Context context, JSONObject data) throws JSONException {
        // Must run before setLastLoginTime below: it loads the stored record, so lastLoginedTime
        // keeps the previous login time while the record receives now. Each data.get call throws
        // JSONException when its key is missing, which stops every later step.
        loadLastLoginedTime(data.getLong("userId"));
        currUser.setUId(data.getLong("userId"));
        currUser.setToken(data.getString("token"));
        currUser.setUName(data.getString("userName"));
        // Stored in seconds, which matches the * 1000L in loadLastLoginedTime.
        currUser.setLastLoginTime(System.currentTimeMillis() / 1000);
        currUser.setAge(data.getInt("age"));
        currUser.setPhone(data.getString("phone"));
        // Saved only after all fields are set, so the database record carries the new token and
        // the seconds timestamp.
        DBHelper.getInstance().saveUser(currUser);
        SSToast.showAutoLoginToast(context, currUser.getUName(), currUser.getPhone());
        SSCenter.getInstance().setStatus(SSCenter.Status.Logined);
        // The host listener receives code 1000 and the token before the floating view is built, so
        // a missing floatInfo key throws only after the host has already seen the login.
        SSCenter.getInstance().getListener().onLogin(1000, currUser.getToken());
        JSONObject floatInfo = data.getJSONObject("floatInfo");
        // The context is cast to Activity, so loginSuccess needs an Activity context.
        Floating.getInstance().createFloat((Activity) context, floatInfo.getString("account"),
                floatInfo.getString("customer"));
        // band and idVerify from the same reply decide which follow-up prompts appear.
        bindPhone(context, data.getInt("band"), data.getInt("idVerify"));
    }

    /**
     * 弹出绑定手机框
     */
    public void bindPhone(final Context context,final int band,final int idVerify) {
        // band 1 shows a two-button prompt; any other value goes straight to the real-name check.
        if (band == 1) {//游客需要绑定
            NormalDialog ndTip = new NormalDialog(context,
                    ResourceHelper.getStringById(context, "ssc_bind_tip"),
                    ResourceHelper.getStringById(context, "ssc_bind_not"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Declining the bind, or cancelling the prompt below, still runs
                            // doVerifyUID, so the play-time rules apply either way.
                            doVerifyUID(context, idVerify);
                        }
                    },
                    ResourceHelper.getStringById(context, "ssc_bind_now"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // idVerify is handed to the bind dialog unchanged rather than checked
                            // here.
                            new PhoneBindDialog(context,idVerify).show();
                        }
                    });
            ndTip.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    doVerifyUID(context, idVerify);
                }
            });
            ndTip.show();
        } else {
            doVerifyUID(context, idVerify);
        }
    }

    /**
     * 根据实名制的状态判断接下来的操作
     */
    public void doVerifyUID(final Context context, final int idVerify) {
        // idVerify 0 does nothing and 1 asks for real-name details. Any other value counts as
        // verified: 2 gives a 180-minute limit, 3 a 90-minute limit, and other values a limit of
        // 0.
        if (idVerify != 0) {
            if (idVerify == 1) {//游客需要实名
                new RealNameDialog(context, 1).show();
            } else {//已经实名
                int totalTime = 0;
                if (idVerify == 2) {
                    totalTime = HOLIDAY_TOTAL_TIME;
                } else if (idVerify == 3) {
                    totalTime = NON_HOLIDAY_TOTAL_TIME;
                }
                // remainingTime is in minutes, because startCDTimer multiplies it by 60,000 ms.
                int remainingTime = SDKUtils.getRemainingTime(currUser, lastLoginedTime, totalTime);
                if (remainingTime > 0) {
                    startCDTimer(context, remainingTime, idVerify);
                } else {
                    String tip = ResourceHelper.getStringById(context, "ssc_play_fail_tips3");
                    // The generic tip stays unless the logged-in minutes have reached the limit.
                    // For example, 95 minutes with idVerify 3 (limit 90) selects tips1, while 95
                    // minutes with idVerify 2 (limit 180) keeps tips3.
                    if (currUser.getLoginedTime() >= totalTime) {
                        if (idVerify == 2) {//未成年假日不能玩
                            tip = ResourceHelper.getStringById(context, "ssc_play_fail_tips2");
                        }
                        if (idVerify == 3) {//未成年非假日不能游玩
                            tip = ResourceHelper.getStringById(context, "ssc_play_fail_tips1");
                        }
                    }
                    // Non-cancelable, with a single button that logs out, so the user cannot
                    // return to play from this dialog.
                    NormalDialog ndTips = new NormalDialog(context, tip, "", null,
                            ResourceHelper.getStringById(context, "ssc_over"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SSCenter.getInstance().logout();
                                }
                            });
                    ndTips.setCancelable(false);
                    ndTips.show();
                }
            }
        }
    }

    /**
     * 时间监测器，计时结束给出提示
     *
     * @param remainingTime 剩余时间
     * @param type          类型（1、游客，2、已实名假日，3、已实名非假日）
     */
    public void startCDTimer(final Context context, int remainingTime, final int type) {
        // A countdown still running from an earlier login is replaced, not left ticking beside
        // this one.
        cancelCDTimer();
        // Total length is remainingTime minutes with a one-minute interval; a value of 45 gives
        // 2,700,000 ms and about 45 ticks.
        timer = new CountDownTimer(60 * 1000 * remainingTime, 60 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick adds one minute to the logged-in time and persists it at once, so the
                // count is kept in the database between sessions.
                currUser.setLoginedTime(currUser.getLoginedTime() + 1);
                DBHelper.getInstance().updateLoginedTime(currUser);
            }

            @Override
            public void onFinish() {
                NormalDialog normalDialog = null;
                // type 1 offers logout or real-name entry. Types 2 and 3 show a logout-only dialog
                // whose text changes to tips2 or tips1 once the logged-in minutes reach 180 or 90.
                // Any other value shows nothing.
                switch (type) {
                    case 1:
                        String tip = ResourceHelper.getStringById(context,
                                "ssc_time_over_tip2");
                        normalDialog = new NormalDialog(context, tip,
                                ResourceHelper.getStringById(context, "ssc_left_no"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SSCenter.getInstance().logout();
                                    }
                                },
                                ResourceHelper.getStringById(context, "ssc_right_ok"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new RealNameDialog(context, 2).show();
                                    }
                                });
                        break;
                    case 2:
                        String tips = ResourceHelper.getStringById(context, "ssc_play_fail_tips3");
                        if (currUser.getLoginedTime() >= HOLIDAY_TOTAL_TIME) {
                            tips = ResourceHelper.getStringById(context, "ssc_play_fail_tips2");
                        }
                        normalDialog = new NormalDialog(context, tips, "", null,
                                ResourceHelper.getStringById(context, "ssc_over"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SSCenter.getInstance().logout();
                                    }
                                });
                        break;
                    case 3:
                        String tipx = ResourceHelper.getStringById(context, "ssc_play_fail_tips3");
                        if (currUser.getLoginedTime() >= NON_HOLIDAY_TOTAL_TIME) {
                            tipx = ResourceHelper.getStringById(context, "ssc_play_fail_tips1");
                        }
                        normalDialog = new NormalDialog(context, tipx, "", null,
                                ResourceHelper.getStringById(context, "ssc_over"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SSCenter.getInstance().logout();
                                    }
                                });
                        break;
                }
                if (normalDialog != null) {
                    // Non-cancelable so that back or an outside touch cannot skip the end-of-time
                    // choice.
                    normalDialog.setCancelable(false);
                    normalDialog.show();
                }
            }
        };
        timer.start();
    }

    /**
     * 取消倒计时
     */
    public void cancelCDTimer() {
        if (timer != null) {
            timer.cancel();
        }
        // Set to null even when already null, so startCDTimer and destroy can call this at any
        // time.
        timer = null;
    }

    /**
     * 回收操作
     */
    public void destroy() {
        // The timer is cancelled first so that no pending tick runs against the user cleared on
        // the next line.
        cancelCDTimer();
        setCurrUser(null);
        // Dropping the static reference makes the next getInstance() build a fresh controller with
        // empty state.
        mLogin = null;
    }
}
