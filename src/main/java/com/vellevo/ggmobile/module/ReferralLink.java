/*
 * Holds a single referral link string that Gson fills from the "referral_link" JSON field.
 */
package com.vellevo.ggmobile.module;

import com.google.gson.annotations.SerializedName;

public class ReferralLink {

	@SerializedName("referral_link")
	private String referralLink;

	public String getReferralLink() {
		return referralLink;
	}

	public void setReferralLink(String referralLink) {
		this.referralLink = referralLink;
	}
}
