/*
 * Shows a one-button error dialog whose title and text always come from fixed string resources.
 * newInstance stores the two resource ids as arguments, and onCreateDialog turns them into text.
 * onDetach clears a private child-manager field of the platform Fragment by reflection.
 */
package com.vellevo.ggmobile.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.vellevo.ggmobile.R;

import java.lang.reflect.Field;

public class ErrorDialogFragment extends DialogFragment {

	public static ErrorDialogFragment newInstance(){
		final ErrorDialogFragment f = new ErrorDialogFragment();

		final Bundle args = new Bundle();
		//Always uses default message string resources
		args.putInt("title", R.string.error);
		args.putInt("description", R.string.errorDialogMessage);

		f.setArguments(args);

		return f;
	}

	/**
	 * Public no-argument constructor, which the framework needs to re-create the fragment from
	 * saved state.
	 */
	public ErrorDialogFragment(){
		super();
	}

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState){

		// Ids rather than text are stored, so the strings are looked up in the resources in use
		// when the dialog is built.
		final String title = getString(getArguments().getInt("title"));
		final String description = getString(getArguments().getInt("description"));

		return new MaterialDialog.Builder(getActivity())
			.title(title)
			.content(description)
			.positiveText(android.R.string.ok)
			.stackingBehavior(StackingBehavior.ADAPTIVE)
			.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Looks up the field by name on the platform Fragment class. If it is absent or cannot
            // be written, the checked exception is rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
