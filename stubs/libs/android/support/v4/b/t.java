// Stand-in for the support library's FragmentManager and FragmentTransaction, as this app calls
// them: hands the work to android.app.FragmentManager.
package android.support.v4.b;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class t {
    private final FragmentManager manager;

    public t(FragmentManager manager) {
        this.manager = manager;
    }

    public o a(String tag) {
        return (o) manager.findFragmentByTag(tag);
    }

    public o a(int id) {
        return (o) manager.findFragmentById(id);
    }

    public Transaction a() {
        return new Transaction(manager.beginTransaction());
    }

    public static class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        public Transaction a(int containerId, o fragment) {
            transaction.replace(containerId, fragment);
            return this;
        }

        public Transaction a(int containerId, o fragment, String tag) {
            transaction.replace(containerId, fragment, tag);
            return this;
        }

        public int a() {
            return transaction.commit();
        }
    }
}
