/*
 * Runs the real-name verification step as a non-cancelable dialog with name and ID-number fields,
 * and reports the outcome through SSCenter's listener whenever the dialog closes. The caller's
 * type picks the title-bar setup and what the right title button does. For types 1 and 2 that
 * button either lets the user go on with a guest countdown or ends the session once the guest time
 * is used up. A valid submission is confirmed in a second dialog and then sent with the current
 * user's token. On success the current user's age and login time are updated and saved, and UID
 * verification is passed on to LoginController.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valvobex.center.SSCenter;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.IdcardNoValidateUtil;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.http.HttpListener;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameDialog extends BaseDialog {


    /**
     * Set to true only in the verification success callback, before dismiss() is called, so that
     * the dismiss listener reports 1000; every other way of closing leaves it false and reports
     * 1001.
     */
    private boolean isSuccess = false;
    /**
     * The code handles 1, 2 and 3; with any other value setView is never called and the right
     * title button does nothing.
     */
    private int type;

    public RealNameDialog(Context context, int type) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_id_verify"));
        this.type = type;
        // Types 1 and 2/3 share the same title and differ only in the first setView flag, which is
        // true for type 1 alone.
        if (type == 1) {
            setView(ResourceHelper.getStringById(mContext, "ssc_real_name_title"), true, true);
        }
        if (type == 2 || type == 3) {
            setView(ResourceHelper.getStringById(mContext, "ssc_real_name_title"), false, true);
        }

        initView();
        // Back presses and outside touches cannot close the dialog, so it closes only through the
        // title buttons or the success path.
        setCancelable(false);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This listener runs on every dismiss, including the skip paths and the left
                // button, so those paths report 1001 as well.
                if (isSuccess) {
                    SSCenter.getInstance().getListener().onRealName(1000);
                } else {
                    SSCenter.getInstance().getListener().onRealName(1001);
                }
            }
        });
    }

    private void initView() {
        final EditText et_id = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_et_id_num"));
        final EditText et_name = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_et_name"));
        // Dismissing before logout means the failure code 1001 is reported before the session is
        // ended.
        findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                SSCenter.getInstance().logout();
            }
        });

        findViewById(ResourceHelper.getIdByName(mContext, "id", "title_right")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 1 || type == 2) {
                    // The remaining guest time is the total minus the time already logged in, e.g.
                    // 3600 - 3000 = 600, which is shown in the toast and used to start the
                    // countdown; a result of 0 or less goes to the else branch.
                    int remainingTime = LoginController.GUEST_TOTAL_TIME - LoginController.getInstance().getCurrUser().getLoginedTime();
                    if (remainingTime > 0) {
                        dismiss();
                        SSToast.showToast(mContext, String.format(ResourceHelper.getStringById(mContext, "ssc_time_remaining"), remainingTime), true, true);

                        LoginController.getInstance().startCDTimer(mContext, remainingTime, 1);
                    } else {
                        // Inside this listener dismiss() resolves to the enclosing RealNameDialog,
                        // so the left button closes the verification dialog (reporting 1001) and
                        // logs out; the right button has no listener.
                        new NormalDialog(mContext, ResourceHelper.getStringById(mContext, "ssc_time_over_tip1")
                                , ResourceHelper.getStringById(mContext, "ssc_left_no"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                                SSCenter.getInstance().logout();
                            }
                        }, ResourceHelper.getStringById(mContext, "ssc_right_ok"), null).show();
                    }
                } else if (type == 3) {
                    // Type 3 just closes the dialog without touching the timer, and the dismiss
                    // listener then reports 1001.
                    dismiss();
                }

            }
        });

        findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_btn_id_bind")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String name = et_name.getText().toString().trim();
                final String idCard = et_id.getText().toString().trim();


                // The pattern allows zero or more characters from its set (the CJK range plus a
                // few single marks), so the empty string matches; the isEmpty check is what
                // rejects a blank name.
                Pattern p = Pattern.compile("^[\u4E00-\u9FA5.\u00b7\u36c3\u4dae]{0,}$");
                if (TextUtils.isEmpty(name) || !p.matcher(name).matches()) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_real_name_hint"), false, true);
                    return;
                }
                // Both checks run on trimmed input, and each failed check shows its own hint toast
                // and stops before any request is made.
                if (TextUtils.isEmpty(idCard) || !IdcardNoValidateUtil.is18ByteIdCardComplex(idCard)) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_id_card_hint"), false, true);
                    return;
                }

                // The request is only sent after the user confirms in this second dialog; its
                // cancel button has no listener.
                new NormalDialog(mContext, ResourceHelper.getStringById(mContext, "ssc_real_name_remain"), ResourceHelper.getStringById(mContext, "ssc_cancel"), null, ResourceHelper.getStringById(mContext, "ssc_positive"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        UserAction.idVerify(mContext, LoginController.getInstance().getCurrUser().getToken(), name, idCard, new HttpListener() {
                            @Override
                            public void onResponse(JSONObject data) throws JSONException {
                                SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_real_name_success"), false, true);
                                // This has to be set before dismiss(), because dismiss() fires the
                                // listener that reads it.
                                isSuccess = true;
                                dismiss();
                                LoginController.getInstance().cancelCDTimer();

                                // getInt throws JSONException if "age" or "idVerify" is missing or
                                // not numeric; by that point the dialog is already dismissed and
                                // the timer cancelled.
                                LoginController.getInstance().getCurrUser().setAge(data.getInt("age"));
                                LoginController.getInstance().getCurrUser().setLoginedTime(0);
                                //保存用户信息
                                DBHelper.getInstance().saveUser(LoginController.getInstance().getCurrUser());
                                //更新用户登录时间
                                DBHelper.getInstance().updateLoginedTime(LoginController.getInstance().getCurrUser());
                                LoginController.getInstance().doVerifyUID(mContext, data.getInt("idVerify"));
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                // On failure the dialog stays open with its input intact, so the
                                // user can correct it and try again.
                                SSToast.showToast(mContext, msg, false, true);
                            }
                        });

                    }
                }).show();


            }
        });
    }
}
