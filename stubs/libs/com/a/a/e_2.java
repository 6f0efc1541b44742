// Stand-in for the image loading library's request entry point, as this app calls it: hands the
// drawable to the target's ImageView.
package com.a.a;

import android.content.Context;
import android.support.v4.b.o;

import com.a.a.h.b.b_2;

public class e_2 {
    private final Context context;
    private int drawableRes;

    private e_2(Context context) {
        this.context = context;
    }

    public static e_2 a(o fragment) {
        return new e_2(fragment.g());
    }

    public e_2 a(Integer drawableRes) {
        this.drawableRes = drawableRes;
        return this;
    }

    public void a(b_2 target) {
        target.view.setImageDrawable(context.getDrawable(drawableRes));
    }
}
