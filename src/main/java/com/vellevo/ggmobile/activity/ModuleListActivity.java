/*
 * Shows the modules of one category, taken from the launching intent, as a clickable list, and
 * opens the chosen module in a ModuleActivity. onCreate reads the category, hands it to a
 * ModuleListAdapter and titles the toolbar with it. It then uses the list length to decide whether
 * to attach an index sidebar, driven by a SearchBar over the same adapter. The category field is
 * written to and read back from saved state under the class-name key.
 */
package com.vellevo.ggmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.adapter.ModuleListAdapter;
import com.vellevo.ggmobile.api.json.ModulesJson;
import com.vellevo.ggmobile.module.ModuleCategory;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;
import com.vellevo.ggmobile.view.SearchBar;
import com.vellevo.ggmobile.view.SearchBarLayout;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_modules)
public class ModuleListActivity extends BaseChildActivity implements AdapterView.OnItemClickListener
{
	@InjectView(R.id.module_list)
	private ListView moduleList;

	@InjectView(R.id.sidebar)
	private SearchBarLayout mSideBar;

	@InjectView(R.id.module_list_linear)
	private LinearLayout moduleListLinear;

	private ModuleListAdapter adapter;
	private SearchBar<ModuleListAdapter> mSearchBar;
	private ModuleCategory mModuleCategory;

	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Null when the intent carries no extras; the adapter receives that null as is, and the
		// title falls back to the grammar and vocabulary string.
		ModuleCategory moduleCategory = getModuleCategory();

		adapter = new ModuleListAdapter(this);
		adapter.setDataSet(moduleCategory);

		String moduleCategoryName = When.isNull(moduleCategory) ? getResources().getString(R.string.grammar_and_vocabulary) : moduleCategory.getCategory();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(moduleCategoryName);

		moduleList.findViewById(R.id.module_list);
		moduleList.setAdapter(adapter);
		moduleList.setOnItemClickListener(this);
		moduleList.setFocusableInTouchMode(true);
		moduleList.requestFocus();

		// The sidebar appears only for long lists: with 31 or more modules on an extra-large
		// screen, 21 or more elsewhere. For example, 25 modules show it on a phone but not on a
		// tablet.
		int sideBarThreshold = Utils.isXLargeScreen(this) ? 30 : 20;

		if (moduleList.getCount() > sideBarThreshold) {
			mSearchBar = new SearchBar<>(adapter);
			mSideBar.setAttachedSearchBar(mSearchBar);
			mSideBar.setModuleToScroll(moduleList);
			mSideBar.setClickListeners();
		} else {
			// Without the sidebar its space is reclaimed by zeroing the list container's margins;
			// the cast requires the container to sit in a RelativeLayout.
			mSideBar.setVisibility(View.GONE);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moduleListLinear.getLayoutParams();
			lp.setMargins(0, 0, 0, 0);
			moduleListLinear.setLayoutParams(lp);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelable("com.vellevo.ggmobile.module.ModuleCategory", mModuleCategory);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mModuleCategory = savedInstanceState.getParcelable("com.vellevo.ggmobile.module.ModuleCategory");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Title and URL go into extras under the keys the module screen reads; a disabled row still
	 * builds the bundle but starts nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ModulesJson json = (ModulesJson) adapter.getItem(position);
		Bundle extras = new Bundle();
		extras.putString("com.vellevo.MODULE.TITLE", json.getTitle());
		extras.putString("com.vellevo.MODULE.URL", json.getUrl());

		if (adapter.isEnabled(position))
			startActivity(ModuleActivity.class, extras);
	}

	/**
	 * Returns null when the activity was started without extras, which onCreate treats as the
	 * default category.
	 */
	private ModuleCategory getModuleCategory()
	{
		Bundle extras = getIntent().getExtras();

		if (When.notNull(extras)) {
			return extras.getParcelable("com.vellevo.ggmobile.module.ModuleCategory");
		}
		return null;
	}

	protected int getLayoutResource() {
		return R.layout.activity_modules;
	}
}
