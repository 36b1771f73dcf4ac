/*
 * Shows and edits the user's reception settings. A GET to the reception URL returns a Settings
 * object, and its values fill the vacation dates, the reminder time, the delivery days, the
 * notification switches and the optional spicy, special-days and lesson-length cards. After that,
 * each user change posts the whole form back: the text watchers, the reception day handler, the
 * switches and the spinner all call startPostReceptionRequest, which rebuilds a Settings snapshot
 * from the views through getReceptionPost. Call order matters: onViewCreated wires the listeners,
 * onActivityCreated builds the ReceptionViewHandler that both the fill and the snapshot use, and
 * onResume starts the load.
 */
package com.vellevo.ggmobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.atinternet.tracker.ATInternet;
import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoConfig;
import com.vellevo.ggmobile.VellevoSettings;
import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.activity.BaseActivity;
import com.vellevo.ggmobile.api.API;
import com.vellevo.ggmobile.api.RequestBuilder;
import com.vellevo.ggmobile.api.VolleyGsonRequest;
import com.vellevo.ggmobile.api.VolleyListener;
import com.vellevo.ggmobile.api.json.ResponseJson;
import com.vellevo.ggmobile.fragment.dialog.DatePickerDialogFragment;
import com.vellevo.ggmobile.fragment.dialog.TimePickerDialogFragment;
import com.vellevo.ggmobile.module.Settings;
import com.vellevo.ggmobile.reception.OnReceptionViewUpdateListener;
import com.vellevo.ggmobile.reception.ReceptionDay;
import com.vellevo.ggmobile.reception.ReceptionViewHandler;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import roboguice.inject.InjectView;

