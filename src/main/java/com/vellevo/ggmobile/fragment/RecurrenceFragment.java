/*
 * Lets the user choose delivery days. Each resume fetches the reception settings with a GET and
 * rebuilds a seven-entry Monday-to-Sunday list from 0/1 flags, which the adapter shows. Tapping a
 * row flips that day and at once POSTs the flags for all seven days plus the device time zone.
 * Every request starts the progress listener, and its response or error finishes it. A failure
 * opens a network dialog offering to retry the same request or go back. The maximum-days label is
 * read from shared preferences. onDestroy cancels the latest POST.
 */
package com.vellevo.ggmobile.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.atinternet.tracker.ATInternet;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.adapter.ReceptionDaysAdapter;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.json.ReceptionDaysJson;
import com.vellevo.ggmobile.api.json.ResponseJson;
import com.vellevo.ggmobile.menu.Days;
import com.vellevo.ggmobile.module.Settings;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.ArrayList;
import java.util.TimeZone;

import roboguice.inject.InjectView;

/**
 * Lets the user choose the days of the week on which they receive deliveries
 */
public class RecurrenceFragment extends GenericVolleyFragment<Settings> {

    @InjectView(R.id.reception_days_list_view)
    private ListView daysListView;
    @InjectView(R.id.recurrence_maximum_allowed_days_text_view)
    private TextView maximumDaysAllowedTextView;
    @Inject
    private VellevoConfig config;
    private ReceptionDaysAdapter receptionDaysAdapter;
    private Boolean hasFinishedInitialLoading = false;
    /**
     * Created lazily and reused by every POST; cleared in onDestroy together with the request.
     */
    private VolleyListener<ResponseJson> postRequestListener;
    /**
     * The same list instance is handed to the adapter, so it must be changed in place and followed
     * by notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<Days> days = new ArrayList<>();
    @Inject
    private VellevoSettings settings;
    /**
     * Holds only the most recent POST, since each tap overwrites it, so onDestroy can cancel just
     * that one.
     */
    private VolleyGsonRequest<ResponseJson> postReceptionRequest;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_recurrence;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup toolbar
        Utils.refreshToolbar((Toolbar) getActivity().findViewById(R.id.toolbar));
        BaseActivity baseActivity = getHostActivity();
        if (baseActivity != null) {
            ActionBar actionBar = baseActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The title depends on Utils.isMemorable(), the same check that enables tracking
                // in onResume.
                actionBar.setTitle(getString(Utils.isMemorable() ?
                        R.string.recurrence : R.string.reception_days));
            }
        }
        setMaximumDaysAllowedTextView();
        receptionDaysAdapter = new ReceptionDaysAdapter(getActivity(), days);
        daysListView.setAdapter(receptionDaysAdapter);
        daysListView.setOnItemClickListener( (adapterView, itemView, position, l) -> {
            // Flips the tapped day, for example Tuesday from active to inactive, redraws it, then
            // sends the whole list; each tap sends its own POST, so quick taps queue several.
            days.get(position).setActive(!days.get(position).isActive());
            receptionDaysAdapter.notifyDataSetChanged();
            startPostReceptionRequest(true);
        });
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utils.isMemorable()) {
            // Screen tracking is sent only when Utils.isMemorable() is true.
            ATInternet.getInstance().getDefaultTracker().Screens().add("settings").setLevel2(92).setChapter1("workbook").sendView();
        }
        // Runs on every resume, so server data replaces any local state the list held.
        startReceptionRequest();
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending POST and dropping its listener keeps callbacks from reaching a
        // destroyed fragment.
        if (When.notNull(postReceptionRequest)) {
            postReceptionRequest.cancel();
            postReceptionRequest = null;
            postRequestListener = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRequestResponse(Settings response) {
        if (When.notNull(getFragmentProgressListener())) {
            getFragmentProgressListener().onFinishProgress();
        }
        // Reads the days from the response without a null check, so a body without reception days
        // is not handled here.
        addDaysToArrayList(response.getReceptionDays());
        hasFinishedInitialLoading = true;
    }

    @Override
    protected void onRequestError(VolleyError error) {
        if (When.notNull(getFragmentProgressListener())) {
            getFragmentProgressListener().onFinishProgress();
        }

        // Retry repeats the GET; the other choice navigates back if the host still exists.
        DialogUtils.networkError(getHostActivity(),
                () -> startReceptionRequest(),
                () -> {
                    if (When.notNull(getHostActivity())) {
                        getHostActivity().onBackPressed();
                    }
                });
    }

    private void setMaximumDaysAllowedTextView() {
        SharedPreferences prefs = getActivity().getSharedPreferences("vellevo_pref", Context.MODE_PRIVATE);
        // Falls back to 5 when the preference has never been written; the value is only shown in
        // the label.
        int maximumDaysAllowed = prefs.getInt("max_allowed_delivery_days", 5);
        maximumDaysAllowedTextView.setText(getString(R.string.reception_maximum_days, maximumDaysAllowed));
    }

    private void addDaysToArrayList(ReceptionDaysJson receptionDays) {
        // The list is reloaded on every resume, so drop the previous entries
        days.clear();
        // A day counts as active only when its flag is exactly 1; the keys set here become the
        // POST parameter names.
        days.add(new Days(getString(R.string.monday), "deliveronmonday", receptionDays.getMonday() == 1));
        days.add(new Days(getString(R.string.tuesday), "deliverontuesday", receptionDays.getTuesday() == 1));
        days.add(new Days(getString(R.string.wednesday), "deliveronwednesday", receptionDays.getWednesday() == 1));
        days.add(new Days(getString(R.string.thursday), "deliveronthursday", receptionDays.getThursday() == 1));
        days.add(new Days(getString(R.string.friday), "deliveronfriday", receptionDays.getFriday() == 1));
        days.add(new Days(getString(R.string.saturday), "deliveronsaturday", receptionDays.getSaturday() == 1));
        days.add(new Days(getString(R.string.sunday), "deliveronsunday", receptionDays.getSunday() == 1));
        receptionDaysAdapter.notifyDataSetChanged();
    }

    private void startReceptionRequest() {
        RequestBuilder<Settings> receptionRequestBuilder = new RequestBuilder<>(Settings.class);
        receptionRequestBuilder.setUrl(config.getReceptionURL());
        receptionRequestBuilder.setVolleyListener(getRequestListener());
        API.getRequestQueue().add(receptionRequestBuilder.buildGET());
        // Progress starts only after the request is queued.
        getFragmentProgressListener().onStartProgress();
    }

    private void startPostReceptionRequest(boolean userInteraction) {
        RequestBuilder<ResponseJson> receptionRequestBuilder = new RequestBuilder<>(ResponseJson.class);
        receptionRequestBuilder.setUrl(config.getReceptionURL());
        receptionRequestBuilder.setVolleyListener(getPostRequestListener());
        postReceptionRequest = receptionRequestBuilder.buildPOSTwithKey();
        // Parameters go on before the request is queued, so they are in place when it is sent.
        attachParams(postReceptionRequest, userInteraction);
        API.getRequestQueue().add(postReceptionRequest);
        getFragmentProgressListener().onStartProgress();
    }

    private VolleyListener<ResponseJson> getPostRequestListener() {
        if (When.isNull(postRequestListener)) {
            postRequestListener = new VolleyListener<ResponseJson>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (When.notNull(getFragmentProgressListener())) {
                        getFragmentProgressListener().onFinishProgress();
                    }
                    // Retry posts again, using whatever the days list holds at that moment.
                    DialogUtils.networkError(getHostActivity(),
                            () -> startPostReceptionRequest(true),
                            () -> {
                                if (When.notNull(getHostActivity())) {
                                    getHostActivity().onBackPressed();
                                }
                            });
                }

                @Override
                public void onResponse(ResponseJson response) {
                    getFragmentProgressListener().onFinishProgress();
                    // A toast with the server message appears only for status 1; other statuses
                    // close the progress without feedback.
                    if (When.notNull(response) && response.getStatus() == 1) {
                        if (getHostActivity() != null) {
                            getHostActivity().shortToast(response.getMessage());
                        }
                    }
                }
            };
        }
        return postRequestListener;
    }

    /**
     * With only Monday and Friday active this sends reminder_timezone plus deliveronmonday=1,
     * deliverontuesday=0, deliveronwednesday=0, deliveronthursday=0, deliveronfriday=1,
     * deliveronsaturday=0 and deliveronsunday=0.
     */
    private void attachParams(VolleyGsonRequest<ResponseJson> request, boolean userInteraction) {
        Settings value = getReceptionPost();
        request.addParam("reminder_timezone", value.getReminderTimeZone());
        for (int index = 0; index < days.size(); index++) {
            request.addParam(days.get(index).getKey(), days.get(index).isActive() ? "1" : "0");
        }
    }

    private Settings getReceptionPost() {
        // This local object only carries the time zone and hides the injected settings field
        // inside this method.
        Settings settings = new Settings();
        settings.setReminderTimeZone(getUserTimeZone());
        return settings;
    }

    private String getUserTimeZone() {
        // Returns the device's current zone ID, for example "Europe/Paris", read at each POST.
        return TimeZone.getDefault().getID();
    }
}
