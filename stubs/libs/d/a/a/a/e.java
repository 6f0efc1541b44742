// Stand-in for the showcase library's hint sequence: shows queued hints one after another.
package d.a.a.a;

import android.app.Activity;

import java.util.ArrayDeque;

public class e {
    private final ArrayDeque<f> queue = new ArrayDeque<>();
    private long delay;

    public e(Activity activity) {
    }

    public void a(i config) {
        delay = config.delay;
    }

    public void a(f hint) {
        hint.sequence = this;
        queue.add(hint);
    }

    public void b() {
        f hint = queue.poll();
        if (hint != null) {
            hint.show(delay);
        }
    }
}
