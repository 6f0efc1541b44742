/*
 * Builds the About Us tab's view and fills the version label with the versionName that the package
 * manager reports for the app's own package. If the package lookup fails, the label keeps its
 * layout text and the error is only logged.
 */
package com.brilera.fireplace.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilera.fireplace.R;

/**
 * The About Us tab: the app's name and version.
 */
public class AboutUsFragment extends android.support.v4.app.Fragment {
    private static final String TAG = AboutUsFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.about_version)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return view;
    }
}
