/*
 * Stand-in for the AlertDialogPro library, which no registry reached here serves: only the members
 * the app calls, handing on to appcompat's AlertDialog.
 */
package com.alertdialogpro;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class AlertDialogPro extends AlertDialog {

    protected AlertDialogPro(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialogPro dialog;

        public Builder(Context context) {
            dialog = new AlertDialogPro(context);
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setCustomTitle(View view) {
            dialog.setCustomTitle(view);
            return this;
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(dialog.getContext().getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(dialog.getContext().getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, textId, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, textId, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEUTRAL, textId, listener);
        }

        private Builder setButton(int which, int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(which, dialog.getContext().getText(textId), listener);
            return this;
        }

        /**
         * In this stub every call returns the one dialog made in the constructor, with all setters
         * already applied to it, whereas the library's Builder, like appcompat's
         * AlertDialog.Builder, builds a new dialog from the stored settings on each create().
         */
        public AlertDialogPro create() {
            return dialog;
        }
    }
}