public class SettingsFragment extends GenericVolleyFragment<Settings>
        implements View.OnClickListener, OnReceptionViewUpdateListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Fragment-manager tags for the time and date picker dialogs shown below.
     */
    private static final String TAG_TIME = "fragment.dialog.TIME";
    private static final String TAG_DATE = "fragment.dialog.DATE";

    @InjectView(R.id.settings_reception_days)
    private ViewGroup receptionDays;

    @InjectView(R.id.settings_lesson_length_desc)
    private TextView lessonLengthDesc;
    @InjectView(R.id.settings_lesson_length_card_view)
    private CardView lessonLengthCardView;
    @InjectView(R.id.settings_length_spinner)
    private Spinner lengthSpinner;
    /**
     * Each entry holds the value posted as customlengthpercent at index 0 and its spinner label at
     * index 1. It stays null until a response carries choices, and while it is null
     * getReceptionPost leaves the length out.
     */
    private ArrayList<String[]> choices;

    @InjectView(R.id.settings_reception_switch_push)
    private Switch switchPush;

    @InjectView(R.id.settings_reception_switch_mail)
    private Switch switchMail;

    @InjectView(R.id.settings_spicy_card_view)
    private CardView spicyCardView;
    @InjectView(R.id.settings_spicy_switch)
    private Switch spicySwitch;

    @InjectView(R.id.settings_funky_card_view)
    private CardView funkyCardView;
    @InjectView(R.id.settings_funky_switch)
    private Switch funkySwitch;

    @InjectView(R.id.settings_reception_vacation_reset)
    private TextView vacationReset;

    @InjectView(R.id.settings_reception_day_from)
    private TextView vacationFromView;
    @InjectView(R.id.settings_reception_day_to)
    private TextView vacationToView;

    /**
     * Created in onActivityCreated. The response fill and getReceptionPost both dereference it, so
     * it must exist before either one runs.
     */
    private ReceptionViewHandler receptionViewHandler;

    @InjectView(R.id.settings_reception_push_desc)
    private TextView pushTimeDesc;

    @InjectView(R.id.settings_reception_push_time)
    private TextView pushTimeView;


    @Inject
    private VellevoSettings settings;

    @Inject
    private VellevoConfig config;

    /**
     * Stays false until the first load response has filled the views, so the setChecked calls of
     * that fill do not post from onCheckedChanged. Nothing sets it back to false, so fills on
     * later resumes that change a switch do post.
     */
    private Boolean hasFinishedInitialLoading = false;

    /**
     * Posts the whole form on every text change of the two vacation views and the reminder view,
     * whether the text comes from a picker dialog or from a setText in this class.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Passes false, so only the reset button's own call sends vacation_reset as 1.
            startPostReceptionRequest(false);
        }

        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Created lazily by getPostRequestListener and reused by every later post.
     */
    private VolleyListener<ResponseJson> postRequestListener;
    /**
     * Holds only the most recently built post, which is the one onDestroy cancels.
     */
    private VolleyGsonRequest<ResponseJson> postReceptionRequest;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar belongs to the host activity's layout, not to this fragment's view.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Utils.refreshToolbar(toolbar);

        BaseActivity baseActivity = getHostActivity();
        if (baseActivity != null) {
            ActionBar actionBar = baseActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.reception_title);
            }
        }

        // Puts the app name into the lesson length description's format string.
        lessonLengthDesc.setText(getResources().getString(R.string.lesson_length_desc, getResources().getString(R.string.app_name)));

        // The spicy and special-days switches get this listener only in onRequestResponse, once
        // the server has offered those options.
        switchPush.setOnCheckedChangeListener(this);
        switchMail.setOnCheckedChangeListener(this);

        // Vacation
        vacationFromView.setOnClickListener(this);
        vacationToView.setOnClickListener(this);

        // Time Picker
        pushTimeView.setOnClickListener(this);
        vacationReset.setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onViewCreated because it needs the activity. It takes over the
        // day views inside receptionDays and reports changes back through onReceptionViewUpdated.
        receptionViewHandler = new ReceptionViewHandler(receptionDays, getActivity());
        receptionViewHandler.setReceptionViewUpdateListener(this);
    }




    @Override
    public void onResume() {
        super.onResume();

        // Sends the screen view to the tracker only when Utils.isMemorable() is true.
        if (Utils.isMemorable()) {
            ATInternet.getInstance().getDefaultTracker().Screens().add("settings")
                    .setLevel2(92).setChapter1("workbook")
                    .sendView();
        }

        // Reloads on every resume, including a return from the system notification settings opened
        // in onCheckedChanged.
        startReceptionRequest();
    }

    @Override
    public void onDestroy() {
        // Cancels the last queued post and drops the listener, so a post built later would get a
        // fresh listener.
        if (When.notNull(postReceptionRequest)) {
            postReceptionRequest.cancel();
            postReceptionRequest = null;
            postRequestListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_reception_day_from:
                showDatePickerDialog(v);
                break;

            case R.id.settings_reception_day_to:
                showDatePickerDialog(v);
                break;

            case R.id.settings_reception_vacation_reset:
                // The reset post goes out while the views still hold the old dates. Clearing the
                // two views afterwards runs through the text watcher, so each clear sends one more
                // post with vacation_reset 0.
                startPostReceptionRequest(true);
                vacationToView.setText("");
                vacationFromView.setText("");
                break;

            case R.id.settings_reception_push_time:
                showTimePickerDialog(v);
                break;


        }
    }


    @Override
    public void onReceptionViewUpdated(boolean isChecked, ReceptionDay receptionDay) {
        // Toggling any single day posts the full form, all seven day flags included.
        startPostReceptionRequest(false);
    }

    @Override
    protected void onRequestResponse(Settings response) {
        if(When.notNull(getFragmentProgressListener())) {
            getFragmentProgressListener().onFinishProgress();
        }
        // Watchers left by an earlier load come off before the views are refilled, so the refill
        // posts nothing and they are not attached twice below.
        vacationFromView.removeTextChangedListener(textWatcher);
        vacationToView.removeTextChangedListener(textWatcher);
        pushTimeView.removeTextChangedListener(textWatcher);

        if (When.notNull(response)) {
            vacationFromView.setText(response.getVacationStart());
            vacationToView.setText(response.getVacationEnd());
            receptionViewHandler.setEditable(response.getEditableDeliveryDays());
            receptionViewHandler.updateViews(response.getReceptionDays());

            // An empty reminder time clears the view. On a later load, that clear runs through no
            // watcher because the watchers are detached at this point.
            if (!response.getReminderTime().isEmpty()) {

                // For example, "08:30:00" is longer than 5 characters and becomes "08:30", while
                // "8:30" is kept as it is.
                String datetime = response.getReminderTime();

                // Keep only the "HH:mm" part
                String time = datetime.length() > 5 ? datetime.substring(0, 5) : datetime;

                pushTimeView.setText(time);
            } else {
                pushTimeView.setText("");
            }

            // Only the value 1 turns a switch on. Any other value leaves it off, and if setChecked
            // changes its state, onCheckedChanged runs.
            switchMail.setChecked(response.getReceiveMailNotification().equals(1));

            switchPush.setChecked(response.getReceivePushNotification().equals(1));

            // This block only ever shows the time views. When push is off, they are hidden either
            // by onCheckedChanged, if setChecked above changed the switch, or by whatever
            // visibility they already had.
            if (response.getReceivePushNotification().equals(1)) {
                pushTimeView.setVisibility(View.VISIBLE);
                pushTimeDesc.setVisibility(View.VISIBLE);
            }

            // A null value keeps the card hidden. getReceptionPost tests the card's visibility, so
            // mode_not_spicy is then left out of every post. The listener is attached before
            // setChecked, so that first check already reaches onCheckedChanged.
            if (response.getModeNotSpicy() != null) {
                spicyCardView.setVisibility(View.VISIBLE);
                spicySwitch.setOnCheckedChangeListener(this);
                spicySwitch.setChecked(response.getModeNotSpicy().equals(1));
            }

            if (response.getReceiveSpecialDays() != null) {
                funkyCardView.setVisibility(View.VISIBLE);
                funkySwitch.setOnCheckedChangeListener(this);
                funkySwitch.setChecked(response.getReceiveSpecialDays().equals(1));
            }

            // For example, with choices [["100","Normal"],["150","Long"]] and a current percent of
            // "150", the adapter gets ["Normal","Long"] and the spinner starts at position 1. If
            // no value matches, it starts at 0.
            choices = response.getCustomLengthPercentChoices();

            if (choices != null) {
                lessonLengthCardView.setVisibility(View.VISIBLE);
                List<String> valuesForAdapter = new ArrayList<>();
                int currentPosition = 0;
                for (String[] choice : choices) {
                    valuesForAdapter.add(choice[1]);
                    if (choice[0].equals(response.getCustomLengthPercent())) {
                        // indexOf compares arrays by reference, so it returns the index of this
                        // very element.
                        currentPosition = choices.indexOf(choice);
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, valuesForAdapter);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                lengthSpinner.setAdapter(adapter);
                lengthSpinner.setSelection(currentPosition);
                // Each user selection posts the form with the value at choices[position][0].
                lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        startPostReceptionRequest(false);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

        }
        // The watchers are attached again even when the response is null, so later edits still
        // post.
        vacationFromView.addTextChangedListener(textWatcher);
        vacationToView.addTextChangedListener(textWatcher);
        pushTimeView.addTextChangedListener(textWatcher);

        hasFinishedInitialLoading = true;
    }

    @Override
    protected void onRequestError(VolleyError error) {
        if (When.notNull(getFragmentProgressListener())) {
            getFragmentProgressListener().onFinishProgress();
        }

        // Retry repeats the GET. The other choice leaves the screen through the activity's back
        // handling, if there still is an activity.
        DialogUtils.networkError(getHostActivity(), new Runnable() {
            @Override
            public void run() {
                startReceptionRequest();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (When.notNull(getHostActivity())) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        // Removing and then adding leaves exactly one copy of each watcher, both when a successful
        // load attached them earlier and when none was ever attached.
        vacationFromView.removeTextChangedListener(textWatcher);
        vacationToView.removeTextChangedListener(textWatcher);
        pushTimeView.removeTextChangedListener(textWatcher);
        vacationFromView.addTextChangedListener(textWatcher);
        vacationToView.addTextChangedListener(textWatcher);
        pushTimeView.addTextChangedListener(textWatcher);
    }



    /**
     * Loads the current settings with a GET. The listener comes from the base class, and the
     * progress indicator starts right after the request is queued.
     */
    private void startReceptionRequest() {
        RequestBuilder<Settings> requestBuilder = new RequestBuilder<Settings>(Settings.class);

        requestBuilder.setUrl(config.getReceptionURL());
        requestBuilder.setVolleyListener(getRequestListener());
        API.getRequestQueue().add(requestBuilder.buildGET());
        getFragmentProgressListener().onStartProgress();
    }

    /**
     * Builds a new POST for each call and overwrites postReceptionRequest, so quick changes queue
     * several posts, each carrying a full snapshot of the views taken at call time.
     */
    private void startPostReceptionRequest(boolean isResetVacationCall) {
        RequestBuilder<ResponseJson> requestBuilder = new RequestBuilder<ResponseJson>(ResponseJson.class);
        requestBuilder.setUrl(config.getReceptionURL());
        requestBuilder.setVolleyListener(getPostRequestListener());
        this.postReceptionRequest = requestBuilder.buildPOSTwithKey();

        // The parameters come from the views at this moment, not from the last loaded response.
        this.attachParams(this.postReceptionRequest, isResetVacationCall);

        API.getRequestQueue().add(this.postReceptionRequest);

        getFragmentProgressListener().onStartProgress();
    }

    /**
     * Lazily creates one listener for all posts. After a failure it offers a retry, which rebuilds
     * the form from the current views with vacation_reset 0.
     */
    private VolleyListener<ResponseJson> getPostRequestListener() {
        if (When.isNull(this.postRequestListener)) {
            this.postRequestListener = new VolleyListener<ResponseJson>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (When.notNull(getFragmentProgressListener())) {
                        getFragmentProgressListener().onFinishProgress();
                    }

                    DialogUtils.networkError(getHostActivity(), new Runnable() {
                        @Override
                        public void run() {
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
                    getFragmentProgressListener().onFinishProgress();
                    if (When.notNull(response)) {
                        // A status of 1 shows the server's message as a short toast. Any other
                        // status, or a null response, only ends the progress indicator.
                        if (response.getStatus() == 1) {
                            if (getHostActivity() != null) {
                                getHostActivity().shortToast(response.getMessage());
                            }
                        }
                    }
                }
            };
        }

        return this.postRequestListener;
    }

    /**
     * Sends every field as a string parameter. The days and the notification flags go through
     * String.valueOf, and the three optional values are added only when the snapshot holds them,
     * which follows the visibility rules in getReceptionPost.
     */
    private void attachParams(VolleyGsonRequest<ResponseJson> postRequest, boolean isResetVacationCall) {
        final Settings receptionPost = this.getReceptionPost();

        postRequest.addParam("vacation_start", receptionPost.getVacationStart());
        postRequest.addParam("vacation_end", receptionPost.getVacationEnd());
        postRequest.addParam("vacation_reset", String.valueOf(isResetVacationCall ? 1 : 0));
        postRequest.addParam("reminder_time", receptionPost.getReminderTime());
        postRequest.addParam("reminder_reset", receptionPost.getReminderReset());
        postRequest.addParam("reminder_timezone", receptionPost.getReminderTimeZone());
        postRequest.addParam("deliveronmonday", String.valueOf(receptionPost.getReceptionDays().getMonday()));
        postRequest.addParam("deliverontuesday", String.valueOf(receptionPost.getReceptionDays().getTuesday()));
        postRequest.addParam("deliveronwednesday", String.valueOf(receptionPost.getReceptionDays().getWednesday()));
        postRequest.addParam("deliveronthursday", String.valueOf(receptionPost.getReceptionDays().getThursday()));
        postRequest.addParam("deliveronfriday", String.valueOf(receptionPost.getReceptionDays().getFriday()));
        postRequest.addParam("deliveronsaturday", String.valueOf(receptionPost.getReceptionDays().getSaturday()));
        postRequest.addParam("deliveronsunday", String.valueOf(receptionPost.getReceptionDays().getSunday()));
        postRequest.addParam("receive_mail_notification", String.valueOf(receptionPost.getReceiveMailNotification()));
        postRequest.addParam("receive_push_notification", String.valueOf(receptionPost.getReceivePushNotification()));
        if (receptionPost.getReceiveSpecialDays() != null) {
            postRequest.addParam("receive_specialdays", String.valueOf(receptionPost.getReceiveSpecialDays()));
        }

        if (receptionPost.getModeNotSpicy() != null) {
            postRequest.addParam("mode_not_spicy", String.valueOf(receptionPost.getModeNotSpicy()));
        }
        if (receptionPost.getCustomLengthPercent() != null) {
            postRequest.addParam("customlengthpercent", receptionPost.getCustomLengthPercent());
        }
    }

    /**
     * Reads the form state from the views into a new Settings object and never touches the loaded
     * response.
     */
    private Settings getReceptionPost() {
        Settings postReception = new Settings();
        postReception.setVacationStart(vacationFromView.getText().toString());
        postReception.setVacationEnd(vacationToView.getText().toString());

        postReception.setReminderTime(pushTimeView.getText().toString());
        // Hidden time views mean push is off, so the reset flag is "1". For example, after push is
        // switched off the post carries reminder_time "" and reminder_reset "1".
        postReception.setReminderReset(pushTimeView.getVisibility() == View.VISIBLE ? "0" : "1");
        postReception.setReminderTimeZone(getUserTimeZone());

        postReception.setReceptionDays(this.receptionViewHandler.getReceptionDays());

        // A card that stays hidden because the server did not offer it leaves the field unset, and
        // attachParams then skips it.
        if (funkyCardView.getVisibility() == View.VISIBLE) {
            postReception.setReceiveSpecialDays(funkySwitch.isChecked() ? 1 : 0);
        }

        if (spicyCardView.getVisibility() == View.VISIBLE) {
            postReception.setModeNotSpicy(spicySwitch.isChecked() ? 1 : 0);
        }

        // The position check keeps the choices lookup off a negative index when the spinner has no
        // selection.
        if (choices != null && lengthSpinner.getSelectedItemPosition() >= 0) {
            postReception.setCustomLengthPercent(choices.get(lengthSpinner.getSelectedItemPosition())[0]);
        }

        postReception.setReceivePushNotification(switchPush.isChecked() ? 1 : 0);
        postReception.setReceiveMailNotification(switchMail.isChecked() ? 1 : 0);
        return postReception;
    }

    private String getUserTimeZone() {
        // Sends the device's zone ID, such as "Europe/Paris", along with the reminder time.
        return TimeZone.getDefault().getID();
    }



    /**
     * Permet d'afficher le date picker dialog lorsque l'on clique sur une "date"
     *
     * @param view la vue cliquée
     */
    private void showDatePickerDialog(View view) {
        DatePickerDialogFragment newFragment = new DatePickerDialogFragment();

        // The dialog writes the chosen date into the clicked view, and that change reaches the
        // text watcher, which posts.
        newFragment.setSettingsDateDisplayView((TextView) view);

        newFragment.show(getFragmentManager(), TAG_DATE);
    }

    /**
     * Permet d'afficher le time picker dialog lorsque l'on clique sur l' "heure"
     *
     * @param view la vue cliquée
     */
    private void showTimePickerDialog(View view) {
        TimePickerDialogFragment newFragment = new TimePickerDialogFragment();
        // The chosen time is written into pushTimeView, and that change posts through the text
        // watcher.
        newFragment.setTimeDisplayView((TextView) view);
        newFragment.show(getFragmentManager(), TAG_TIME);
    }


    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (button.getId()) {
            case R.id.settings_reception_switch_push: {
                final Context ctx = getActivity();


                // Turning push off forces mail on, so the two switches are never both off through
                // this handler. Clearing the time text posts through the watcher, once the
                // watchers are attached.
                if (!checked) {
                    this.setMailSwitchOn();
                    pushTimeView.setVisibility(View.GONE);
                    pushTimeDesc.setVisibility(View.GONE);
                    pushTimeView.setText("");

                } else {
                    // When the system has notifications blocked for the app, a dialog offers the
                    // app's notification settings page, or on versions before O the app details
                    // page, and the switch is turned back off straight away.
                    if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                        DialogUtils.confirm(ctx, getResources().getString(R.string.notification), getResources().getString(R.string.please_enable_notifications), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent intent = new Intent();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
                                } else {
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                }
                                try {
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                        });

                        // This setChecked(false) runs this method again with checked false, which
                        // turns mail on and hides the time views. The setMailSwitchOn call after
                        // it then finds mail already on.
                        switchPush.setChecked(false);
                        this.setMailSwitchOn();
                    } else {
                        pushTimeView.setVisibility(View.VISIBLE);
                        pushTimeDesc.setVisibility(View.VISIBLE);
                    }
                }
            }
            break;

            case R.id.settings_reception_switch_mail:
                // Turning mail off while push is off turns push back on. That run goes through the
                // push branch and can end in the notification dialog, which turns push off again.
                if (!checked && !switchPush.isChecked()) {
                    switchPush.setChecked(true);
                }
                break;
        }

        // Runs after every switch change, nested ones included, so one user tap that cascades
        // through setChecked can send several posts.
        if (hasFinishedInitialLoading) {
            startPostReceptionRequest(false);
        }
    }

    /**
     * Calls setChecked only when the switch is off, so this method never turns the mail switch
     * off.
     */
    private void setMailSwitchOn() {
        if (!switchMail.isChecked()) {
            switchMail.setChecked(true);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_settings;
    }
}
