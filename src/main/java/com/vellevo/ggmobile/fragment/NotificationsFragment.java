/*
 * Shows and edits the user's notification preferences, which are push, mail and an optional daily
 * reminder time. Each resume loads them with a GET to the reception URL and copies the result into
 * three switches and a time label. After that first load, every switch change, time edit or
 * reception-view update POSTs the whole current screen state back to the same URL. The
 * hasFinishedInitialLoading flag and the late-attached text watcher keep the initial fill from
 * echoing back as posts. The switch handler keeps at least one of push or mail turned on.
 */
package com.vellevo.ggmobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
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
import com.vellevo.ggmobile.fragment.dialog.TimePickerDialogFragment;
import com.vellevo.ggmobile.module.Settings;
import com.vellevo.ggmobile.reception.OnReceptionViewUpdateListener;
import com.vellevo.ggmobile.reception.ReceptionDay;
import com.vellevo.ggmobile.utils.DialogUtils;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.ArrayList;
import java.util.TimeZone;

import roboguice.inject.InjectView;

public class NotificationsFragment extends GenericVolleyFragment<Settings>
        implements View.OnClickListener, OnReceptionViewUpdateListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Gates the POST at the end of onCheckedChanged. It stays false while the first response sets
     * the switches, so those programmatic changes send nothing. Once set to true it is never
     * reset.
     */
    private Boolean hasFinishedInitialLoading = false;

    @InjectView(R.id.reception_switch_time)
    private Switch switchTime;
    @InjectView(R.id.reception_switch_push)
    private Switch switchPush;
    @InjectView(R.id.reception_switch_mail)
    private Switch switchMail;

    @InjectView(R.id.reception_push_time)
    private TextView pushTimeView;
    @InjectView(R.id.bottom_reception_switch_time_separator)
    private View bottomTimeSwitchSeparator;

    /**
     * Not read or written anywhere in this class.
     */
    private ArrayList<String[]> choices;

    /**
     * Fragment-manager tag under which the time picker dialog is shown.
     */
    private final static String TAG_TIME = "fragment.dialog.TIME";
    @Inject
    private VellevoSettings settings;
    /**
     * Supplies the reception URL, which both the GET and the POST target.
     */
    @Inject
    private VellevoConfig config;

    // Update members
    private VolleyGsonRequest<ResponseJson> postReceptionRequest;
    /**
     * Built lazily by getPostRequestListener so every POST shares one listener instance.
     */
    private VolleyListener<ResponseJson> postRequestListener;

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup the toolbar.
        Utils.refreshToolbar((Toolbar) getActivity().findViewById(R.id.toolbar));
        BaseActivity activity = getHostActivity();
        if (activity != null) {
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setTitle(R.string.notification);
            }
        }

        // Setup listeners.
        switchPush.setOnCheckedChangeListener(this);
        switchMail.setOnCheckedChangeListener(this);
        switchTime.setOnCheckedChangeListener(this);
        pushTimeView.setOnClickListener(this);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onResume() {
        super.onResume();

        // The tracker screen is sent only when Utils.isMemorable() returns true.
        if (Utils.isMemorable())
            ATInternet.getInstance().getDefaultTracker().Screens().add("settings").setLevel2(92).setChapter1("workbook").sendView();

        // Reloads the settings on every resume, so the screen reflects the server after returning
        // from system settings or the background.
        startReceptionRequest();
    }

    public void onDestroy() {
        // Stop the volley request if still active.
        if (When.notNull(postReceptionRequest)) {
            postReceptionRequest.cancel();
            postReceptionRequest = null;
            postRequestListener = null;
        }
        super.onDestroy();
    }

    public void onClick(View v) {
        if (v.getId() == R.id.reception_push_time) {
            showTimePickerDialog(v);
        }
    }

    /**
     * Ignores both arguments and posts the full current state of the screen.
     */
    public void onReceptionViewUpdated(boolean enabled, ReceptionDay day) {
        startPostReceptionRequest(false);
    }

    protected void onRequestResponse(Settings result) {
        if (When.notNull(getFragmentProgressListener())) {
            getFragmentProgressListener().onFinishProgress();
        }
        if (When.notNull(result)) {
            final String rawTime = result.getReminderTime();
            if (!rawTime.isEmpty()) {
                // Keeps hours and minutes only. For example, "08:30:00" is longer than 5
                // characters and becomes "08:30", while "8:30" is shown unchanged.
                final String time = rawTime.length() > 5 ? rawTime.substring(0, 5) : rawTime;
                // When the fields are already filled, setChecked fires onCheckedChanged, which
                // posts if the flag is already true, for example on later resumes.
                switchTime.setChecked(true);
                pushTimeView.setVisibility(View.VISIBLE);
                pushTimeView.setText(time);
            } else {
                switchTime.setChecked(false);
                pushTimeView.setText("");
            }

            // The value is compared with a boxed 1, so any other value, including 0, leaves the
            // switch off.
            switchMail.setChecked(result.getReceiveMailNotification().equals(1));

            switchPush.setChecked(result.getReceivePushNotification().equals(1));

            // Show the time switch only when push notifications are on.
            if (result.getReceivePushNotification().equals(1)) {
                switchTime.setVisibility(View.VISIBLE);
                bottomTimeSwitchSeparator.setVisibility(View.VISIBLE);
            }
        }
        // onRequestResponse runs on every resume, so the old watcher is removed first. Otherwise
        // each reload would add another copy, and one time edit would send several POSTs. It is
        // attached only after setText so that filling the label does not post.
        pushTimeView.removeTextChangedListener(textWatcher);
        pushTimeView.addTextChangedListener(textWatcher);
        hasFinishedInitialLoading = true;
    }

    protected void onRequestError(VolleyError error) {
        if (When.notNull(getFragmentProgressListener())) {
            getFragmentProgressListener().onFinishProgress();
        }
        // The first runnable retries the GET. The second leaves the screen through the host's back
        // handling.
        DialogUtils.networkError(getHostActivity(), new Runnable() {
            public void run() {
                startReceptionRequest();
            }
        }, new Runnable() {
            public void run() {
                // Finish the fragment if failed to load data.
                if (When.notNull(getHostActivity())) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        // The watcher is attached even after a failed load, so time edits still post. The flag
        // stays unchanged.
        pushTimeView.removeTextChangedListener(textWatcher);
        pushTimeView.addTextChangedListener(textWatcher);
    }

    protected int getLayoutResource() {
        return R.layout.fragment_notifications;
    }

    private void startReceptionRequest() {
        // The GET goes through the listener supplied by the base class, unlike the POST, which
        // uses this class's shared listener.
        RequestBuilder<Settings> builder = new RequestBuilder<Settings>(Settings.class);
        builder.setUrl(config.getReceptionURL());
        builder.setVolleyListener(getRequestListener());
        API.getRequestQueue().add(builder.buildGET());
        // Progress starts after the request is queued. Each path that finishes the request calls
        // onFinishProgress to balance it.
        getFragmentProgressListener().onStartProgress();
    }

    private void startPostReceptionRequest(boolean isVacationMode) {
        RequestBuilder<ResponseJson> builder = new RequestBuilder<ResponseJson>(ResponseJson.class);
        builder.setUrl(config.getReceptionURL());
        builder.setVolleyListener(getPostRequestListener());
        // Each call replaces the stored request, so onDestroy can cancel only the most recent
        // POST.
        postReceptionRequest = builder.buildPOSTwithKey();
        // isVacationMode is passed through but never added as a parameter.
        attachParams(postReceptionRequest, isVacationMode);
        API.getRequestQueue().add(postReceptionRequest);
        getFragmentProgressListener().onStartProgress();
    }

    private VolleyListener<ResponseJson> getPostRequestListener() {
        // Creating the listener once means repeated posts reuse one object. onDestroy nulls it
        // together with the request.
        if (When.isNull(postRequestListener)) { // guaranty one single instance
            postRequestListener = new VolleyListener<ResponseJson>() {
                public void onErrorResponse(VolleyError error) {
                    if (When.notNull(getFragmentProgressListener())) {
                        getFragmentProgressListener().onFinishProgress();
                    }
                    DialogUtils.networkError(getHostActivity(), new Runnable() {
                        public void run() {
                            // Retrying re-reads the views, so it sends the state at retry time,
                            // not the state of the failed attempt.
                            startPostReceptionRequest(false);
                        }
                    }, new Runnable() {
                        public void run() {
                            // Finish the fragment if failed to process data.
                            if (When.notNull(getHostActivity())) {
                                getHostActivity().onBackPressed();
                            }
                        }
                    });
                }

                public void onResponse(ResponseJson response) {
                    getFragmentProgressListener().onFinishProgress();
                    // A toast appears only for status 1 and only while a host activity exists.
                    // Other statuses finish silently.
                    if (When.notNull(response) && response.getStatus() == 1 && getHostActivity() != null) {
                        getHostActivity().shortToast(response.getMessage());
                    }
                }
            };
        }
        return postRequestListener;
    }

    /**
     * Sends five string fields. The two flags become "1" or "0", and the time is the label text,
     * which is empty when no reminder was set.
     */
    private void attachParams(VolleyGsonRequest<ResponseJson> r, boolean isVacationMode) {
        final Settings post = getReceptionPost();

        r.addParam("reminder_time", post.getReminderTime());
        r.addParam("reminder_reset", post.getReminderReset());
        r.addParam("reminder_timezone", post.getReminderTimeZone());
        r.addParam("receive_mail_notification", String.valueOf(post.getReceiveMailNotification()));
        r.addParam("receive_push_notification", String.valueOf(post.getReceivePushNotification()));
    }

    private Settings getReceptionPost() {
        Settings settings = new Settings();
        settings.setReminderTime(pushTimeView.getText().toString());
        // The reset flag is the inverse of the time switch: "0" keeps the reminder and "1" clears
        // it. The time text is still sent either way.
        settings.setReminderReset(switchTime.isChecked() ? "0" : "1");
        settings.setReminderTimeZone(getUserTimeZone());
        settings.setReceivePushNotification(switchPush.isChecked() ? 1 : 0);
        settings.setReceiveMailNotification(switchMail.isChecked() ? 1 : 0);
        return settings;

    }

    private String getUserTimeZone() {
        // Sends the device's current zone ID, for example "UTC", so the server can interpret the
        // reminder time.
        return TimeZone.getDefault().getID();
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every text change, including the one the time picker makes when it writes
            // the chosen time. Each change triggers a full POST.
            startPostReceptionRequest(false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void showTimePickerDialog(View textView) {
        final TimePickerDialogFragment timePickerFragment = new TimePickerDialogFragment();
        // The picker writes its result straight into this label, and that edit reaches the server
        // through textWatcher.
        timePickerFragment.setTimeDisplayView((TextView) textView);
        timePickerFragment.show(getFragmentManager(), TAG_TIME);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.reception_switch_push:
                // The confirm dialog's callback uses this context for the package name of the
                // settings intent.
                final Context ctx = getActivity();
                if (isChecked) {
                    // Turning push on while system notifications are blocked does not keep push
                    // on. The user is offered the system settings, push is switched back off, and
                    // mail is forced on.
                    if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                        DialogUtils.confirm(ctx,  getResources().getString(R.string.notification), getResources().getString(R.string.please_enable_notifications), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent intent = new Intent();
                                // Android 8.0 and later can open the app's own notification page
                                // when given the package extra. Older versions fall back to the
                                // application details action.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
                                } else {
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                }
                                // A missing settings activity only prints a stack trace, so the
                                // dialog cannot crash the app.
                                try {
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // This nested setChecked(false) re-enters this method with isChecked
                        // false. That branch also hides the time rows and may post.
                        switchPush.setChecked(false);
                        setMailSwitchOn();
                    } else {
                        // The time label reappears only if the reminder switch was already on.
                        pushTimeView.setVisibility(switchTime.isChecked() ? View.VISIBLE : View.GONE);
                        switchTime.setVisibility(View.VISIBLE);
                        bottomTimeSwitchSeparator.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Turning push off forces mail on, so the user never ends up with both
                    // channels off.
                    setMailSwitchOn();
                    pushTimeView.setVisibility(View.GONE);
                    switchTime.setVisibility(View.GONE);
                    bottomTimeSwitchSeparator.setVisibility(View.GONE);
                }

                break;
            case R.id.reception_switch_mail:
                // This is the mirror rule: with push already off, turning mail off switches push
                // back on. That nested change then runs the push checks above.
                if (!isChecked && !switchPush.isChecked()) {
                    switchPush.setChecked(true);
                }
                break;
            case R.id.reception_switch_time:
                pushTimeView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
        }

        // Each nested setChecked call re-enters this method and reaches this point on its own. One
        // user tap can therefore send more than one POST.
        if (hasFinishedInitialLoading) {
            startPostReceptionRequest(false);
        }
    }
    /**
     * Changes mail only when it is off, which avoids a needless nested callback and POST.
     */
    private void setMailSwitchOn(){
        if(!switchMail.isChecked()){
            switchMail.setChecked(true);
        }
    }
}
