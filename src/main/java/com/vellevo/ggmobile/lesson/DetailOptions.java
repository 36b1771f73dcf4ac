/*
 * Carries which kind of detail screen to open and the URL parts it needs, and can travel in an
 * Android Parcel. The Builder checks the required parts and creates the immutable object.
 * buildDetailUrl and buildPostUrl join the host with a path. Type gives each kind a label resource
 * and a lowercase form word.
 */
package com.vellevo.ggmobile.lesson;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.vellevo.ggmobile.R;
import com.vellevo.ggmobile.utils.When;

import org.apache.commons.lang.NullArgumentException;

public class DetailOptions implements Parcelable {

	public static final String KEY_EXTRAS = "com.vellevo.ggmobile.lesson.OptWrapper";
	private final Type type;
	private final String postUrl;
	private final String hostUrl;
	private final String detailUrl;

	/**
	 * Package-private; outside code goes through Builder, which rejects a null host, detail URL or
	 * type. postUrl may be null.
	 */
	DetailOptions(@NonNull final Type type, @NonNull final String hostUrl,
	              final String postUrl, @NonNull final String detailUrl) {
		this.type = type;
		this.hostUrl = hostUrl;
		this.postUrl = postUrl;
		this.detailUrl = detailUrl;
	}

	/**
	 * Reads the fields in the exact order writeToParcel writes them; the type travels as its enum
	 * name and is restored by valueOf.
	 */
	private DetailOptions(final Parcel in) {
		this(
			Type.valueOf(in.readString()),
			in.readString(),
			in.readString(),
			in.readString()
		);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(type.name());
		dest.writeString(hostUrl);
		dest.writeString(postUrl);
		dest.writeString(detailUrl);
	}

	public String getPostUrl() {
		return postUrl;
	}

	public String getHostUrl() {
		return hostUrl;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public Type getType () {
		return type;
	}

	public String buildDetailUrl() {
		// Plain concatenation with no separator added: host "h" and path "/x" give "h/x".
		return hostUrl + detailUrl;
	}

	public String buildPostUrl() {
		return hostUrl + postUrl;
	}

	public static enum Type {

		LESSON ("lesson", R.string.lesson_btn),
		CORRECTION ("correction", R.string.correction_btn),
		VOCABULARY ("vocabulary", R.string.vocabulary_btn);

		private final String submitForm;
		private final int strResource;

		Type(@NonNull final String submitForm, @StringRes final int strResource) {
			this.submitForm = submitForm;
			this.strResource = strResource;
		}

		@StringRes
		public int getTextResource() {
			return strResource;
		}

		/**
		 * Capitalises only the first letter of the form word: "correction" becomes "Correction".
		 */
		public String asTitle() {
			final StringBuilder builder = new StringBuilder(submitForm);
			builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
			return builder.toString();
		}
	}

	public static final Creator<DetailOptions> CREATOR =
		new Creator<DetailOptions>() {
			@Override
			public DetailOptions createFromParcel(final Parcel source) {
				return new DetailOptions(source);
			}

			@Override
			public DetailOptions[] newArray(final int size) {
				return new DetailOptions[size];
			}
		};

	/**
	 * Collects the parts: the host is required up front, the detail URL and type before build, and
	 * the post URL is optional.
	 */
	public static class Builder {

		private final String bHostUrl;
		private String bPostUrl = null;
		private String bDetailUrl;
		private Type bType = null;

		public Builder(final String hostUrl) {
			if (When.isNull(hostUrl)) {
				throw new NullArgumentException("Host URL can't be null");
			}

			bHostUrl = hostUrl;
		}

		public Builder setDetailUrl(final String url) {
			// The value is stored before the null check, so a rejected null still replaces an
			// earlier detail URL and a later build throws.
			bDetailUrl = url;

			if (When.isNull(url)) {
				throw new NullArgumentException("Detail URL can't be null");
			}

			return this;
		}

		public Builder setType(final Type type) {
			bType = type;

			if (When.isNull(type)) {
				throw new NullArgumentException("Type can not be null");
			}

			return this;
		}

		public Builder setPostUrl(final String url) {
			bPostUrl = url;

			return this;
		}

		public DetailOptions build() {
			// Missing parts raise NullPointerException here, unlike the NullArgumentException the
			// setters throw.
			if (When.isNull(bDetailUrl)) {
				throw new NullPointerException("Can't build with NULL Detail URL. Set it before build");
			}

			if (When.isNull(bType)) {
				throw new NullPointerException("Can't build with NULL Type. Set it befor build");
			}

			return new DetailOptions(
				bType,
				bHostUrl,
				bPostUrl,
				bDetailUrl
			);
		}

	}
}
