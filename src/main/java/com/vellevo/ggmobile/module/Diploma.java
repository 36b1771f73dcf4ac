/*
 * Diploma is a Gson model pairing an array of certificates with a single portfolio object; each
 * field has a plain getter and setter, and a key missing from the JSON leaves its field null.
 */
package com.vellevo.ggmobile.module;

import com.google.gson.annotations.SerializedName;
import com.vellevo.ggmobile.api.json.CertificateJson;
import com.vellevo.ggmobile.api.json.PortfolioJson;

public class Diploma {

	@SerializedName("certificates")
	private CertificateJson[]	certificates;
	@SerializedName("portfolio")
	private PortfolioJson		portfolio;

	public CertificateJson[] getCertificates() {
		return certificates;
	}

	public void setCertificates(CertificateJson[] certificates) {
		this.certificates = certificates;
	}

	public PortfolioJson getPortfolio() {
		return portfolio;
	}

	public void setPortfolio(PortfolioJson portfolio) {
		this.portfolio = portfolio;
	}

}
