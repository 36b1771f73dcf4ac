package com.vellevo.ggmobile.api.json;

import com.google.gson.annotations.SerializedName;

/**
 * One diploma: the order it certifies, its dates and the URL of its PDF.
 */
public class CertificateJson {

	/**
	 * Gson fills these by their JSON names; a field missing in the answer stays null.
	 */
	@SerializedName("description")
	private String description;
	/**
	 * Dates are kept as the server's strings.
	 */
	@SerializedName("begindate")
	private String beginDate;
	@SerializedName("enddate")
	private String endDate;
	@SerializedName("diploma_pdf_url")
	private String pdfUrl;

	public String getDescription() {
		return description;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getPdfUrl() {
		return pdfUrl;
	}
}
