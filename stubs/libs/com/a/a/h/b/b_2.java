// Stand-in for the image loading library's ImageView target: holds the view to load into.
package com.a.a.h.b;

import android.widget.ImageView;

public class b_2 {
    public final ImageView view;

    public b_2(ImageView view) {
        this.view = view;
    }
}
