/*
 * Shows a one-button dialog with a lesson's title and description. newInstance puts both strings
 * into the arguments, and onCreateDialog reads them back under the same keys, so the text is still
 * there when the fragment is re-created.
 */
package com.vellevo.ggmobile.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.vellevo.ggmobile.R;

public class DialogBoxSelectedLessonFragment extends DialogFragment {

    public static DialogBoxSelectedLessonFragment newInstance(final String titleLesson, final String descriptionLesson){
        final DialogBoxSelectedLessonFragment dialogBoxFragment = new DialogBoxSelectedLessonFragment();
        final Bundle args = new Bundle();
        args.putString("title", titleLesson);
        args.putString("description", descriptionLesson);
        dialogBoxFragment.setArguments(args);
        return dialogBoxFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        final String description = getArguments().getString("description");

        // Builds the dialog and shows it at once, then hands the shown dialog back to the
        // fragment; buttons use adaptive stacking.
        return new MaterialDialog.Builder(getActivity())
            .title(title)
            .content(description)
            .positiveText(R.string.selected_lesson_dialog_positive_button)
            .stackingBehavior(StackingBehavior.ADAPTIVE)
            .show();
    }
}
