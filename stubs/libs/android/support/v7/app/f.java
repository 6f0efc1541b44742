// Stand-in for the support library's AppCompatActivity, as this app calls it: hands the work to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.b.t;
import android.support.v7.widget.Toolbar;

public class f extends Activity {
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar h() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    public t f() {
        return new t(getFragmentManager());
    }
}
