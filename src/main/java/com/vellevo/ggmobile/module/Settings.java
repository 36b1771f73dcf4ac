/*
 * Holds a user's delivery and notification settings, which Gson fills from the JSON fields named
 * in the annotations. The object travels between Android components as a Parcelable. The private
 * parcel constructor reads thirteen values in the same order that writeToParcel writes them.
 * reminderReset is not among them, so it comes back null after a round trip. Nullable values do
 * not all survive that round trip unchanged.
 */
package com.vellevo.ggmobile.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.vellevo.ggmobile.api.json.ReceptionDaysJson;

import java.util.ArrayList;

public class Settings implements Parcelable {

	@SerializedName("days")
	private ReceptionDaysJson receptionDays;

	@SerializedName("vacation_start")
	private String vacationStart;

	@SerializedName("vacation_end")
	private String vacationEnd;

	/**
	 * Defaults to 0 when the JSON has no "vacation_reset".
	 */
	@SerializedName("vacation_reset")
	private int vacationReset = 0;

	@SerializedName("reminder_time")
	private String reminderTime;

	@SerializedName("reminder_reset")
	private String reminderReset;

	@SerializedName("reminder_timezone")
	private String reminderTimeZone;

	@SerializedName("editable_delivery_days")
	private Boolean editableDeliveryDays;

	/**
	 * Null means the JSON gave no value. After a trip through a parcel, a null becomes 0, so that
	 * difference is lost.
	 */
	@SerializedName("mode_not_spicy")
	private Integer modeNotSpicy = null;

	/**
	 * Null until set. It becomes 0 after a trip through a parcel, in the same way as modeNotSpicy.
	 */
	@SerializedName("receive_specialdays")
	private Integer receiveSpecialDays = null;

	@SerializedName("customlengthpercent")
	private String customLengthPercent;

	@SerializedName("customlengthpercent_choices")
	private ArrayList<String[]> customLengthPercentChoices;

	/**
	 * Starts at 0 rather than null. Gson can still set it to null, and writeToParcel writes a null
	 * as 0.
	 */
	@SerializedName("receive_mail_notification")
	private Integer receiveMailNotification = 0;

	@SerializedName("receive_push_notification")
	private Integer receivePushNotification = 0;

	public Settings() {

	}

	/**
	 * Reads in the exact order writeToParcel writes: reception days, the four strings,
	 * vacationReset, the Boolean string, two ints, customLengthPercent, the choices list, and the
	 * two notification ints. Adding a field means inserting it at the same position on both sides.
	 */
	private Settings(Parcel in) {

		setReceptionDays(in.readParcelable(ReceptionDaysJson.class.getClassLoader()));
		setVacationStart(in.readString());
		setVacationEnd(in.readString());
		setReminderTime(in.readString());
		setReminderTimeZone(in.readString());
		setVacationReset(in.readInt());
		// The Boolean was written as text. A null was written as "null", and Boolean.valueOf
		// returns false for any text other than "true", so null comes back as false.
		setEditableDeliveryDays(Boolean.valueOf(in.readString()));
		// writeToParcel writes a null here as 0, so the value read is 0 rather than null.
		setModeNotSpicy(in.readInt());
		setReceiveSpecialDays(in.readInt());
		setCustomLengthPercent(in.readString());
		// The choices list was written with writeList. It is read back through the generic value
		// path, using ArrayList's class loader.
		setCustomLengthPercentChoices(in.readArrayList(ArrayList.class.getClassLoader()));
		setReceiveMailNotification(in.readInt());
		setReceivePushNotification(in.readInt());
	}

	// Parcelable CREATOR OBJECT
	public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>() {
		public Settings createFromParcel(Parcel in) {
			return new Settings(in);
		}

		public Settings[] newArray(int size) {
			return new Settings[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(receptionDays, flags);
		dest.writeString(vacationStart);
		dest.writeString(vacationEnd);
		dest.writeString(reminderTime);
		dest.writeString(reminderTimeZone);
		dest.writeInt(vacationReset);
		// String.valueOf keeps null as the text "null" rather than throwing. The reader then turns
		// that text into false.
		dest.writeString(String.valueOf(editableDeliveryDays));
		// Integer fields can be null, but writeInt needs a primitive, so a null is written as 0.
		// Unboxing a null here would throw.
		dest.writeInt(modeNotSpicy != null ? modeNotSpicy : 0);
		dest.writeInt(receiveSpecialDays != null ? receiveSpecialDays : 0);
		dest.writeString(customLengthPercent);
		// writeList also accepts a null list.
		dest.writeList(customLengthPercentChoices);
		dest.writeInt(receiveMailNotification != null ? receiveMailNotification : 0);
		dest.writeInt(receivePushNotification != null ? receivePushNotification : 0);
	}

	public ReceptionDaysJson getReceptionDays() {
		return receptionDays;
	}

	public void setReceptionDays(ReceptionDaysJson receptionDays) {
		this.receptionDays = receptionDays;
	}

	public String getVacationStart() {
		return vacationStart;
	}

	public void setVacationStart(String vacationStart) {
		this.vacationStart = vacationStart;
	}

	public String getVacationEnd() {
		return vacationEnd;
	}

	public void setVacationEnd(String vacationEnd) {
		this.vacationEnd = vacationEnd;
	}

	public int getVacationReset() {
		return vacationReset;
	}

	public void setVacationReset(int vacationReset) {
		this.vacationReset = vacationReset;
	}

	public String getReminderTime() {
		return reminderTime;
	}

	public void setReminderTime(String reminderTime) {
		this.reminderTime = reminderTime;
	}

	public String getReminderReset() {
		return reminderReset;
	}

	public void setReminderReset(String reminderReset) {
		this.reminderReset = reminderReset;
	}

	public String getReminderTimeZone() {
		return reminderTimeZone;
	}

	public void setReminderTimeZone(String reminderTimeZone) {
		this.reminderTimeZone = reminderTimeZone;
	}

	public Boolean getEditableDeliveryDays() {
		return editableDeliveryDays;
	}

	public void setEditableDeliveryDays(Boolean editableDeliveryDays) {
		this.editableDeliveryDays = editableDeliveryDays;
	}

	public Integer getModeNotSpicy() {
		return modeNotSpicy;
	}

	public void setModeNotSpicy(Integer modeNotSpicy) {
		this.modeNotSpicy = modeNotSpicy;
	}

	public Integer getReceiveSpecialDays() {
		return receiveSpecialDays;
	}

	public void setReceiveSpecialDays(Integer receiveSpecialDays) {
		this.receiveSpecialDays = receiveSpecialDays;
	}

	public ArrayList<String[]> getCustomLengthPercentChoices() {
		return customLengthPercentChoices;
	}

	public void setCustomLengthPercentChoices(ArrayList<String[]> customLengthPercentChoices) {
		this.customLengthPercentChoices = customLengthPercentChoices;
	}

	public String getCustomLengthPercent() {
		return customLengthPercent;
	}

	public void setCustomLengthPercent(String customLengthPercent) {
		this.customLengthPercent = customLengthPercent;
	}

	public Integer getReceiveMailNotification() {
		return receiveMailNotification;
	}

	public void setReceiveMailNotification(Integer receiveMailNotification) {
		this.receiveMailNotification = receiveMailNotification;
	}

	public Integer getReceivePushNotification() {
		return receivePushNotification;
	}

	public void setReceivePushNotification(Integer receivePushNotification) {
		this.receivePushNotification = receivePushNotification;
	}
}
