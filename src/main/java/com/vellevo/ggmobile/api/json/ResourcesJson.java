/*
 * Holds two lists of resource names, required and optional, filled by Gson and passed between
 * components as a Parcelable. Both lists start empty, so each stays non-null when the JSON omits
 * its key.
 */
package com.vellevo.ggmobile.api.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ResourcesJson implements Parcelable {
	
	@SerializedName("required")
	private List<String> required;
	@SerializedName("optional")
	private List<String> optional;

	public ResourcesJson() {
		required = new ArrayList<String>();
		optional = new ArrayList<String>();
	}

	private ResourcesJson(Parcel in) {
		// The empty lists must exist first, because readStringList fills a given list instead of
		// returning a new one. The reads follow writeToParcel's order, required then optional.
		this();
		in.readStringList(required);
		in.readStringList(optional);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(required);
		dest.writeStringList(optional);
	}

	public static final Creator<ResourcesJson> CREATOR = new Creator<ResourcesJson>() {
		public ResourcesJson createFromParcel(Parcel in) {
			return new ResourcesJson(in);
		}
		public ResourcesJson[] newArray(int size) {
			return new ResourcesJson[size];
		}
	};
	
	public List<String> getRequired() {
		return required;
	}

	public List<String> getOptional() {
		return optional;
	}

	public void setRequired(List<String> required) {
		this.required = required;
	}

	public void setOptional(List<String> optional) {
		this.optional = optional;
	}
}
