/*
 * LessonDetail carries an HTML string and a send-button flag, filled by Gson from "html" and
 * "show_send_button" and passed between Android components as a Parcelable.
 */
package com.vellevo.ggmobile.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LessonDetail implements Parcelable {

    public static final String KEY_EXTRAS = "com.vellevo.ggmobile.module.LessonDetails";
    
    @SerializedName("html")
    private String html;
    @SerializedName("show_send_button")
    private boolean showSendButton;
    
    public LessonDetail() {
    }
    
    /**
     * Reads the HTML string and then the flag byte, the same order writeToParcel writes them; only
     * a byte of 1 gives true.
     */
    private LessonDetail(Parcel parcel){
        this();
        setHtml(parcel.readString());
        setShowSendButton(parcel.readByte() == 1);
    }
    
    /**
     * Android rebuilds objects from a parcel through this CREATOR, which is the only way outside
     * code reaches the private Parcel constructor.
     */
    public static final Parcelable.Creator<LessonDetail> CREATOR = new Parcelable.Creator<LessonDetail>() {

        public LessonDetail createFromParcel(Parcel parcel) {
            return new LessonDetail(parcel);
        }

        public LessonDetail[] newArray(int size) {
            return new LessonDetail[size];
        }

    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Written in the order the private constructor reads: the string first, then the flag as
        // byte 1 or 0.
        parcel.writeString(html);
        parcel.writeByte((byte) (showSendButton ? 1 : 0));
    }
    
    /**
     * @return the html
     */
    public String getHtml() {
        return html;
    }

    /**
     * @return the showSendButton
     */
    public boolean getShowSendButton() {
        return showSendButton;
    }
    
    /**
     * @param html the html to set
     */
    public void setHtml(String html) {
        this.html = html;
    }

    /**
     * @param showSendButton the showSendButton to set
     */
    public void setShowSendButton(boolean showSendButton) {
        this.showSendButton = showSendButton;
    }

}
