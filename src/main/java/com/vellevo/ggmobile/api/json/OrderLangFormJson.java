/*
 * Describes a language-choice form: a label, rows of choices where each row is a list of strings,
 * and a flag saying whether a language must be chosen. Gson fills it from JSON, and ConfigJson
 * nests it in its own parcel. writeToParcel and the parcel constructor keep the order choices,
 * label, flag.
 */
package com.vellevo.ggmobile.api.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrderLangFormJson implements Parcelable {

	@SerializedName("choices")
	private List<List<String>> choices;
	@SerializedName("label")
	private String label;
	@SerializedName("should_choose_language")
	private Boolean shouldChooseLanguage;

	/**
	 * Starts with an empty choices list so the field stays non-null when the JSON has no
	 * "choices", since Gson builds objects through this constructor.
	 */
	public OrderLangFormJson() {
		choices = new ArrayList<List<String>>();
	}
	
	protected OrderLangFormJson(Parcel in) {
		choices = new ArrayList<List<String>>();
		in.readList(choices, List.class.getClassLoader());
		label = in.readString();
		// Any non-zero byte reads as true. writeToParcel writes only 1 or 0, so a null flag comes
		// back false.
		shouldChooseLanguage = in.readByte() != 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(choices);
		dest.writeString(label);
		// A flag that was never set is written as false.
		dest.writeByte((byte)(Boolean.TRUE.equals(shouldChooseLanguage) ? 1 : 0));
	}

	public static final Parcelable.Creator<OrderLangFormJson> CREATOR = new Parcelable.Creator<OrderLangFormJson>() {
		public OrderLangFormJson createFromParcel(Parcel in) {
			return new OrderLangFormJson(in);
		}
		public OrderLangFormJson[] newArray(int size) {
			return new OrderLangFormJson[size];
		}
	};

	public List<List<String>> getChoices() {
		return choices;
	}

	public String getLabel() {
		return label;
	}

	public void setChoices(List<List<String>> choices) {
		this.choices = choices;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setShouldChooseLanguage(Boolean shouldChooseLanguage) {
		this.shouldChooseLanguage = shouldChooseLanguage;
	}
	
	public Boolean getShouldChooseLanguage() {
		return shouldChooseLanguage;
	}
}
