package com.vellevo.ggmobile.api.json;

import com.google.gson.annotations.SerializedName;

/**
 * The learner's portfolio: the URL of its PDF, absent while there is none.
 */
public class PortfolioJson {

	@SerializedName("diploma_pdf_url")
	private String pdfUrl;

	public String getPdfUrl() {
		return pdfUrl;
	}

	public boolean isEmpty() {
		// An empty string counts as no portfolio, like a missing URL.
		return pdfUrl == null || pdfUrl.isEmpty();
	}
}
