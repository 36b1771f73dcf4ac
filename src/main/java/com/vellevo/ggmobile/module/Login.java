/*
 * Login holds the login response fields and carries them between Android components as a
 * Parcelable. Gson fills it from the annotated keys; the Parcel constructor and writeToParcel copy
 * every field in one shared order. The stored email stays as received, and getEmail decodes it on
 * each read.
 */
package com.vellevo.ggmobile.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.vellevo.ggmobile.utils.When;

import java.net.URLDecoder;

public class Login implements Parcelable {

	@SerializedName("status")
	private boolean	status;
	@SerializedName("errors")
	private String	errors;
	@SerializedName("email")
	private String	email;
	@SerializedName("app_key")
	private String	appKey;
	@SerializedName("new_a9user")
	private boolean	isNewUser;
	@SerializedName("redirect_to_action_required")
	private boolean	actionRequired;
	@SerializedName("product_family")
	private String	productFamily;

	/**
	 * Gson creates the object through this constructor, so a reply missing "status", "new_a9user"
	 * or "redirect_to_action_required" keeps false, true and true respectively.
	 */
	public Login() {
		super();
		this.status = false;
		this.isNewUser = true;
		this.actionRequired = true;
	}

	/**
	 * The read order differs from field declaration order but must match writeToParcel exactly:
	 * status byte, errors, email, appKey, productFamily, then the two flag bytes.
	 */
	private Login(Parcel parcel) {
		setStatus(parcel.readByte() == 1);
		setErrors(parcel.readString());
		setEmail(parcel.readString());
		setAppKey(parcel.readString());
		setProductFamily(parcel.readString());
		setIsNewUser(parcel.readByte() == 1);
		setActionRequired(parcel.readByte() == 1);
	}

	public static final Parcelable.Creator<Login>	CREATOR	= new Parcelable.Creator<Login>() {

																public Login createFromParcel(Parcel parcel) {
																	return new Login(parcel);
																}

																public Login[] newArray(int size) {
																	return new Login[size];
																}

															};

	@Override
	public int describeContents() {
		return 0;

	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeByte((byte) (status ? 1 : 0));
		parcel.writeString(errors);
		parcel.writeString(email);
		parcel.writeString(appKey);
		parcel.writeString(productFamily);
		parcel.writeByte((byte) (isNewUser ? 1 : 0));
		parcel.writeByte((byte) (actionRequired ? 1 : 0));
	}

	public boolean getStatus() {
		return status;
	}

	public String getErrors() {
		return errors;
	}

	public String getEmail() {
		return (When.notNull(email)) ? URLDecoder.decode(email) : "";
	}

	public String getAppKey() {
		return appKey;
	}

	public boolean getIsNewUser() {
		return isNewUser;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setErrors(String errors) {
		this.errors = errors;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setIsNewUser(boolean isNewUser) {
		this.isNewUser = isNewUser;
	}

	public boolean isActionRequired() {
		return actionRequired;
	}

	public void setActionRequired(boolean actionRequired) {
		this.actionRequired = actionRequired;
	}

	public String getProductFamily() {
		return productFamily;
	}

	public void setProductFamily(String productFamily) {
		this.productFamily = productFamily;
	}

}
