/*
 * Shows the given protocol text in the ssc_dialog_protocol layout with agree and disagree buttons;
 * both close the dialog, and only agree calls back.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;

/**
 * The user protocol a new phone number must agree to before it is registered.
 */
public class ProtocolDialog extends BaseDialog {

    public ProtocolDialog(Context context, String userProtocol, final ReadCallBack callBack) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_dialog_protocol"));
        setView(ResourceHelper.getStringById(mContext, "ssc_protocol_title"), false, false);
        ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_protocol"))).setText(userProtocol);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The callback runs after dismiss, so the caller continues with the protocol
                // dialog gone; callBack must be non-null or this tap throws.
                callBack.agree();
            }
        });
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_disagree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagree only closes; the caller is not told, so whatever waits for agree does
                // not proceed.
                dismiss();
            }
        });
    }

    /**
     * A single-method callback, invoked only from the agree button.
     */
    public interface ReadCallBack {
        void agree();
    }
}
