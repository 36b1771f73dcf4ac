/*
 * Bucket wraps the list of ModulesJson that Gson reads from "modules" so the list can pass between
 * Android components in a Parcel.
 */
package com.vellevo.ggmobile.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.vellevo.ggmobile.api.json.ModulesJson;

import java.util.ArrayList;

public class Bucket implements Parcelable {

	@SerializedName("modules")
	private ArrayList<ModulesJson>	modules;

	/**
	 * Starts with an empty list, so a response without "modules" still yields a usable list.
	 */
	public Bucket() {
		modules = new ArrayList<ModulesJson>();
	}

	/**
	 * Rebuilds the list written by writeToParcel; readTypedList fills an existing list and needs
	 * ModulesJson.CREATOR to create each entry.
	 */
	public Bucket(Parcel parcel) {
		this.modules = new ArrayList<ModulesJson>();
		parcel.readTypedList(this.modules, ModulesJson.CREATOR);
	}

	public static final Parcelable.Creator<Bucket>	CREATOR	= new Parcelable.Creator<Bucket>() {

																public Bucket createFromParcel(Parcel parcel) {
																	return new Bucket(parcel);
																}

																public Bucket[] newArray(int size) {
																	return new Bucket[size];
																}

															};

	public ArrayList<ModulesJson> getModules() {
		return modules;
	}

	@Override
	public int describeContents() {
		return 0;

	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeTypedList(modules);

	}

}
