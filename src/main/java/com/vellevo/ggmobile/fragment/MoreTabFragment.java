/*
 * Builds the More tab: toolbar and action bar, app icon, version label, the signed-in user's
 * email, an account button and six menu lists. onViewCreated does everything in one pass. The menu
 * entries come from the six tables of the application-wide MoreTabListSingleton, each bound to its
 * own RecyclerView through a new MoreTabAdapter. Each list's height is fixed to its item count
 * times a dimension so that all rows are laid out while the list's own nested scrolling is off.
 * Tapping the account button asks MainActivity to handle MoreTabAction.ACCOUNT.
 */
package com.vellevo.ggmobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.inject.Inject;
import com.vellevo.ggmobile.BuildConfig;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.guice.Config;
import com.vellevo.ggmobile.guice.Settings;
import com.vellevo.ggmobile.menu.MoreTabAction;
import com.vellevo.ggmobile.menu.MoreTabAdapter;
import com.vellevo.ggmobile.menu.MoreTabListSingleton;
import com.vellevo.ggmobile.utils.UserCheckerUtils;
import com.vellevo.ggmobile.utils.Utils;

import roboguice.inject.InjectView;

/**
 * Class used to manage menu of "More" tab
 */
public class MoreTabFragment extends GenericVellevoFragment {

    // Views' data
    @InjectView(R.id.imageCircle)
    private ImageView imageCircle;

    @InjectView(R.id.account)
    private Button account;

    @InjectView(R.id.app_image_menu)
    private ImageView appImageMenu;

    @InjectView(R.id.user_mail)
    private TextView usermail;

    @InjectView(R.id.app_version)
    private TextView version;

    @InjectView(R.id.menu_list)
    private RecyclerView recyclerView;


    @InjectView(R.id.menu_list2)
    private RecyclerView recyclerView2;

    @InjectView(R.id.menu_list3)
    private RecyclerView recyclerView3;

    @InjectView(R.id.menu_list4)
    private RecyclerView recyclerView4;

    @InjectView(R.id.menu_list5)
    private RecyclerView recyclerView5;

    @InjectView(R.id.menu_list6)
    private RecyclerView recyclerView6;

    /**
     * Reassigned for each of the six lists, so after onViewCreated it refers to the adapter of the
     * last one.
     */
    MoreTabAdapter moreTabAdapter;
    // Settings
    @Inject
    @Settings
    private VellevoSettings settings;
    @Inject
    @Config
    private VellevoConfig config;

    /**
     * Stays null when UserCheckerUtils has no account, and the email label then shows no text.
     */
    private String mail;
    MoreTabListSingleton singleton;


