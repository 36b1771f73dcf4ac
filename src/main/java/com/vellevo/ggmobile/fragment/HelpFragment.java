/*
 * Help screen that lists the help table from a shared singleton in a RecyclerView, with an up
 * arrow and the help title in the action bar. Unless Utils.isMemorable holds, it wires the footer
 * buttons to social pages. Each button first tries the matching native app and falls back to
 * opening the web page.
 */
package com.vellevo.ggmobile.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import com.joanzapata.iconify.widget.IconButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.guice.Config;
import com.vellevo.ggmobile.guice.Settings;
import com.vellevo.ggmobile.menu.MoreTabAdapter;
import com.vellevo.ggmobile.menu.MoreTabListSingleton;
import com.vellevo.ggmobile.utils.Utils;

import roboguice.inject.InjectView;

public class HelpFragment extends GenericVellevoFragment {

    @InjectView(R.id.menu_list)
    private RecyclerView listView;

    MoreTabAdapter adapter;

    /**
     * Kept so onResume can enable the up arrow again after the screen returns.
     */
    ActionBar actionBar;

    @Inject
    @Config
    private VellevoConfig config;
    @Inject
    @Settings
    private VellevoSettings settings;

    public HelpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until onViewCreated has run, or when the host has no support action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            // This screen adds no options menu items.
            setHasOptionsMenu(false);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.show();
                actionBar.setTitle(R.string.help);
            }
            Utils.refreshToolbar(toolbar);
        }

        // The help table comes from an app-wide singleton built from the application context.
        MoreTabListSingleton moreTabListSingleton = MoreTabListSingleton.getMoreTabListSingleton(getHostActivity().getApplicationContext());
        adapter = new MoreTabAdapter(getActivity(), moreTabListSingleton.getHelpTable(), listView);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        // When memorable, the footer is hidden and none of the button listeners are set.
        if (Utils.isMemorable()) {
            view.findViewById(R.id.footer_menu).setVisibility(View.GONE);
        } else {
            // Social icon actions
            IconButton facebook = (IconButton) view.findViewById(R.id.facebook_page);
            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getPackageInfo throws NameNotFoundException when the app is absent. The
                        // catch then opens the web page, and it also covers a failed
                        // startActivity.
                        getHostActivity().getApplicationContext().getPackageManager()
                                .getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
                        // Wraps the page's web address in the app's own URI scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/sampleapp"))); //Tries to make intent with FB's URI
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapp"))); //catches and opens a url to the desired page
                    }
                }
            });

            IconButton twitter = (IconButton) view.findViewById(R.id.twitter_page);
            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // No install check is made here. If nothing handles the app scheme,
                        // startActivity throws ActivityNotFoundException and the catch opens the
                        // web page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=sampleapp"))); //Tries to make intent with Twitter's URI
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampleapp"))); //catches and opens a url to the desired page
                    }
                }
            });

            IconButton medium = (IconButton) view.findViewById(R.id.medium_page);
            medium.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // There is no app-specific URI here, so a failure is only logged.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.sampleapp.example/")));
                    } catch (Exception e) {
                        Log.i("Medium page", "Could not access it via app or browser");
                    }
                }
            });

            IconButton instagram = (IconButton) view.findViewById(R.id.instagram_page);
            instagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Intent likeIng = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/sampleapp"));
                        // setPackage limits the intent to that app. If the app is absent, the
                        // resulting exception leads to the plain web address.
                        likeIng.setPackage("com.instagram.android");
                        startActivity(likeIng);
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/sampleapp")));
                    }
                }
            });
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_help;
    }
}
