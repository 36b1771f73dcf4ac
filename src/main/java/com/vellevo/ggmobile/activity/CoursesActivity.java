/*
 * Lists course configurations in a recycler view. The adapter starts empty while the progress bar
 * shows, and updateAllA9Confs requests the config list. On success the responses are copied into
 * the config and then shown. On error the configs the config already holds are shown instead.
 * finishedLoading is where the list gets its data and the progress bar is hidden; a null
 * successful response leaves the empty list and the bar showing.
 */
package com.vellevo.ggmobile.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.adapter.CoursesAdapter;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.json.ConfigJson;

import java.util.ArrayList;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_courses)
public class CoursesActivity extends BaseActivity {

	@Inject
	private VellevoSettings settings;
	@Inject
	private VellevoConfig config;
	@InjectView(R.id.toolbar)
	private Toolbar toolbar;
	@InjectView(R.id.toolbar_shadow)
	private View toolbarShadow;
	@InjectView(R.id.recycler_courses)
	private RecyclerView recyclerCourses;
	@InjectView(R.id.activity_progress_bar_courses)
	private ProgressBar progress;
	CoursesAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setSupportActionBar(toolbar);
		toolbarShadow.setVisibility(View.GONE);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_intro);
			actionBar.setElevation(0);
		}
		progress.setVisibility(View.VISIBLE);

		// The request is queued before the adapter exists, so finishedLoading relies on the
		// adapter being assigned below before any response is delivered.
		updateAllA9Confs();

		recyclerCourses.setHasFixedSize(true);
		recyclerCourses.setLayoutManager(new LinearLayoutManager(this));

		adapter = new CoursesAdapter(new ArrayList<ConfigJson>(),settings, null);
		recyclerCourses.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private void updateAllA9Confs(){
		API.getRequestQueue().add(RequestBuilder.buildConfigListRequest(new VolleyListener<ArrayList<ConfigJson>>() {
			@Override
			public void onResponse(ArrayList<ConfigJson> response) {
				if (response != null){
					config.copyResponsesToConf(response,CoursesActivity.this);
					finishedLoading(response);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// if there was a problem show the current conf you have in the list
				finishedLoading(config.getConfs());
			}
		}));

	}
	private void finishedLoading(ArrayList<ConfigJson> configs){
		// Replaces the adapter's list reference, then redraws every row.
		adapter.mDataset = configs;
		adapter.notifyDataSetChanged();
		progress.setVisibility(View.GONE);
	}


}
