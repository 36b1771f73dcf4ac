package com.vellevo.ggmobile.module;

import com.google.gson.annotations.SerializedName;

/**
 * The media of a dessert: its type ("audio", "video" or "image"), its URL, and for a video its
 * poster and subtitles.
 */
public class DessertMedia {

	@SerializedName("type")
	private String type;
	@SerializedName("url")
	private String url;
	/**
	 * The poster and subtitles are null when the answer lacks them.
	 */
	@SerializedName("poster_url")
	private String posterUrl;
	@SerializedName("subtitles_url")
	private String subtitlesUrl;

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getPosterUrl() {
		return posterUrl;
	}

	public String getSubtitlesUrl() {
		return subtitlesUrl;
	}
}
