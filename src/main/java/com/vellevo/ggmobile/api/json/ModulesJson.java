package com.vellevo.ggmobile.api.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One workbook module of a bucket: its title and the URL of its page. type is not sent by the
 * server: 0 is a module row, 1 a row that can't be opened (the "no modules" line).
 */
public class ModulesJson implements Parcelable {

	@SerializedName("title")
	private String title;
	@SerializedName("url")
	private String url;

	/**
	 * Absent from the JSON, so Gson leaves it 0 and server rows are module rows.
	 */
	private int type;

	/**
	 * Rows built here have no URL.
	 */
	public ModulesJson(String title, int type) {
		this.title = title;
		this.type = type;
	}

	private ModulesJson(Parcel in) {
		// Read in the order writeToParcel writes: title, url, type.
		title = in.readString();
		url = in.readString();
		type = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeInt(type);
	}

	public static final Creator<ModulesJson> CREATOR = new Creator<ModulesJson>() {
		public ModulesJson createFromParcel(Parcel in) {
			return new ModulesJson(in);
		}
		public ModulesJson[] newArray(int size) {
			return new ModulesJson[size];
		}
	};

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getType() {
		return type;
	}
}
