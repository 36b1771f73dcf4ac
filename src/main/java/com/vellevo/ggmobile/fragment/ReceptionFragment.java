/*
 * Edits the user's vacation dates and gives access to the reception-days settings. Each resume
 * fetches Settings with a GET, fills the from and to fields, and turns the switch on when either
 * field has text. Text watchers, attached only after that fill, post every later change to the
 * same URL along with the device time zone. Turning the switch off posts with vacation_reset set
 * to 1 and then clears both fields. postRequestListener is created once and shared by every post,
 * postReceptionRequest holds the most recent post, and hasFinishedInitialLoading gates posts from
 * onCheckedChanged.
 */
package com.vellevo.ggmobile.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.atinternet.tracker.ATInternet;
import com.google.android.material.textfield.TextInputEditText;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.MainActivity;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.json.ResponseJson;
import com.vellevo.ggmobile.fragment.dialog.DatePickerDialogFragment;
import com.vellevo.ggmobile.module.Settings;
import com.vellevo.ggmobile.reception.OnReceptionViewUpdateListener;
import com.vellevo.ggmobile.reception.ReceptionDay;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.TimeZone;

import roboguice.inject.InjectView;

/**
 * This fragment is the click listener for both date fields and the recurrence text; the switch
 * uses its own lambda.
 */
public class ReceptionFragment extends GenericVolleyFragment<Settings> implements View.OnClickListener, OnReceptionViewUpdateListener, CompoundButton.OnCheckedChangeListener {

    @Inject
    private VellevoConfig config;

    @Inject
    private VellevoSettings settings;

    @InjectView(R.id.reception_switch_days)
    private Switch switchDays;

    @InjectView(R.id.reception_day_to)
    private TextInputEditText vacationToView;

    @InjectView(R.id.reception_day_from)
    private TextInputEditText vacationFromView;

    @InjectView(R.id.reception_days_layout)
    private LinearLayout receptionDaysLayout;

    @InjectView(R.id.recurrence_text_view)
    private TextView recurrenceTextView;

    @InjectView(R.id.recurrence_free_test_text_view)
    private TextView recurrenceFreeTestTextView;

    /**
     * Created the first time getPostRequestListener is called and shared by every post after that.
     */
    private VolleyListener<ResponseJson> postRequestListener;

    /**
     * Only the most recent post is kept, and onDestroy cancels that one.
     */
    private VolleyGsonRequest<ResponseJson> postReceptionRequest;

    private static final String TAG_DATE = "fragment.dialog.DATE";

    /**
     * Stays false until the first successful load and is never reset, so onCheckedChanged posts
     * nothing before then.
     */
    private Boolean hasFinishedInitialLoading = false;


    //============================================================================================//
    //============================== FRAGMENT'S LIVE CYCLE =======================================//

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Utils.refreshToolbar((Toolbar)getActivity().findViewById(R.id.toolbar));

