/*
 * Shows a paged list of desserts in a RecyclerView. The first page loads on resume while the
 * adapter is empty, and further pages of nbOfDesserts load each time the adapter reports that its
 * bottom was reached. Every page comes back through the base class's Volley listener into
 * onRequestResponse, which hands it to the adapter. mThreadIsRunning stops a second extra-page
 * request from starting while one is pending, and hasFetchedAllDesserts ends paging once a page
 * comes back shorter than the page size. The adapter can also switch the window to full screen for
 * video, hiding the toolbar and the bottom navigation.
 */
package com.vellevo.ggmobile.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.adapter.DessertsAdapter;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.module.Dessert;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.NetworkUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.List;

import roboguice.inject.InjectView;

public class DessertsFragment extends GenericVolleyFragment<List<Dessert>> {
    /**
     * Offset of the last page asked for. It grows by nbOfDesserts on each bottom-reached event (0,
     * then 20, then 40) and drops back by the same step when there is no connection.
     */
    private int mOffset = 0;
    /**
     * Page size sent as max_desserts. A response with fewer items than this marks the list as
     * complete.
     */
    private int nbOfDesserts = 20;
    /**
     * True from the moment an extra page is asked for until its response arrives, the connection
     * check fails, or onResume runs. The error retry also reads it to choose which request to
     * repeat.
     */
    private boolean mThreadIsRunning;

    /**
     * Frame handed to the adapter to hold video shown full screen.
     */
    @InjectView(R.id.dessert_video_view)
    private FrameLayout videoFullScreen;
    @Inject
    private VellevoConfig config;
    @Inject
    private VellevoSettings settings;

    /**
     * Built lazily by getListAdapter. dessertsAdapter holds the same instance from
     * onActivityCreated on.
     */
    private DessertsAdapter adapter;

