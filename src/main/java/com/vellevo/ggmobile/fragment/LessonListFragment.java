/*
 * Shows previous lessons in a GridView. The first page loads on resume while the adapter is empty,
 * and later pages of 10 load when scrolling stops near the end. Responses and errors come through
 * the base class's Volley listener, and mThreadIsRunning keeps a second extra-page request from
 * starting while one is pending. When Utils.isMemorable holds, resuming sends an analytics screen
 * view and locks portrait, and pausing unlocks it. A swipe refresh asks for the first page again.
 */
package com.vellevo.ggmobile.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.atinternet.tracker.ATInternet;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.adapter.LessonListAdapter;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.module.Lesson;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.NetworkUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.List;

import roboguice.inject.InjectView;

public class LessonListFragment extends GenericVolleyFragment<List<Lesson>> implements SwipeRefreshLayout.OnRefreshListener {
    @Inject
    private VellevoConfig config;
    @Inject
    private VellevoSettings settings;

    @InjectView(R.id.previousLessonsView)
    private GridView mGridView;

    /**
     * Offset of the last page asked for. It grows by 10 per page and goes back by the same step
     * when there is no connection.
     */
    private int mOffset = 0;
    /**
     * Number of items expected to be shown. It grows by 10 with each page requested and is
     * compared to the grid's total count.
     */
    private int mItemCount = 10;
    /**
     * A stop within this many items of the end counts as reaching the end.
     */
    private static int LOADER_THRESHOLD = 5;
    /**
     * True while an extra page is pending. The error retry also reads it to choose which request
     * to repeat.
     */
    private boolean mThreadIsRunning;
    private LessonListAdapter adapter ;


    @Override
    protected int getLayoutResource() {
        return R.layout.previous_lessons_v2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getHostActivity() != null && getHostActivity().getSupportActionBar() != null) {
            ActionBar actionBar = getHostActivity().getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.previous_lessons);
        }
        Utils.refreshToolbar((Toolbar) getActivity().findViewById(R.id.toolbar));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mGridView.setAdapter(getListAdapter());
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Both fields are filled by onScroll: the position just past the last visible item,
            // and the total item count.
            private float mLastVisibleItem;
            private float mLimit;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Example: with 10 items and items 3 to 6 visible, the last visible position is 7,
                // which is greater than 10 - 5 = 5. When the scroll is idle, the offset becomes
                // 10, the count becomes 20, and 10 items are asked for from offset 10. If the
                // expected count exceeds the total, as after a short page, it is lowered to the
                // total and no request is sent.
                if (mLastVisibleItem > (mLimit - LOADER_THRESHOLD) && scrollState == SCROLL_STATE_IDLE && !mThreadIsRunning) {
                    if (mItemCount > mLimit) {
                        mItemCount = (int) mLimit;
                    } else {
                        mOffset = mOffset + 10;
                        mItemCount = mItemCount + 10;
                        Runnable run = new Runnable() {
                            public void run() {
                                loadExtraLessons(10,mOffset);
                            }
                        };
                        mThreadIsRunning = true;
                        // run() executes right here on the calling thread. Only the request goes
                        // to the Volley queue.
                        run.run();
                    }
                }else if(scrollState == SCROLL_STATE_IDLE && !mThreadIsRunning){
                    // A stop away from the end only redraws the grid.
                    mGridView.invalidateViews();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mLastVisibleItem = firstVisibleItem + visibleItemCount;
                mLimit = totalItemCount;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mThreadIsRunning = false;
        if (Utils.isMemorable()) {
            // Sends the screen view to the analytics tracker with its level and chapter.
            ATInternet.getInstance().getDefaultTracker().Screens()
                    .add("previous_lessons")
                    .setLevel2(92)
                    .setChapter1("workbook")
                    .sendView();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Resuming with lessons already loaded keeps them and sends no new request.
        if (getListAdapter().isEmpty()) {
            loadLessons();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity()!=null && Utils.isMemorable()) {
            // Restores sensor-driven rotation that onResume had locked to portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    public void onRefresh() {
        loadLessons();
    }

    @Override
    protected void onRequestResponse(List<Lesson> lessonList) {
        // Hands the response list to the adapter, and invalidateViews redraws the grid cells.
        getListAdapter().setDataSet(lessonList);
        mGridView.invalidateViews();

        // Frees paging so the next stop near the end can ask for more.
        mThreadIsRunning = false;
    }

    @Override
    protected void onRequestError(VolleyError ex) {
        DialogUtils.networkError(getHostActivity(),
            new Runnable() {
                @Override
                public void run() {
                    // A failed extra page is asked for again; the first page only when it failed.
                    if (mThreadIsRunning) {
                        loadExtraLessons(10, mOffset);
                    } else {
                        loadLessons();
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    getHostActivity().onBackPressed();
                }
            }
        );
    }

    private void loadLessons() {
        // With no connection, a dialog offers a retry that calls this method again and so repeats
        // the check. Back is guarded against a null host.
        if (!NetworkUtils.hasNetworkConnection(getHostActivity().getApplicationContext())) {
            DialogUtils.networkError(getHostActivity(),
                    new Runnable() {
                        @Override
                        public void run() {
                            loadLessons();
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
            // The first page is requested without count or offset.
            API.getRequestQueue().add(RequestBuilder.buildPreviousLessonsRequest(getRequestListener()));
        }
    }

    public void loadExtraLessons(int itemsCount, int offset) {
        // With no connection nothing is sent: offset and count go back and paging is free again,
        // so the next scroll stop asks for the same page.
        if (!NetworkUtils.hasNetworkConnection(getHostActivity().getApplicationContext())) {
            mOffset -= itemsCount;
            mItemCount -= itemsCount;
            mThreadIsRunning = false;
        } else {
            // The count and offset passed in are sent with this request.
            API.getRequestQueue().add(RequestBuilder.buildPreviousLessonsInfiniteRequest(getRequestListener(), itemsCount, offset));
        }
    }

    private LessonListAdapter getListAdapter() {
        if (When.isNull(adapter)) {
            // Created once, with the post URL from config, and reused on later calls.
            adapter = new LessonListAdapter(getHostActivity(), config.getPostUrl());
        }
        return adapter;

    }

}