    /**
     * Sets up the layout for the More tab
     *
     * @param view               layout root view
     * @param savedInstanceState bundle to restore previous instance state
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).shouldUseBackStack = false;
        }

        // Keeps the instance across configuration changes instead of recreating it.
        this.setRetainInstance(true);

        final BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            // Set up the action bar.
            final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.more));
            Utils.refreshToolbar(toolbar);

            this.setHasOptionsMenu(false);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.show();
            }

        }

        // The circle image is hidden for Memorable and co-branded builds.
        if (Utils.isMemorable() || Utils.appIsCoBranded()) {
            imageCircle.setVisibility(View.GONE);
        }

        // Customize MoreTab menu
        if (Utils.isA9mobile()) {

            // Looks the icon up by name, "app_icon_" followed by the current product;
            // getIdentifier returns 0 when no such drawable exists, so each product needs a
            // matching drawable for getDrawable to succeed.
            final int resourceId = getResources().getIdentifier("app_icon_" + settings.getCurrentProduct(), "drawable", getActivity().getPackageName());

            appImageMenu.setImageDrawable(getResources().getDrawable(resourceId));

        } else {

            // Other builds use the rounded launcher icon for Memorable and app_icon otherwise.
            appImageMenu.setImageDrawable(getResources().getDrawable(Utils.isMemorable() ? R.mipmap.ic_launch_rounded_round : R.drawable.app_icon));

        }
        // The build's version name is passed as a format argument, leading space included.
        version.setText(getString(R.string.app_version, BuildConfig.VERSION_NAME));

        // Get the mail from UserCheckerUtils account
        if (UserCheckerUtils.getAccount() != null) {
            mail = UserCheckerUtils.getAccount().getMail();
        }

        usermail.setText(mail);

        account.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).onMenuItemSelected(MoreTabAction.ACCOUNT);
            }
        });


        // Its getTable1 to getTable6 supply the six lists below, in that order.
        singleton = MoreTabListSingleton.getMoreTabListSingleton(this.getHostActivity().getApplicationContext());

        final Context ctx = this.getContext();
        final FragmentActivity activityReference = this.getActivity();
        // Per-row height used for every list; e.g. a table of 3 items gives a list height of 3 ×
        // very_large pixels.
        final int margin = this.getResources().getDimensionPixelSize(R.dimen.very_large);

        // Populate List of Recycler Views
        moreTabAdapter = new MoreTabAdapter(activityReference, singleton.getTable1(), recyclerView);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerView.setAdapter(moreTabAdapter);

        // Each RecyclerView's parent must produce FrameLayout.LayoutParams or this cast throws;
        // the height is then fixed to item count times margin because nested scrolling is off.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        params.height = moreTabAdapter.getItemCount() * margin;
        recyclerView.setLayoutParams(params);

        // Populate List of Recycler Views
        moreTabAdapter = new MoreTabAdapter(activityReference, singleton.getTable2(), recyclerView);

        recyclerView2.setNestedScrollingEnabled(false);
        recyclerView2.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerView2.setAdapter(moreTabAdapter);

         params = (FrameLayout.LayoutParams) recyclerView2.getLayoutParams();
        // The params variable is reused; each list gets its own height from its own adapter's
        // count.
        params.height = moreTabAdapter.getItemCount() * margin;
        recyclerView2.setLayoutParams(params);

        // Populate List of Recycler Views
        moreTabAdapter = new MoreTabAdapter(activityReference, singleton.getTable3(), recyclerView);

        recyclerView3.setNestedScrollingEnabled(false);
        recyclerView3.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerView3.setAdapter(moreTabAdapter);

         params = (FrameLayout.LayoutParams) recyclerView3.getLayoutParams();
        params.height = moreTabAdapter.getItemCount() * margin;
        recyclerView3.setLayoutParams(params);

        // Populate List of Recycler Views
        moreTabAdapter = new MoreTabAdapter(activityReference, singleton.getTable4(), recyclerView);

        recyclerView4.setNestedScrollingEnabled(false);
        recyclerView4.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerView4.setAdapter(moreTabAdapter);

         params = (FrameLayout.LayoutParams) recyclerView4.getLayoutParams();
        params.height = moreTabAdapter.getItemCount() * margin;
        recyclerView4.setLayoutParams(params);

        // Populate List of Recycler Views
        moreTabAdapter = new MoreTabAdapter(activityReference, singleton.getTable5(), recyclerView);

        recyclerView5.setNestedScrollingEnabled(false);
        recyclerView5.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerView5.setAdapter(moreTabAdapter);

        params = (FrameLayout.LayoutParams) recyclerView5.getLayoutParams();
        params.height = moreTabAdapter.getItemCount() * margin;
        recyclerView5.setLayoutParams(params);

        // Populate List of Recycler Views
        moreTabAdapter = new MoreTabAdapter(activityReference, singleton.getTable6(), recyclerView);

        recyclerView6.setNestedScrollingEnabled(false);
        recyclerView6.setLayoutManager(new LinearLayoutManager(ctx));
        // Sixth and last list, fed by getTable6 and sized by the same rule as the others.
        recyclerView6.setAdapter(moreTabAdapter);

        params = (FrameLayout.LayoutParams) recyclerView6.getLayoutParams();
        params.height = moreTabAdapter.getItemCount() * margin;
        recyclerView6.setLayoutParams(params);

    }

    /**
     * Provides the layout file for this fragment
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_more_tab;
    }

}//end of class
