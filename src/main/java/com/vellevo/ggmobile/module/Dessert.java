/*
 * Dessert holds the media object, quote, script text and lesson title that Gson reads from the
 * keys named in its annotations, each exposed through a getter, and it declares the CREATOR that
 * Parcelable requires.
 */
package com.vellevo.ggmobile.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Dessert implements Parcelable {

	@SerializedName("media")
	private DessertMedia		dessertMedia;
	@SerializedName("html_dessert_quote")
	private String				quote;
	@SerializedName("scripttext")
	private String				scriptText;
	@SerializedName("lesson_title")
	private String				lessonTitle;

	private Dessert(Parcel parcel) {

	}
	
	public static final Parcelable.Creator<Dessert>	CREATOR			= new Parcelable.Creator<Dessert>() {

		public Dessert createFromParcel(Parcel parcel) {
			return new Dessert(parcel);
		}

		public Dessert[] newArray(int size) {
			return new Dessert[size];
		}

	};

	public String getLessonTitle() {
		return lessonTitle;
	}

	/**
	 * Named getScript, but it returns the field read from "scripttext".
	 */
	public String getScript() {
		return scriptText;
	}

	public String getQuote() {
		return quote;
	}

	public DessertMedia getDessertMedia() {
		return dessertMedia;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
}
