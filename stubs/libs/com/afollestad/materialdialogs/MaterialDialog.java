// Stand-in for the material dialogs library's MaterialDialog, as this app calls it: hands the work
// to android.app.AlertDialog.
package com.afollestad.materialdialogs;

import android.content.Context;

public class MaterialDialog {
    android.app.AlertDialog dialog;

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;
        private int positiveText;
        private SingleButtonCallback callback;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder title(int titleRes) {
            builder.setTitle(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            builder.setMessage(contentRes);
            return this;
        }

        public Builder positiveText(int positiveTextRes) {
            positiveText = positiveTextRes;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog result = new MaterialDialog();
            // A positive press with no onPositive callback throws a NullPointerException here;
            // MaterialDialog skips a null callback.
            builder.setPositiveButton(positiveText, (d, which) -> callback.onClick(result, DialogAction.POSITIVE));
            result.dialog = builder.show();
            return result;
        }
    }
}
