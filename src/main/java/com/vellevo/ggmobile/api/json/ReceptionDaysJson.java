/*
 * Gson fills the seven flags from the server's deliveron* fields, the setters change single days,
 * and the Parcelable side writes and reads all seven so the object can travel in an Intent between
 * screens.
 */
package com.vellevo.ggmobile.api.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Delivery days, one flag per weekday (1 delivers, 0 does not); the parcel holds them Monday to
 * Sunday.
 */
public class ReceptionDaysJson implements Parcelable {

	@SerializedName("deliveronmonday")
	private int monday;
	@SerializedName("deliverontuesday")
	private int tuesday;
	@SerializedName("deliveronwednesday")
	private int wednesday;
	@SerializedName("deliveronthursday")
	private int thursday;
	@SerializedName("deliveronfriday")
	private int friday;
	@SerializedName("deliveronsaturday")
	private int saturday;
	@SerializedName("deliveronsunday")
	private int sunday;

	/**
	 * Leaves every day at 0, so a new object delivers on no day until setters change it.
	 */
	public ReceptionDaysJson() {
	}

	/**
	 * Must read in exactly the order writeToParcel writes; swapping two reads, say monday and
	 * tuesday, would give Tuesday Monday's flag and Monday Tuesday's.
	 */
	private ReceptionDaysJson(Parcel in) {
		monday = in.readInt();
		tuesday = in.readInt();
		wednesday = in.readInt();
		thursday = in.readInt();
		friday = in.readInt();
		saturday = in.readInt();
		sunday = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(monday);
		dest.writeInt(tuesday);
		dest.writeInt(wednesday);
		dest.writeInt(thursday);
		dest.writeInt(friday);
		dest.writeInt(saturday);
		dest.writeInt(sunday);
	}

	/**
	 * Android looks up this public static CREATOR field to rebuild the object from a parcel,
	 * through the private constructor above.
	 */
	public static final Creator<ReceptionDaysJson> CREATOR = new Creator<ReceptionDaysJson>() {
		public ReceptionDaysJson createFromParcel(Parcel in) {
			return new ReceptionDaysJson(in);
		}
		public ReceptionDaysJson[] newArray(int size) {
			return new ReceptionDaysJson[size];
		}
	};

	public int getMonday() {
		return monday;
	}

	public void setMonday(int monday) {
		this.monday = monday;
	}

	public int getTuesday() {
		return tuesday;
	}

	public void setTuesday(int tuesday) {
		this.tuesday = tuesday;
	}

	public int getWednesday() {
		return wednesday;
	}

	public void setWednesday(int wednesday) {
		this.wednesday = wednesday;
	}

	public int getThursday() {
		return thursday;
	}

	public void setThursday(int thursday) {
		this.thursday = thursday;
	}

	public int getFriday() {
		return friday;
	}

	public void setFriday(int friday) {
		this.friday = friday;
	}

	public int getSaturday() {
		return saturday;
	}

	public void setSaturday(int saturday) {
		this.saturday = saturday;
	}

	public int getSunday() {
		return sunday;
	}

	public void setSunday(int sunday) {
		this.sunday = sunday;
	}
}
