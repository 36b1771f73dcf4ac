/*
 * Lists the available courses and switches the app to the one the user picks. onViewCreated shows
 * a spinner and an empty CoursesAdapter, then requests the list of course configurations;
 * finishedLoading puts either the fresh list or, on error, the configurations already held by
 * VellevoConfig into the adapter. When the adapter calls onBridgeCalled after a selection, the
 * fragment rebuilds the config, updates the locale and recreates the host activity.
 */
package com.vellevo.ggmobile.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.adapter.CoursesAdapter;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.json.ConfigJson;
import com.vellevo.ggmobile.menu.MoreTabListSingleton;
import com.vellevo.ggmobile.utils.FileUtils;
import com.vellevo.ggmobile.utils.Utils;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class CoursesFragment extends GenericVellevoFragment implements CoursesAdapter.ResetBridge {

    CoursesAdapter adapter;

    @InjectView(R.id.recycler_courses)
    private RecyclerView recyclerCourses;

    @InjectView(R.id.progress_bar_courses)
    private ProgressBar progress;

    @Inject
    private VellevoConfig config;
    @Inject
    private VellevoSettings settings;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getActivity() != null) {
            ((MainActivity) getActivity()).shouldUseBackStack = false;
        }

        recyclerCourses.setHasFixedSize(true);
        // LayoutManager of the recycler view
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerCourses.setLayoutManager(mLayoutManager);

        // The adapter starts empty; finishedLoading swaps in the real list once the request
        // answers.
        adapter = new CoursesAdapter(new ArrayList<ConfigJson>(), this.settings, this);
        recyclerCourses.setAdapter(adapter);

        progress.setVisibility(View.VISIBLE);

        updateAllA9Confs();

        BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            final ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(R.string.courses);
                supportActionBar.show();
            }
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            Utils.refreshToolbar(toolbar);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_courses;
    }

    private void updateAllA9Confs() {
        Request request;

        request = RequestBuilder.buildConfigListRequest(new VolleyListener<ArrayList<ConfigJson>>() {
            @Override
            public void onResponse(ArrayList<ConfigJson> configJsons) {
                // The response is ignored when it is null or the fragment is detached, leaving the
                // spinner showing; otherwise it is copied into the config before being displayed.
                if (configJsons != null && getActivity() != null) {
                    CoursesFragment.this.config.copyResponsesToConf(configJsons, getActivity());
                    finishedLoading(configJsons);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On failure the list falls back to the configurations config already holds, so
                // the screen still fills and the spinner is hidden.
                finishedLoading(CoursesFragment.this.config.getConfs());
            }
        });
        API.getRequestQueue().add(request);
    }


    @Override
    public void onResume() {
        // A non-zero previous product is restored as the current one and then reset to 0, so this
        // runs once per stored value; it happens before super.onResume.
        if(this.settings.getPreviousProduct() != 0) {
            this.settings.setCurrentProduct(this.settings.getPreviousProduct());
            this.settings.setPreviousProduct(0);
        }
        super.onResume();
    }

    private void finishedLoading(ArrayList<ConfigJson> result) {
        // Replaces the adapter's whole dataset rather than merging, then hides the spinner.
        adapter.mDataset = result;
        adapter.notifyDataSetChanged();
        progress.setVisibility(View.GONE);
    }

    // Callback from the CoursesAdapter.ResetBridge interface: reloads config and locale for the selected course
    @Override
    public void onBridgeCalled() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // A new VellevoConfig is built from the activity, and its supported languages drive
            // the locale update before the activity is recreated.
            this.config = new VellevoConfig(activity);
            Utils.updateLocale(activity, this.config.getSupportedLangs());
            // This will update the UI while destroying the current activity and starting a new one
            activity.recreate();
            activity.setMessagesNotification();
            activity.goToLessonTab();
            // Clear the menu singleton and the cache directory
            MoreTabListSingleton.cleanSingleton();
            FileUtils.deleteDirectory(this.getContext().getCacheDir());
            // set to true for lesson refresh
            settings.setNeedsLessonRefresh(true);
        }
    }
}
