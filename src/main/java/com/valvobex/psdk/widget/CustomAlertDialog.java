/*
 * Builds a plain AlertDialog that holds one message and a single positive button. The Builder
 * gathers the text and the listener, and create() applies them to a new dialog without showing it.
 */
package com.valvobex.psdk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with one button, for the pay server's refusals.
 */
public class CustomAlertDialog extends AlertDialog {

    /**
     * Private, so instances come only from Builder.create().
     */
    private CustomAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String msg;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMsg(String msg) {
            this.msg = msg;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * Each call makes a fresh dialog from the current fields; the caller must still call
         * show().
         */
        public CustomAlertDialog create() {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setMessage(msg);
            dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            return dialog;
        }
    }
}
