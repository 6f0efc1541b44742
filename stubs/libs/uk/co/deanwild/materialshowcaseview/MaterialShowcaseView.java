// Stand-in for the showcase library's hint view: a full-screen overlay on the activity's decor view
// with a title, a content text and a dismiss button.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilera.fireplace.R;

/**
 * A plain object here, not a view; the library's MaterialShowcaseView is itself a FrameLayout laid
 * over the decor view.
 */
public class MaterialShowcaseView {
    private final Activity activity;
    private View target;
    private String title;
    private String content;
    private String dismissText = "GOT IT";
    private int mask = 0xCC000000;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTap;
    private boolean highlight = true;
    private int delay;
    private IShowcaseListener listener;
    private FrameLayout overlay;
    MaterialShowcaseSequence sequence;

    MaterialShowcaseView(Activity activity) {
        this.activity = activity;
    }

    void show(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(this::attach, delayMs);
    }

    private void attach() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(mask);
        overlay.setClickable(true);
        if (dismissOnTouch) {
            overlay.setOnClickListener(v -> dismiss());
        }
        int[] at = new int[2];
        if (target != null) {
            target.getLocationInWindow(at);
            if (highlight) {
                // Outlines the target with a white border over the mask; the library cuts a
                // see-through hole in the mask instead, and draws a circle unless a rectangle is
                // chosen.
                View frame = new View(activity);
                GradientDrawable border = new GradientDrawable();
                border.setStroke(4, Color.WHITE);
                frame.setBackground(border);
                if (dismissOnTargetTap) {
                    frame.setOnClickListener(v -> dismiss());
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(target.getWidth(), target.getHeight());
                lp.leftMargin = at[0];
                lp.topMargin = at[1];
                overlay.addView(frame, lp);
            }
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 48, 48, 48);
        box.addView(text(title, View.NO_ID, 22));
        box.addView(text(content, R.id.tv_content, 16));
        TextView dismissView = text(dismissText, R.id.tv_dismiss, 16);
        dismissView.setPadding(0, 32, 0, 0);
        dismissView.setOnClickListener(v -> dismiss());
        box.addView(dismissView);
        // The texts go to the half of the screen away from the target.
        int side = at[1] > decor.getHeight() / 2 ? Gravity.TOP : Gravity.BOTTOM;
        overlay.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, side));
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onShowcaseDisplayed(this);
        }
    }

    private TextView text(String s, int id, int sp) {
        TextView view = new TextView(activity);
        view.setId(id);
        view.setText(s);
        view.setTextSize(sp);
        view.setTextColor(Color.WHITE);
        return view;
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent == null) {
            return;
        }
        // Removed at once here, without the library's fade-out animation.
        parent.removeView(overlay);
        if (listener != null) {
            listener.onShowcaseDismissed(this);
        }
        if (sequence != null) {
            sequence.start();
        }
    }

    public static class Builder {
        private final MaterialShowcaseView hint;

        public Builder(Activity activity) {
            hint = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            hint.target = target;
            return this;
        }

        public Builder setTitleText(String title) {
            hint.title = title;
            return this;
        }

        public Builder setContentText(String content) {
            hint.content = content;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            hint.mask = maskColour;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            hint.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTap) {
            hint.dismissOnTargetTap = dismissOnTargetTap;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            hint.listener = listener;
            return this;
        }

        public Builder setDismissText(String dismissText) {
            hint.dismissText = dismissText;
            return this;
        }

        public Builder withoutShape() {
            hint.highlight = false;
            return this;
        }

        public Builder setDelay(int delayMs) {
            hint.delay = delayMs;
            return this;
        }

        public Builder withRectangleShape() {
            hint.highlight = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return hint;
        }

        public MaterialShowcaseView show() {
            hint.show(hint.delay);
            return hint;
        }
    }
}
