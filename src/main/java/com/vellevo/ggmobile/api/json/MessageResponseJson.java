/*
 * Holds a server reply made of a status flag, a message text and the "rf_mail_sent" flag, which is
 * stored as isFeedBackExpected. It is filled by Gson and passed between components as a
 * Parcelable. The parcel carries these as byte, string, byte in that order, each boolean written
 * as 1 or 0 and read back as true only for 1.
 */
package com.vellevo.ggmobile.api.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MessageResponseJson implements Parcelable {
	
	@SerializedName("status")
	private boolean status;
	@SerializedName("message")
	private String message;
	@SerializedName("rf_mail_sent")
	private boolean isFeedBackExpected;
	
	/**
	 * A constant key string; nothing in this class reads it.
	 */
	public static final String KEY_EXTRAS = "com.vellevo.ggmobile.api.MESSAGE.RESPONSE";
	
	public MessageResponseJson() {
	}
	
	private MessageResponseJson(Parcel in) {
		setStatus(in.readByte() == 1);
		setMessage(in.readString());
		setFeedBackExpected(in.readByte() == 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte)(status ? 1 : 0));
		dest.writeString(message);
		dest.writeByte((byte)(isFeedBackExpected ? 1 : 0));
	}

	public static final Creator<MessageResponseJson> CREATOR = new Creator<MessageResponseJson>() {
		public MessageResponseJson createFromParcel(Parcel in) {
			return new MessageResponseJson(in);
		}
		public MessageResponseJson[] newArray(int size) {
			return new MessageResponseJson[size];
		}
	};

	/**
	 * Returns false when the JSON lacked "status", since the primitive field defaults to false.
	 */
	public boolean isStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public boolean isFeedBackExpected() {
		return isFeedBackExpected;
	}

	public void setFeedBackExpected(boolean isFeedBackExpected) {
		this.isFeedBackExpected = isFeedBackExpected;
	}
}
