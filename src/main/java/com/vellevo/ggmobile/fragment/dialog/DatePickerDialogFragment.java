/*
 * Shows a date picker opened on today's date and writes the chosen date as year-month-day text
 * into one of two target views. The caller picks a target through one of the two setters, which
 * also store that view's id in the arguments. onDateSet then chooses the input-field target or the
 * plain-text target by Utils.isMemorable() and sets its text only when that view can be found.
 * Both targets share the same stored id key.
 */
package com.vellevo.ggmobile.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
	/**
	 * Argument key for the target view's id. Both setters use it, so the last setter called
	 * decides which id is kept.
	 */
	private static final String VIEW_ID = "view_id";

	private TextInputEditText dateDisplayView;
    private TextView settingsDateDisplayView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH);
		final int day = c.get(Calendar.DAY_OF_MONTH);

		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
        if (Utils.isMemorable()) {
            if (When.notNull(getDateDisplayView())) {
                getDateDisplayView().setText(getDateString(year, month, day));
            }
        } else {
            if (When.notNull(getSettingsDateDisplayView())) {
                getSettingsDateDisplayView().setText(getDateString(year, month, day));
            }
        }
	}

	// A picker rebuilt after its activity was recreated finds its view again by the id kept in its
	// arguments.
	public TextInputEditText getDateDisplayView() {
		if (When.isNull(dateDisplayView) && When.notNull(getArguments())) {
			dateDisplayView = getActivity().findViewById(getArguments().getInt(VIEW_ID));
		}
		return dateDisplayView;
	}

	public TextView getSettingsDateDisplayView() {
		if (When.isNull(settingsDateDisplayView) && When.notNull(getArguments())) {
			settingsDateDisplayView = getActivity().findViewById(getArguments().getInt(VIEW_ID));
		}
		return settingsDateDisplayView;
	}

	public void setDateDisplayView(final TextInputEditText dateDisplayView) {
		this.dateDisplayView = dateDisplayView;
		keepViewId(dateDisplayView);
	}

    public void setSettingsDateDisplayView(TextView settingsDateDisplayView) {
        this.settingsDateDisplayView = settingsDateDisplayView;
        keepViewId(settingsDateDisplayView);
    }

	/**
	 * Replaces the whole arguments bundle, so any argument set earlier is dropped.
	 */
	private void keepViewId(final TextView view) {
		Bundle arguments = new Bundle();
		arguments.putInt(VIEW_ID, view.getId());
		setArguments(arguments);
	}

	private CharSequence getDateString(final int year, final int month, final int day) {
		// The picker reports months from zero, hence month+1: the first month arrives as 0 and is
		// passed on as 1.
		return year+"-"+Utils.getReadableValue(month+1)+"-"+Utils.getReadableValue(day);
	}

}
