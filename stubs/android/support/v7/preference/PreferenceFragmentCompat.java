/*
 * Stand-in for the support library's preference-v7 PreferenceFragmentCompat, which the registry
 * does not serve: a support Fragment that calls onCreatePreferences from onCreate and shows the
 * list of preferences, which stays empty since this stand-in has no preference screen.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {

    public static final String ARG_PREFERENCE_ROOT = "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        onCreatePreferences(savedInstanceState, args != null ? args.getString(ARG_PREFERENCE_ROOT) : null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gives an empty ListView, while the library's fragment shows a RecyclerView.
        ListView list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        return list;
    }
}
