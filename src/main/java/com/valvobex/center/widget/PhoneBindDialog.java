/*
 * Binds a phone number to the signed-in user through an SMS code. One onClick serves both the code
 * button and the bind button. Each first checks the phone number, then either requests a code with
 * a 60-second countdown or sends the bind request with the current user's token. After a
 * successful bind, the new phone is written to the current user and passed to DBHelper.saveUser.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.http.HttpListener;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class PhoneBindDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Passed to doVerifyUID on dismissal; it stays 0 when the one-argument constructor is used,
     * since an int field defaults to 0.
     */
    private int idVerify;
    private TextView tv_vcode;
    private EditText et_phone, et_code;
    private ImageView iv_clear_phone;
    /**
     * Kept in a field so the dismiss listener can cancel it; it is null until the first code is
     * sent successfully.
     */
    private CountDownTimer timer;

    /**
     * Runs the one-argument constructor first, so idVerify is set only after the views and
     * listeners exist.
     */
    public PhoneBindDialog(Context context, int idVerify) {
        this(context);
        this.idVerify = idVerify;
    }

    public PhoneBindDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_phone_bind"));
        setView(ResourceHelper.getStringById(mContext, "ssc_bind_title"), false, false);
        initView();
    }

    private void initView() {
        et_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_phone"));
        iv_clear_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_phone"));
        et_code = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_code"));
        tv_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_vcode"));
        tv_vcode.setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_bind")).setOnClickListener(this);

        // Shows the clear icon while the phone field has text and hides it when the field is
        // empty, including after the clear icon empties it.
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(et_phone.getText())) {
                    iv_clear_phone.setVisibility(View.GONE);
                } else {
                    iv_clear_phone.setVisibility(View.VISIBLE);
                }
            }
        });
        iv_clear_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_phone.setText("");
            }
        });
        // Runs on every dismissal, whether after a successful bind or any other close: it stops the
        // code countdown and always calls doVerifyUID with idVerify.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (timer != null) {
                    timer.cancel();
                }
                LoginController.getInstance().doVerifyUID(mContext, idVerify);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both the code button and the bind button come here, and both need a phone that matches
        // this 11-digit pattern (1 followed by ten more digits) before anything is sent. Tapping
        // bind with an empty phone shows the phone hint even when a code is filled in.
        Pattern p = Pattern.compile("^[1][0123456789]\\d{9}$");
        String phone = et_phone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_phone"), false, true);
        } else if (!p.matcher(phone).matches()) {
            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_phone_error"), false, true);
        } else {
            // The two id checks are separate ifs, but a view has only one id, so at most one
            // branch runs per tap.
            if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_vcode")) {
                tv_vcode.setEnabled(false);
                // Passes 2 as the second argument, where MainLoginDialog passes 1. The button
                // stays disabled until the request fails or the 60-second countdown ends.
                UserAction.sendVCode(mContext, 2, phone, new HttpListener() {
                    @Override
                    public void onResponse(JSONObject data) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_send_success"), false, true);
                        // Shows the remaining whole seconds by integer division; for example,
                        // 15,400 ms left shows "15s".
                        timer = new CountDownTimer(60000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                tv_vcode.setText(millisUntilFinished / 1000 + "s");
                            }

                            @Override
                            public void onFinish() {
                                tv_vcode.setEnabled(true);
                                tv_vcode.setText(ResourceHelper.getStringById(mContext, "ssc_send_again"));
                            }
                        }.start();
                    }

                    @Override
                    public void onFailed(int state, String msg) {
                        SSToast.showToast(mContext, msg, false, true);
                        tv_vcode.setEnabled(true);
                    }
                });
            }
            if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "btn_bind")) {
                String vcode = et_code.getText().toString().trim();
                if (TextUtils.isEmpty(vcode)) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_num"), false, true);
                } else {
                    // Sends the current user's token from LoginController with the phone checked
                    // above. The same phone value is stored locally on success.
                    UserAction.bind(mContext, LoginController.getInstance().getCurrUser().getToken(), phone, vcode, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject data) {
                            // Dismissing here also fires the dismiss listener. The current user's
                            // phone is then updated in memory and handed to DBHelper.saveUser.
                            PhoneBindDialog.this.dismiss();
                            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_bind_success"), false, true);
                            LoginController.getInstance().getCurrUser().setPhone(phone);
                            DBHelper.getInstance().saveUser(LoginController.getInstance().getCurrUser());
                        }

                        @Override
                        public void onFailed(int state, String msg) {
                            SSToast.showToast(mContext, msg, false, true);
                        }
                    });
                }
            }
        }
    }
}
