/*
 * Lists the app's libraries from two parallel string arrays and opens a library's license in a
 * WebViewFragment when its row is tapped. onViewCreated sets up the action bar and toolbar, builds
 * a name-to-path map, binds the names to the ListView, and installs a click listener. The listener
 * looks up the tapped name in that map and hands the resulting URL, the title and the LICENSE
 * action to MainActivity for display.
 */
package com.vellevo.ggmobile.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.ggmobile.utils.Utils;

import java.util.HashMap;

import roboguice.inject.InjectView;

/**
 * Display the libraries used in the APP
 */
public class LibsFragment extends GenericVellevoFragment {

    @InjectView(R.id.libsList)
    private ListView listView;


    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_libs;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps this fragment instance across configuration changes instead of recreating it.
        this.setRetainInstance(true);

        final BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            // Set up the action bar.
            final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

            this.setHasOptionsMenu(false);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.show();
                actionBar.setTitle(R.string.libs_we_use);
            }

            Utils.refreshToolbar(toolbar);
        }

        // Keys are the entries of libs_name and values the libs_url entries at the same index, so
        // libs_url needs at least as many entries as libs_name; a repeated name keeps the URL of
        // its last occurrence.
        final HashMap<String, String> map = new HashMap<>();

        //Filling the map between library's name and github URL
        for (int i = 0; i < getResources().getStringArray(R.array.libs_name).length; i++) {
            map.put(getResources().getStringArray(R.array.libs_name)[i], getResources().getStringArray(R.array.libs_url)[i]);
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_item, getResources().getStringArray(R.array.libs_name)) {
            // Row 0 is reported as disabled, so it never receives clicks; only rows from index 1
            // onward open a license.
            @Override
            public boolean isEnabled(int position) {
                if (position == 0)
                    return false;

                return true;
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Use a web view to show license of the library
                WebViewFragment fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", MoreTabAction.LICENSE);
                // The map value is appended to the raw.githubusercontent.com host, so each
                // libs_url entry must be a path on that host rather than a full URL.
                bundle.putSerializable("url", "https://raw.githubusercontent.com/" + map.get(parent.getAdapter().getItem(position).toString()));
                bundle.putSerializable("title", parent.getAdapter().getItem(position).toString());
                fragment.setArguments(bundle);
                // The web view fragment is retained across configuration changes, like this one.
                fragment.setRetainInstance(true);
                ((MainActivity) getActivity()).replaceSlideFragments(fragment);
            }
        });
    }

}
