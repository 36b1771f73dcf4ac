/*
 * Groups modules under one category name, in buckets that Gson fills from JSON. getOriginalModules
 * flattens every bucket's modules into one list, and getModules returns that list as an array. A
 * type flag marks whether the entry is an ITEM or a SECTION. Only the category and the buckets go
 * into the parcel.
 */
package com.vellevo.ggmobile.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.vellevo.ggmobile.api.json.ModulesJson;
import com.vellevo.ggmobile.utils.When;

import java.util.ArrayList;

public class ModuleCategory implements Parcelable {

	public final static String KEY_EXTRA = "com.vellevo.ggmobile.module.ModuleCategory";

	@SerializedName("category")
	private String category;

	@SerializedName("buckets")
	private ArrayList<Bucket> buckets;
	
	/**
	 * Starts as ITEM. It is not written to the parcel, so a category rebuilt from a parcel always
	 * comes back as ITEM, even if SECTION was set before.
	 */
	private int type = ITEM;

	public static final int ITEM = 0;
	public static final int SECTION = 1;
	
	// Parcelable CREATOR OBJECT
	public static final Parcelable.Creator<ModuleCategory> CREATOR = new Parcelable.Creator<ModuleCategory>() {
		@Override
		public ModuleCategory createFromParcel(Parcel in) {
			return new ModuleCategory(in);
		}

		@Override
		public ModuleCategory[] newArray(int size) {
			return new ModuleCategory[size];
		}
	};

	public ModuleCategory() {
	}

	public ModuleCategory(Parcel in) {
		this.setCategory(in.readString());
		// readTypedList fills the list it is given, so the empty list must exist before the call.
		this.buckets = new ArrayList<Bucket>();
		in.readTypedList(this.buckets, Bucket.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(category);
		dest.writeTypedList(this.buckets);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public ArrayList<Bucket> getBuckets() {
		return buckets;
	}

	/**
	 * Returns a fresh array copy of the flattened list. Changing the array does not touch the
	 * buckets.
	 */
	public ModulesJson[] getModules() {
		ArrayList<ModulesJson> original_modules = getOriginalModules();
		return original_modules.toArray(new ModulesJson[original_modules.size()]);
	}

	/**
	 * Keeps bucket order and each bucket's module order. For example, buckets holding 2 and 3
	 * modules give a list of 5, with the first bucket's modules first. If buckets is null or
	 * empty, the result is an empty list, not null.
	 */
	public ArrayList<ModulesJson> getOriginalModules() {
		ArrayList<ModulesJson> original_modules = new ArrayList<ModulesJson>();
		ArrayList<Bucket> buckets = getBuckets();
		if (When.notNull(buckets) && buckets.size() > 0) {
			for (Bucket bucket : buckets) {
				original_modules.addAll(bucket.getModules());
			}
		}
		return original_modules;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
