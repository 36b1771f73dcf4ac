/*
 * Pairs a lesson's detail data with the options used to load it, so both can travel together in
 * one Parcel. The no-argument constructor leaves both empty, and isFull reports whether both have
 * been set.
 */
package com.vellevo.ggmobile.lesson;

import android.os.Parcel;
import android.os.Parcelable;

import com.vellevo.ggmobile.module.LessonDetail;
import com.vellevo.ggmobile.utils.When;

public class DetailWrapper implements Parcelable{

	private DetailOptions options;
	private LessonDetail lessonDetail;

	public DetailWrapper() {
	}

	private DetailWrapper(final Parcel in) {
		// Reads in the order writeToParcel writes, lesson detail first and then options; each read
		// gets its class's loader so the nested object can be rebuilt.
		setLessonDetail(in.readParcelable(LessonDetail.class.getClassLoader()));
		setOptions(in.readParcelable(DetailOptions.class.getClassLoader()));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeParcelable(lessonDetail, flags);
		dest.writeParcelable(options, flags);
	}

	public DetailOptions getOptions() {
		return options;
	}

	public void setOptions(final DetailOptions options) {
		this.options = options;
	}

	public LessonDetail getLessonDetail() {
		return lessonDetail;
	}

	public void setLessonDetail(final LessonDetail ld) {
		this.lessonDetail = ld;
	}

	public boolean isFull() {
		return When.notNull(options) && When.notNull(lessonDetail);
	}

	public static final Creator<DetailWrapper> CREATOR =
		new Creator<DetailWrapper>() {
			@Override
			public DetailWrapper createFromParcel(final Parcel source) {
				return new DetailWrapper(source);
			}

			@Override
			public DetailWrapper[] newArray(final int size) {
				return new DetailWrapper[size];
			}
		};
}
