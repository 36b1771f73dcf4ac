/*
 * Holds one order as received in JSON: the begin date, end date, description and calculated end
 * date as strings, plus the integer from "iscurrent". The dates stay the raw JSON strings, and
 * nothing here parses or checks them. Gson fills the fields through the no-argument constructor,
 * and the class is Parcelable so an order can be passed between components.
 */
package com.vellevo.ggmobile.api.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The parcel carries begin date, end date, description, calculated end date and isCurrent in that
 * order; the constructor must read them back in the same sequence.
 */
public class OrdersJson implements Parcelable {
	
	@SerializedName("begindate")
	private String beginDate;
	@SerializedName("enddate")
	private String endDate;
	@SerializedName("description")
	private String description;
	@SerializedName("calculated_enddate")
	private String calculatedEndDate;
	/**
	 * Kept as the raw integer from the JSON, 0 when the key is absent. This class gives its values
	 * no meaning.
	 */
	@SerializedName("iscurrent")
	private int isCurrent;
	
	public OrdersJson() {
	}
	
	/**
	 * A null string that writeToParcel wrote comes back null, so a missing date stays missing
	 * after the round trip.
	 */
	private OrdersJson(Parcel in) {
		setBeginDate(in.readString());
		setEndDate(in.readString());
		setDescription(in.readString());
		setCalculatedEndDate(in.readString());
		setIsCurrent(in.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(beginDate);
		dest.writeString(endDate);
		dest.writeString(description);
		dest.writeString(calculatedEndDate);
		dest.writeInt(isCurrent);
	}

	public static final Creator<OrdersJson> CREATOR = new Creator<OrdersJson>() {
		public OrdersJson createFromParcel(Parcel in) {
			return new OrdersJson(in);
		}
		public OrdersJson[] newArray(int size) {
			return new OrdersJson[size];
		}
	};
	
	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getCalculatedEndDate() {
		return calculatedEndDate;
	}

	public void setCalculatedEndDate(String calculatedEndDate) {
		this.calculatedEndDate = calculatedEndDate;
	}
	
	public int getIsCurrent() {
		return isCurrent;
	}

	public void setIsCurrent(int isCurrent) {
		this.isCurrent = isCurrent;
	}
}
