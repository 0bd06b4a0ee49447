/*
 * Builds the message dialog from the ssc_dialog_normal layout. The right button is always shown
 * and wired. The left button appears only with a non-empty leftText; otherwise leftListener is
 * never attached. Both buttons go through dismissThen, so the dialog is already closed when a
 * caller's listener runs.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;

/**
 * A message and two buttons. An empty left text hides the left button. Each button closes the
 * dialog, then runs its listener when there is one.
 */
public class NormalDialog extends BaseDialog {

    public NormalDialog(Context context, String msg, String leftText, final View.OnClickListener leftListener,
                        String rightText, final View.OnClickListener rightListener) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_dialog_normal"));
        ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_msg"))).setText(msg);
        Button left = findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_left"));
        Button right = findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_right"));
        // An empty or null left text hides the button and drops leftListener, which gives a
        // one-button dialog.
        if (TextUtils.isEmpty(leftText)) {
            left.setVisibility(View.GONE);
        } else {
            left.setText(leftText);
            left.setOnClickListener(dismissThen(leftListener));
        }
        right.setText(rightText);
        // The right button is shown in every case; with a null rightListener it still closes the
        // dialog.
        right.setOnClickListener(dismissThen(rightListener));
    }

    private View.OnClickListener dismissThen(final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means a listener that opens another dialog does so after this
                // one is closed.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };
    }
}
