// Stand-in for the pulsator library's PulsatorLayout: a RelativeLayout that pulses with a repeating AlphaAnimation.
package pl.bclogic.pulsator4droid.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

public class PulsatorLayout extends RelativeLayout {
    public PulsatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        // Fades the whole layout and its children; PulsatorLayout draws expanding circles behind
        // them instead.
        Animation pulse = new AlphaAnimation(1f, 0.3f);
        pulse.setDuration(1000);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        startAnimation(pulse);
    }

    public void stop() {
        clearAnimation();
    }
}
