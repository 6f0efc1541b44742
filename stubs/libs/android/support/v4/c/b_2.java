// Stand-in for the support library's ContextCompat colour lookup: hands the work to Context.getColor.
package android.support.v4.c;

import android.content.Context;

public class b_2 {
    public static int c(Context context, int colorRes) {
        return context.getColor(colorRes);
    }
}
