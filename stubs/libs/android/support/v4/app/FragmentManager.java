// Stand-in for the support library's FragmentManager, as this app calls it: hands the work to
// android.app.FragmentManager.
package android.support.v4.app;

/**
 * Wraps the activity's platform manager, so it holds platform fragments, while the support library
 * keeps its own fragment manager.
 */
public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public Fragment findFragmentByTag(String tag) {
        return (Fragment) manager.findFragmentByTag(tag);
    }

    public Fragment findFragmentById(int id) {
        return (Fragment) manager.findFragmentById(id);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