    @InjectView(R.id.recycler_dessert)
    private RecyclerView mRecyclerView;
    @InjectView(R.id.no_dessert_text)
    private TextView noDessert;
    DessertsAdapter dessertsAdapter;
    /**
     * Once true, bottom-reached events return without asking for more.
     */
    private boolean hasFetchedAllDesserts = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_desserts;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getHostActivity() != null && getHostActivity().getSupportActionBar() != null) {
            String defaultTitle = getString(R.string.desserts);
            ActionBar actionBar = getHostActivity().getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Uses the dessert menu name from config as the title, and falls back to the desserts
            // string when that name is empty.
            actionBar.setTitle(!config.getConf().getDessertMenuName().equals("") ? config.getConf().getDessertMenuName() :defaultTitle);
        }
        Utils.refreshToolbar((Toolbar) getActivity().findViewById(R.id.toolbar));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListAdapter needs mRecyclerView and videoFullScreen, which are injected in the base
        // onViewCreated, so it runs only after that point.
        dessertsAdapter = getListAdapter();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(dessertsAdapter);
        mRecyclerView.setNestedScrollingEnabled(false);

        dessertsAdapter.setOnBottomReachedListener(new DessertsAdapter.OnBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                // Example: the first page was loaded at offset 0. The first bottom-reached event
                // moves the offset to 20 and asks for 20 items from 20, and further events are
                // ignored until that request ends.
                if(!mThreadIsRunning) {
                    if (hasFetchedAllDesserts) return;
                    mOffset = mOffset + nbOfDesserts;
                    Runnable run = new Runnable() {
                        public void run() {
                            loadExtraDesserts(nbOfDesserts,mOffset);
                        }
                    };
                    mThreadIsRunning = true;
                    // run() executes right here on the calling thread. Only the request itself
                    // goes to the Volley queue.
                    run.run();
                }
            }
        });

        dessertsAdapter.setOnFullScreenListener(new DessertsAdapter.OnFullScreenListener() {
            @Override
            public void onFullScreenChanged(Boolean isFullScreen) {
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
                WindowManager.LayoutParams winparams = getActivity().getWindow().getAttributes();
                if (isFullScreen) {
                    toolbar.setVisibility(View.GONE);
                    // FLAG_FULLSCREEN hides the status bar, and FLAG_KEEP_SCREEN_ON keeps the
                    // display awake while the video plays.
                    winparams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    ((MainActivity) getActivity()).hideAHBottomNavigationVisibility(true);
                } else {
                    // ANDing the two complements clears both bits and leaves the other flags as
                    // they were.
                    winparams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN & ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    toolbar.setVisibility(View.VISIBLE);
                    ((MainActivity) getActivity()).hideAHBottomNavigationVisibility(false);
                }
                // Changes to the attributes take effect only once they are set back on the window.
                getActivity().getWindow().setAttributes(winparams);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Frees paging again after a pause, so the bottom of the list can ask for pages.
        mThreadIsRunning = false;

        // Resuming with pages already loaded keeps them and sends no new request.
        if (getListAdapter().getItemCount() == 0) {
            loadDesserts();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.setPortrait(getActivity(), false);
    }

    @Override
    protected void onRequestResponse(List<Dessert> dessertList) {
        // Drops cached item views so rows are rebuilt for the new data set.
        mRecyclerView.getRecycledViewPool().clear();

        // The empty message shows only when both the response and the adapter are empty. An empty
        // extra page goes to the else branch, where 20 > 0 ends paging.
        if (dessertList.size() == 0 && dessertsAdapter.getItemCount() == 0) {
            noDessert.setVisibility(View.VISIBLE);
        } else {
            dessertsAdapter.setDataSet(dessertList);
            dessertsAdapter.notifyDataSetChanged();
            mThreadIsRunning = false;
            // Example: 12 items for 20 asked marks the end. Exactly 20 leaves paging open, so
            // after a last full page one more request is sent.
            if(nbOfDesserts > dessertList.size()) hasFetchedAllDesserts = true;
        }
    }

    @Override
    protected void onRequestError(VolleyError ex) {
        ex.printStackTrace();

        // The retry runnable repeats the failed request, and the second runnable leaves the
        // screen.
        DialogUtils.networkError(getHostActivity(), new Runnable() {
            @Override
            public void run() {
                // A failed extra page is asked for again; the first page only when it failed.
                if (mThreadIsRunning) {
                    loadExtraDesserts(nbOfDesserts, mOffset);
                } else {
                    loadDesserts();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                getHostActivity().onBackPressed();
            }
        });
    }

    private void loadDesserts() {
        // With no connection, a dialog offers a retry that calls this method again and so repeats
        // the check. Back is guarded against a null host.
        if (!NetworkUtils.hasNetworkConnection(getHostActivity().getApplicationContext())) {
            DialogUtils.networkError(getHostActivity(),
                    new Runnable() {
                        @Override
                        public void run() {
                            loadDesserts();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            if (When.notNull(getHostActivity())) {
                                getHostActivity().onBackPressed();
                            }
                        }
                    });
        } else {
            // The first page uses the configured URL with no paging parameters.
            API.getRequestQueue().add(RequestBuilder.
                    buildDessertsRequest(getRequestListener(), config.getDessertsURL()));
        }
    }

    public void loadExtraDesserts(int nbOfDesserts, int offset) {
        if (NetworkUtils.hasNetworkConnection(getHostActivity().getApplicationContext())) {
            // Example: nbOfDesserts 20 and offset 40 append "?max_desserts=20&offset=40" to the
            // configured URL.
            String url = config.getDessertsURL() + "?max_desserts=" + String.valueOf(nbOfDesserts) + "&offset=" + String.valueOf(offset);

            API.getRequestQueue().add(RequestBuilder.buildDessertsRequest(getRequestListener(), url));
        } else {
            // Nothing is sent: the offset goes back and paging is free again, so the next bottom
            // reached asks for the same page.
            mOffset -= nbOfDesserts;
            mThreadIsRunning = false;
        }
    }


    /**
     * Creates the adapter once and returns it on later calls. It must not run before the views are
     * injected.
     */
    private DessertsAdapter getListAdapter() {
        if (When.isNull(adapter)) {
            adapter = new DessertsAdapter(getHostActivity(),getContext(),mRecyclerView, videoFullScreen);
        }
        return adapter;
    }
}
