/*
 * Reads the server's answer, the lesson and the index of the sent form's type from the intent
 * extras, titles the toolbar from them and renders the message as HTML; the single button closes
 * the screen.
 */
package com.vellevo.ggmobile.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.api.json.MessageResponseJson;
import com.vellevo.ggmobile.lesson.DetailOptions;
import com.vellevo.ggmobile.module.Lesson;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Shows the server's answer to the sent lesson (LessonActivity hands it over with the lesson and
 * the type of the form sent); its button leads back.
 */
@ContentView(R.layout.activity_lesson_result)
public class LessonResultActivity extends BaseChildActivity implements View.OnClickListener {

    @InjectView(R.id.toolbar)
    private Toolbar toolbar;

    @InjectView(R.id.lesson_result_message)
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before the views are used: BaseActivity injects members, sets the @ContentView
        // layout and then fills the @InjectView fields, so toolbar and messageView are null until
        // this returns.
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        MessageResponseJson response = extras.getParcelable(MessageResponseJson.KEY_EXTRAS);
        Lesson lesson = extras.getParcelable(Lesson.KEY_EXTRA);
        // "submit-from" holds the ordinal of a DetailOptions.Type; when the extra is absent getInt
        // returns 0, so the first type is taken.
        DetailOptions.Type type = DetailOptions.Type.values()[extras.getInt("submit-from")];

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The lesson's title is preferred; only without a lesson is the type's title shown.
            actionBar.setTitle(lesson != null ? lesson.getTitle() : type.asTitle());
        }

        // Without a response or a message the text view keeps whatever the layout gives it.
        if (response != null && response.getMessage() != null)
            messageView.setText(Html.fromHtml(response.getMessage()));
        findViewById(R.id.lesson_result_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // finish pops this screen, the same result as Up in the toolbar.
        finish();
    }
}
