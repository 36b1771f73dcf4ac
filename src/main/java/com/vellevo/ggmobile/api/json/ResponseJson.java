package com.vellevo.ggmobile.api.json;

import com.google.gson.annotations.SerializedName;

/**
 * Plain answer of the server to a post: a status (1 for success) and a message for the user.
 */
public class ResponseJson {

	/**
	 * A missing status reads 0, which is not success.
	 */
	@SerializedName("status")
	private int status;
	@SerializedName("message")
	private String message;

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
