// Stand-in for the support library's FragmentTransaction, as this app calls it: hands the work to
// android.app.FragmentTransaction.
package android.support.v4.app;

/**
 * Only replace and commit exist here; the support transaction also offers add, remove and more.
 */
public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction replace(int containerId, Fragment fragment) {
        transaction.replace(containerId, fragment);
        return this;
    }

    public FragmentTransaction replace(int containerId, Fragment fragment, String tag) {
        transaction.replace(containerId, fragment, tag);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
