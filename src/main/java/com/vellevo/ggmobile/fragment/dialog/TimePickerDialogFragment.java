/*
 * Shows a time picker opened on the current time and writes the chosen time as hour:minute text
 * into a target text view. setTimeDisplayView records the view and keeps its id in the arguments,
 * and onTimeSet sets the text only when that view can be found.
 */
package com.vellevo.ggmobile.fragment.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.vellevo.ggmobile.utils.Utils;
import com.vellevo.ggmobile.utils.When;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	
	private static final String VIEW_ID = "view_id";

	private TextView timeDisplayView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		final int hour = c.get(Calendar.HOUR_OF_DAY);
		final int minute = c.get(Calendar.MINUTE);
		// The clock face follows the device's 24-hour setting, but onTimeSet still receives the
		// hour as 0 to 23.
		return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}

	public void onTimeSet(final TimePicker view, final int hour, final int minute) {
		if (When.notNull(getTimeDisplayView())) {
			getTimeDisplayView().setText(getTimeString(hour, minute));
		}
	}
	
	public TextView getTimeDisplayView() {
		// A picker rebuilt after its activity was recreated finds its view again by the id kept in
		// its arguments.
		if (When.isNull(timeDisplayView) && When.notNull(getArguments())) {
			timeDisplayView = getActivity().findViewById(getArguments().getInt(VIEW_ID));
		}
		return timeDisplayView;
	}

	public void setTimeDisplayView(final TextView timeDisplayView) {
		this.timeDisplayView = timeDisplayView;
		Bundle arguments = new Bundle();
		// The view must not be null, since its id is read here; the new bundle replaces any
		// earlier arguments.
		arguments.putInt(VIEW_ID, timeDisplayView.getId());
		setArguments(arguments);
	}

	private CharSequence getTimeString(final int hour, final int minute) {
		// The hour is in 24-hour form whatever the display mode: hour 14, minute 5 becomes
		// getReadableValue(14) + ":" + getReadableValue(5).
		return Utils.getReadableValue(hour)+":"+Utils.getReadableValue(minute);
	}

}
