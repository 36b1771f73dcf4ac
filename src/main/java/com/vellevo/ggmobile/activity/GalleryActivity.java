/*
 * Shows the clicked web page URL from the intent extras in a Gallery, with the lesson's title in
 * the toolbar. The adapter gets a one-item list of that URL plus the lesson and its id. pos stays
 * 0, so the gallery opens on that single item.
 */
package com.vellevo.ggmobile.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Gallery;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.adapter.WebViewGalleryAdapter;
import com.vellevo.ggmobile.module.Lesson;

import java.util.ArrayList;

public class GalleryActivity extends BaseChildActivity {
	WebViewGalleryAdapter adapter;
	int pos = 0;

	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry extras. A missing lesson is allowed and leaves the title blank.
		final String clickedUrl = getIntent().getExtras().getString("clickedUrl");
		final Lesson lesson = (Lesson) getIntent().getExtras().get("lesson");
		final String lessonId = getIntent().getExtras().getString("lessonId");
		final ArrayList<String> url = new ArrayList<String>();
		url.add(clickedUrl);
		this.adapter = new WebViewGalleryAdapter(this, url, lesson, lessonId);
		setContentView(R.layout.gallery);

		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(this.toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (lesson != null) {
				actionBar.setTitle(lesson.getTitle());
			} else {
				actionBar.setTitle("");
			}
		}

		final Gallery gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(this.adapter);
		gallery.setSelection(this.pos);
		// A transparent window background lets whatever is behind this screen show around the
		// gallery.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}

}
