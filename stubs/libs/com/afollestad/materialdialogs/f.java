// Stand-in for the material dialogs library's MaterialDialog, as this app calls it: hands the work
// to android.app.AlertDialog.
package com.afollestad.materialdialogs;

import android.content.Context;

public class f {
    android.app.AlertDialog dialog;

    public interface j {
        void a(f dialog, b_2 which);
    }

    public static class a_2 {
        private final android.app.AlertDialog.Builder builder;
        private int positiveText;
        private j callback;

        public a_2(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public a_2 a(int titleRes) {
            builder.setTitle(titleRes);
            return this;
        }

        public a_2 b(int contentRes) {
            builder.setMessage(contentRes);
            return this;
        }

        public a_2 c(int positiveTextRes) {
            positiveText = positiveTextRes;
            return this;
        }

        public a_2 a(j callback) {
            this.callback = callback;
            return this;
        }

        public f c() {
            f result = new f();
            builder.setPositiveButton(positiveText, (d, which) -> callback.a(result, b_2.POSITIVE));
            result.dialog = builder.show();
            return result;
        }
    }
}
