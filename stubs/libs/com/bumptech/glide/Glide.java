// Stand-in for the Glide image loader's request chain, as this app calls it: hands the drawable to
// the target's ImageView.
package com.bumptech.glide;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

public class Glide {
    private final Context context;
    private int drawableRes;

    private Glide(Context context) {
        this.context = context;
    }

    public static Glide with(Fragment fragment) {
        return new Glide(fragment.getContext());
    }

    public Glide load(Integer drawableRes) {
        this.drawableRes = drawableRes;
        return this;
    }

    public void into(GlideDrawableImageViewTarget target) {
        // Loads at once on the calling thread, with no caching, unlike Glide's asynchronous load.
        target.view.setImageDrawable(context.getDrawable(drawableRes));
    }
}
