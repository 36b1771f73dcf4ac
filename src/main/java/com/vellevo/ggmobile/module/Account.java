/*
 * Account is the Gson model of an account response: the active order, all orders, the personal
 * details and a list of countries. Each section arrives as an array of entries that share a title,
 * key and editable flag through AccountInfo, while the value type differs per section. The order
 * getters expose only the first array element, and getFirstName and getMail search the personal
 * entries by key.
 */
package com.vellevo.ggmobile.module;

import com.google.gson.annotations.SerializedName;
import com.vellevo.ggmobile.api.json.OrdersJson;

import java.util.ArrayList;

public class Account {

	@SerializedName("active_order_info")
	private CurrentOffer[]	currentOffer;
	@SerializedName("orders_info")
	private AllOffers[]	allOffers;
	@SerializedName("personal_info")
	private PersonalInfo[]	personalInfos;
	@SerializedName("countries")
	private ArrayList<String[]>	countryArray;

	/**
	 * Gson builds the object through this constructor, so a response without "countries" leaves an
	 * empty list rather than null.
	 */
	public Account() {
		this.countryArray = new ArrayList<String[]>();
	}
	
	public ArrayList<String[]> getCountryArray() {
		return countryArray;
	}

	/**
	 * Only the first element is returned; a missing or empty array makes this throw instead of
	 * returning null.
	 */
	public CurrentOffer getCurrentOffer() {
		return currentOffer[0];
	}

	public AllOffers getAllOffers() {
		return allOffers[0];
	}

	public PersonalInfo[] getPersonalInfos() {
		return personalInfos;
	}
	
	/**
	 * Returns the value of the first "prenom" entry whose value is non-null, or an empty string
	 * when there is none; personalInfos must be non-null, and so must every key checked before a
	 * match.
	 */
	public String getFirstName() {
		for (PersonalInfo personalInfo : this.personalInfos) {
			if (personalInfo.getKey().equals("prenom") && personalInfo.getValue() != null) {
				return personalInfo.getValue();
			}
		}
		return "";
	}	

	public String getMail() {
		// Unlike getFirstName, the first "emailadress" entry wins even when its value is null, so
		// this can return null; "" only means no entry has that key.
		for (PersonalInfo personalInfo : this.personalInfos) {
			if (personalInfo.getKey().equals("emailadress")) {
				return personalInfo.getValue();
			} 
		}
		return "";
	}

	public class CurrentOffer implements AccountInfo {
		@SerializedName("title")
		private String	title;
		@SerializedName("value")
		private OrdersJson	value;
		@SerializedName("key")
		private String	key;
		@SerializedName("editable")
		private Boolean	editable;

		@Override
		public String getTitle() {
			return title;
		}

		public OrdersJson getValue() {
			return value;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public Boolean getEditable() {
			return editable;
		}
	}

	public class AllOffers implements AccountInfo {
		@SerializedName("title")
		private String	title;
		@SerializedName("value")
		private OrdersJson[]	value;
		@SerializedName("key")
		private String	key;
		@SerializedName("editable")
		private Boolean	editable;

		@Override
		public String getTitle() {
			return title;
		}

		public OrdersJson[] getValue() {
			return value;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public Boolean getEditable() {
			return editable;
		}
	}

	public class PersonalInfo implements AccountInfo {
		@SerializedName("title")
		private String	title;
		@SerializedName("value")
		private String	value;
		@SerializedName("key")
		private String	key;
		@SerializedName("editable")
		private Boolean	editable;
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public String getTitle() {
			return title;
		}
		@Override
		public Boolean getEditable() {
			return editable;
		}
		@Override
		public String getKey() {
			return key;
		}

	}

	public interface AccountInfo {
		public String getTitle();

		public String getKey();

		public Boolean getEditable();
	}

}
