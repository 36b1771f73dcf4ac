package com.vellevo.ggmobile.reception;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.json.ReceptionDaysJson;
import com.vellevo.ggmobile.utils.When;

/**
 * Class used to ease interaction with reception view.
 */
public class ReceptionViewHandler implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Count of reception weekdays.
     */
    private static final int DAYS_COUNT = 7;

    /**
     * Store if a day has been selected.
     */
    private final boolean selected[] = new boolean[DAYS_COUNT];

    /**
     * UI element that contains every day of subscription.
     */
    private final ViewGroup receptionView;

    /**
     * Count of checked days for the subscription.
     */
    private int countChecked = 0;

    /**
     * Store the limit of days where it is allowed to select one for the current subscription.
     */
    private static int max_day_allowed;

    private OnReceptionViewUpdateListener receptionViewUpdateListener;

    /**
     * Constructor for reception view handler.
     * @param receptionView A ViewGroup that contains reception view.
     * @param activity Activity used to read the maximum number of allowed days.
     */
    public ReceptionViewHandler(final ViewGroup receptionView, final Activity activity) {
        this.receptionView = receptionView;
        // The field is assigned before this check, so a null view throws here before init() walks
        // its children.
        if (When.isNull(receptionView))
            throw new NullPointerException("The #receptionView can not be null.");
        SharedPreferences sharedPreferences = activity.getSharedPreferences(
                "vellevo_pref", Context.MODE_PRIVATE);
        // Static, so the limit read by the latest constructed handler applies to every instance.
        // Defaults to 5 when the preference is absent.
        max_day_allowed = sharedPreferences.getInt(
                "max_allowed_delivery_days", 5);
        // Must run after max_day_allowed is read, and it seeds countChecked from the checkboxes'
        // current state.
        init();
    }

    /**
     * Disable elementViews and set it as unchecked.
     */
    public void disableView() {
        // Every child is cast to CheckBox, so the group must hold only checkboxes. selected is not
        // reset here.
        countChecked = 0;
        for (int i = 0; i < receptionView.getChildCount(); i++) {
            final CheckBox cb = (CheckBox) receptionView.getChildAt(i);
            cb.setClickable(false);
            cb.setActivated(false);
            cb.setChecked(false);
        }
    }

    /**
     * Disable elementViews to avoid update the user selection days.
     */
    public void disableClicks() {
        for (int i = 0; i < receptionView.getChildCount(); i++) {
            final CheckBox view = (CheckBox) receptionView.getChildAt(i);
            view.setActivated(false);
            view.setClickable(false);
        }
    }

    @Override
    public void onClick(final View v) {
        // check the maximum days
        final CheckBox view = (CheckBox) v;
        // The tag is the child's position, set in init(); a click on a view not seen by init()
        // fails on the unboxing.
        final int day = (Integer) view.getTag();
        final boolean isChecked = view.isChecked();
        if (isChecked) {
            // The check runs after the click has already toggled the box, so a refused selection
            // is undone by unchecking it. With a limit of 5 and 5 days checked, a sixth click
            // shows the toast and reverts.
            if (countChecked < max_day_allowed) {
                selected[day] = true;
                countChecked++;
                if(When.notNull(receptionViewUpdateListener))
                    receptionViewUpdateListener.onReceptionViewUpdated(isChecked,
                            ReceptionDay.getByIndex(day));
            } else {
                Toast.makeText(v.getContext(),
                        v.getContext().getString(R.string.reception_maximum_days, max_day_allowed), Toast.LENGTH_SHORT)
                        .show();
                // No listener call is made here, so listeners only hear about accepted changes.
                view.setChecked(false);
            }
        } else {
            selected[day] = false;
            // Unchecking always decrements, relying on countChecked matching the checked boxes.
            countChecked--;
            if(When.notNull(receptionViewUpdateListener))
                receptionViewUpdateListener.onReceptionViewUpdated(isChecked,
                        ReceptionDay.getByIndex(day));
        }
    }

    /**
     * Initialize view.
     */
    private void init() {
        // Retrieve weekdays to be validated or set and create listener for
        // weekdays
        for (int i = 0; i < receptionView.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) receptionView.getChildAt(i);
            checkBox.setActivated(true);
            checkBox.setTag(i);
            // selected has 7 slots, so a group with more than 7 children overflows it.
            selected[i] = checkBox.isChecked();
            if (selected[i]) {
                // prepare counter with the days allow in the subscription
                countChecked++;
            }
        }
    }

    public void setReceptionViewUpdateListener(final OnReceptionViewUpdateListener receptionViewUpdateListener) {
        this.receptionViewUpdateListener = receptionViewUpdateListener;
    }

    /**
     * Only children 0..6 are mapped to weekdays in order starting on Monday; any other value than
     * 1 unchecks the day.
     */
    public void updateViews(final ReceptionDaysJson json) {
        countChecked = 0;
        for (int i = 0; i < receptionView.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) receptionView.getChildAt(i);
            switch (i) {
            case 0:
                checkBox.setChecked((json.getMonday() == 1 ? true : false));
                break;
            case 1:
                checkBox.setChecked((json.getTuesday() == 1 ? true : false));
                break;
            case 2:
                checkBox.setChecked((json.getWednesday() == 1 ? true : false));
                break;
            case 3:
                checkBox.setChecked((json.getThursday() == 1 ? true : false));
                break;
            case 4:
                checkBox.setChecked((json.getFriday() == 1 ? true : false));
                break;
            case 5:
                checkBox.setChecked((json.getSaturday() == 1 ? true : false));
                break;
            case 6:
                checkBox.setChecked((json.getSunday() == 1 ? true : false));
                break;
            default:
                break;
            }
            if (checkBox.isChecked())
                countChecked++;
        }
    }

    /**
     * Builds a fresh object from the checkboxes' current state, 1 for checked and 0 otherwise.
     */
    public ReceptionDaysJson getReceptionDays() {
        ReceptionDaysJson json = new ReceptionDaysJson();
        for (int i = 0; i < receptionView.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) receptionView.getChildAt(i);
            switch (i) {
            case 0:
                json.setMonday((checkBox.isChecked()) ? 1 : 0);
                break;
            case 1:
                json.setTuesday((checkBox.isChecked()) ? 1 : 0);
                break;
            case 2:
                json.setWednesday((checkBox.isChecked()) ? 1 : 0);
                break;
            case 3:
                json.setThursday((checkBox.isChecked()) ? 1 : 0);
                break;
            case 4:
                json.setFriday((checkBox.isChecked()) ? 1 : 0);
                break;
            case 5:
                json.setSaturday((checkBox.isChecked()) ? 1 : 0);
                break;
            case 6:
                json.setSunday((checkBox.isChecked()) ? 1 : 0);
                break;
            default:
                break;
            }
        }
        return json;
    }

    /**
     * Set editable or no the reception view.
     * @param isEditable Whether the days can be changed by the user.
     */
    public void setEditable(final boolean isEditable) {
        if (isEditable) {
            for (int i = 0; i < receptionView.getChildCount(); i++) {
                final CheckBox cb = (CheckBox) receptionView.getChildAt(i);
                // Clicks go through onClick; the checked-change callback is registered but does
                // nothing.
                cb.setOnCheckedChangeListener(this);
                cb.setOnClickListener(this);
            }
        } else {
            // Not editable also clears every checkbox, unlike disableClicks(), which keeps the
            // selection.
            disableView();
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
    }
}
