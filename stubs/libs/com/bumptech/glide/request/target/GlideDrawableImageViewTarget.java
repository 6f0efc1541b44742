// Stand-in for the Glide image loader's ImageView target: holds the view to load into.
package com.bumptech.glide.request.target;

import android.widget.ImageView;

public class GlideDrawableImageViewTarget {
    public final ImageView view;

    public GlideDrawableImageViewTarget(ImageView view) {
        this.view = view;
    }
}
