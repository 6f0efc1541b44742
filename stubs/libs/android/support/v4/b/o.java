// Stand-in for the support library's Fragment, as this app calls it: hands the work to android.app.Fragment.
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class o extends Fragment {
    public Activity h() {
        return getActivity();
    }

    public Context g() {
        return getContext();
    }

    public String a(int res) {
        return getString(res);
    }

    public String a(int res, Object... args) {
        return getString(res, args);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        r();
    }

    public void r() {
    }
}
