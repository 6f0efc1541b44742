// Stand-in for the support library's ContextCompat colour lookup: hands the work to Context.getColor.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int colorRes) {
        // Needs API 23 here, whereas ContextCompat falls back on older versions.
        return context.getColor(colorRes);
    }
}