        if (getHostActivity() != null) {
            ActionBar actionBar = getHostActivity().getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getString(R.string.reception_days));
            }
        }

        recurrenceTextView.setText(getString((Utils.isMemorable()) ? R.string.recurrence : R.string.reception_days));

        vacationFromView.setOnClickListener(this);
        vacationToView.setOnClickListener(this);
        recurrenceTextView.setOnClickListener(this);

        // The reset post reads the fields when it is built, so it carries the dates still shown;
        // clearing them afterwards fires the watchers, if attached, which post again with reset 0.
        switchDays.setOnCheckedChangeListener((buttonView, isChecked) -> {
            receptionDaysLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);

            if (!isChecked) {
                startPostReceptionRequest(true);
                vacationToView.setText("");
                vacationFromView.setText("");
            }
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
            // Sends a tracker screen view only when Utils.isMemorable returns true.
            ATInternet.getInstance().getDefaultTracker().Screens().add("settings").setLevel2(92).setChapter1("workbook").sendView();
        }

        // Reloads on every resume, so the fields show the server values each time the screen
        // returns.
        startReceptionRequest();
    }

    @Override
    public void onDestroy() {
        // Only the latest post is cancelled; clearing the listener means a new one gets built if
        // getPostRequestListener is called again.
        if (When.notNull(postReceptionRequest)) {
            postReceptionRequest.cancel();
            postReceptionRequest = null;
            postRequestListener = null;
        }

        super.onDestroy();
    }


    //============================================================================================//
    //============================= GENERIC VOLLEY FRAGMENT ======================================//

    @Override
    protected void onRequestResponse(Settings setting) {
        if (When.notNull(getFragmentProgressListener())) {
            getFragmentProgressListener().onFinishProgress();
        }
        // Watchers left by an earlier load come off before the fields are filled, so the refill
        // posts nothing and they are not attached twice below.
        vacationFromView.removeTextChangedListener(textWatcher);
        vacationToView.removeTextChangedListener(textWatcher);

        // A null response leaves the fields with whatever text they already had.
        if (When.notNull(setting)) {
            vacationFromView.setText(setting.getVacationStart());
            vacationToView.setText(setting.getVacationEnd());
        }

        // True only when both fields are empty; for example, a start date with an empty end gives
        // false, so the switch turns on.
        boolean condEmpties = When.isEmpty(vacationFromView.getText().toString()) && When.isEmpty(vacationToView.getText().toString());

        // Changing the check state runs the switch lambda, so unchecking a switch that was on
        // posts a reset; no watchers are attached yet, so the clearing adds no further posts.
        switchDays.setChecked(!condEmpties);
        receptionDaysLayout.setVisibility((condEmpties) ? View.GONE : View.VISIBLE);
        // The watchers are attached only after the server values have been filled in, so that
        // loading does not trigger a post.
        vacationFromView.addTextChangedListener(textWatcher);
        vacationToView.addTextChangedListener(textWatcher);

        // When the server says delivery days can't be edited, the notice is shown and the
        // recurrence link is disabled.
        if (When.notNull(setting) && !setting.getEditableDeliveryDays()) {
            recurrenceFreeTestTextView.setVisibility(View.VISIBLE);
            recurrenceTextView.setEnabled(false);
        }
        // From now on onCheckedChanged may post.
        hasFinishedInitialLoading = true;
    }

    @Override
    protected void onRequestError(VolleyError error) {
        if (When.notNull(getFragmentProgressListener())) {
            getFragmentProgressListener().onFinishProgress();
        }

        // Retry repeats the GET; cancel leaves the screen if the host activity is still there.
        DialogUtils.networkError(getHostActivity(),
                () -> startReceptionRequest(), () -> {
                    if (When.notNull(getHostActivity())) {
                        getHostActivity().onBackPressed();
                    }
                });

        // Attached on error as well, so edits are still posted when the initial load failed; any
        // attached before come off first.
        vacationFromView.removeTextChangedListener(textWatcher);
        vacationToView.removeTextChangedListener(textWatcher);
        vacationFromView.addTextChangedListener(textWatcher);
        vacationToView.addTextChangedListener(textWatcher);
    }


    //============================================================================================//
    //============================ API RELATED METHODS/REQUESTS ==================================//

    private void startReceptionRequest() {
        // A raw RequestBuilder for Settings, whose result reaches onRequestResponse or
        // onRequestError through getRequestListener.
        RequestBuilder builder = new RequestBuilder(Settings.class);

        builder.setUrl(config.getReceptionURL());
        builder.setVolleyListener(getRequestListener());

        API.getRequestQueue().add(builder.buildGET());

        // Progress is stopped by whichever callback runs.
        getFragmentProgressListener().onStartProgress();
    }

    /**
     * Sends the vacation settings to the server.
     *
     * @param isResetVacationCall Whether the <b>vacation_reset</b> parameter is set
     */
    private void startPostReceptionRequest(boolean isResetVacationCall) {
        RequestBuilder builder = new RequestBuilder(ResponseJson.class);

        builder.setUrl(config.getReceptionURL());
        builder.setVolleyListener(getPostRequestListener());
        // Kept in a field so onDestroy can cancel it; parameters are added after building and
        // before queuing.
        postReceptionRequest = builder.buildPOSTwithKey();

        attachParams(postReceptionRequest, isResetVacationCall);
        API.getRequestQueue().add(postReceptionRequest);

        getFragmentProgressListener().onStartProgress();
    }

    private VolleyListener<ResponseJson> getPostRequestListener() {
        // Lazily created on the first call and reused afterwards.
        if (When.isNull(postRequestListener)) {
            postRequestListener = new VolleyListener<ResponseJson>() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (When.notNull(getFragmentProgressListener())) {
                        getFragmentProgressListener().onFinishProgress();
                    }

                    DialogUtils.networkError(getHostActivity(), new Runnable() {
                        @Override
                        public void run() {
                            // The retry sends a fresh post built from what the views hold now.
                            startPostReceptionRequest(false);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (When.notNull(getHostActivity())) {
                                getHostActivity().onBackPressed();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(ResponseJson response) {
                    // A status of 1 shows the server message as a toast while a host is attached;
                    // other statuses show nothing.
                    getFragmentProgressListener().onFinishProgress();

                    if (When.notNull(response)) {
                        if (response.getStatus() == 1 && getHostActivity() != null) {
                            getHostActivity().shortToast(response.getMessage());
                        }
                    }
                }
            };
        }

        return postRequestListener;
    }

    /*
     * Convenience method in order to add parameters to provided request.
     */
    private void attachParams(VolleyGsonRequest<ResponseJson> request, boolean isResetVacationCall) {
        // Dates are sent as the shown text, empty when cleared; a reset call gives vacation_reset
        // "1" and any other call gives "0".
        Settings setting = getReceptionPost();

        request.addParam("vacation_start", setting.getVacationStart());
        request.addParam("vacation_end", setting.getVacationEnd());
        request.addParam("vacation_reset", String.valueOf((isResetVacationCall) ? 1 : 0));
        request.addParam("reminder_timezone", setting.getReminderTimeZone());
    }

    private Settings getReceptionPost() {
        // Built fresh from the views, so each post carries what is shown at the moment it is
        // built.
        Settings setting = new Settings();

        setting.setVacationStart(vacationFromView.getText().toString());
        setting.setVacationEnd(vacationToView.getText().toString());
        setting.setReminderTimeZone(getUserTimeZone());

        return setting;
    }

    private String getUserTimeZone() {
        // The device's default zone id, for example Europe/Paris.
        return TimeZone.getDefault().getID();
    }


    //============================================================================================//
    //================================= INTERFACE CALLBACKS ======================================//

    @Override
    public void onClick(View v) {
        // The two date fields open a picker, and the recurrence text opens RecurrenceFragment.
        switch (v.getId()) {
            case R.id.reception_day_to:
            case R.id.reception_day_from:
                showDatePickerDialog(v);
                break;

            case R.id.recurrence_text_view:
                // The cast requires that the host is a MainActivity; shouldUseBackStack is set
                // before replaceSlideFragments is called.
                RecurrenceFragment fragment = new RecurrenceFragment();
                ((MainActivity) getActivity()).shouldUseBackStack = true;
                ((MainActivity) getActivity()).replaceSlideFragments(fragment);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceptionViewUpdated(boolean isChecked, ReceptionDay receptionDay) {
        // Posts only the vacation fields and the time zone; isChecked and receptionDay are not
        // part of the request.
        startPostReceptionRequest(false);
    }

    private void showDatePickerDialog(View view) {
        DatePickerDialogFragment newFragment = new DatePickerDialogFragment();

        // Which setter the picker receives depends on Utils.isMemorable.
        if (Utils.isMemorable()) {
            newFragment.setDateDisplayView((TextInputEditText) view);
        } else {
            newFragment.setSettingsDateDisplayView((TextView) view);
        }

        newFragment.show(getFragmentManager(), TAG_DATE);
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Shows the days layout only for the reception switch, and posts with reset 0 once the
        // initial load has finished.
        if (view.getId() == R.id.reception_switch_days) {
            receptionDaysLayout.setVisibility(View.VISIBLE);
        }
        if (hasFinishedInitialLoading) {
            startPostReceptionRequest(false);
        }
    }

    /**
     * Posts on every text change, with reset 0; that is why it is detached while server values are
     * filled in.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Non used method */}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            startPostReceptionRequest(false);
        }

        public void afterTextChanged(Editable s) { /* Non used method */}
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_reception;
    }
}
