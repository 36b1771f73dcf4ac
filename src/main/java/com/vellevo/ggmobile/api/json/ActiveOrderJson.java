/*
 * Holds the description of an active order, filled by Gson from the "description" key and passed
 * between Android components as a Parcelable whose only content is that one string.
 */
package com.vellevo.ggmobile.api.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ActiveOrderJson implements Parcelable {

	@SerializedName("description")
	private String description;
	
	public ActiveOrderJson() {
	}
	
	/**
	 * Reads back the single string writeToParcel wrote, so a null description stays null after the
	 * round trip.
	 */
	private ActiveOrderJson(Parcel in) {
		setDescription(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
	}

	public static final Creator<ActiveOrderJson> CREATOR = new Creator<ActiveOrderJson>() {
		public ActiveOrderJson createFromParcel(Parcel in) {
			return new ActiveOrderJson(in);
		}
		public ActiveOrderJson[] newArray(int size) {
			return new ActiveOrderJson[size];
		}
	};
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
