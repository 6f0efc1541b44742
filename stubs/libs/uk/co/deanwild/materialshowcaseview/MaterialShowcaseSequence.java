// Stand-in for the showcase library's hint sequence: shows queued hints one after another.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayDeque;

public class MaterialShowcaseSequence {
    private final ArrayDeque<MaterialShowcaseView> queue = new ArrayDeque<>();
    private long delay;

    /**
     * Ignores the activity, which the library keeps for showing hints.
     */
    public MaterialShowcaseSequence(Activity activity) {
    }

    public void setConfig(ShowcaseConfig config) {
        delay = config.delay;
    }

    public void addSequenceItem(MaterialShowcaseView hint) {
        hint.sequence = this;
        queue.add(hint);
    }

    public void start() {
        MaterialShowcaseView hint = queue.poll();
        if (hint != null) {
            hint.show(delay);
        }
    }
}
