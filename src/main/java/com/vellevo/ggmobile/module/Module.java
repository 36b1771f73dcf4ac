/*
 * Holds one module's numeric id, HTML body and title, which Gson fills from the JSON fields named
 * in the annotations. It moves between Android components as a Parcelable. The parcel constructor
 * reads the fields in the same order that writeToParcel writes them: id, then html, then title.
 */
package com.vellevo.ggmobile.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Module implements Parcelable {

	public final static String KEY_EXTRA = "com.vellevo.ggmobile.module.Module";

	public static final String MODULE_URL = "com.vellevo.MODULE.URL";
	public static final String MODULE_TITLE = "com.vellevo.MODULE.TITLE";

	@SerializedName("idvocabmodule")
	private int idVocabModule;

	@SerializedName("html")
	private String html;

	@SerializedName("title")
	private String title;

	// Parcelable CREATOR OBJECT
	public static final Parcelable.Creator<Module> CREATOR = new Parcelable.Creator<Module>() {
		public Module createFromParcel(Parcel in) {
			return new Module(in);
		}

		public Module[] newArray(int size) {
			return new Module[size];
		}
	};

	public Module(){
	}
	
	/**
	 * Reads in the exact order writeToParcel writes. Reordering either side would shift each value
	 * into the wrong field with no error.
	 */
	public Module(Parcel in){
		setIdVocabModule(in.readInt());
		setHtml(in.readString());
		setTitle(in.readString());
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(idVocabModule);
		dest.writeString(html);
		dest.writeString(title);
	}

	public int getIdVocabModule() {
		return idVocabModule;
	}

	public void setIdVocabModule(int idVocabModule) {
		this.idVocabModule = idVocabModule;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
