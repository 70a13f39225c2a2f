/*
 * Inflates the about layout and fills its version text view with the installed package's version
 * name, formatted through the version string resource.
 */
package dalrilio.smartpuck.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dalrilio.smartpuck.R;

/**
 * About screen: the app's name and its version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        try {
            // The version comes from the package manager's record of this app, looked up with no
            // extra flags.
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.tvVersion)).setText(getString(R.string.version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // the running package is always installed
        }
        // If the lookup throws, the version view keeps whatever text the layout gives it.
        return view;
    }
}
