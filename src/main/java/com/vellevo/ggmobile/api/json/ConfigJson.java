/*
 * Carries app configuration that comes either from Gson parsing the JSON keys or from a
 * VellevoConfig given to the public constructor. Each getter picks its own source. With a config,
 * the URL, numeric and flag getters look up a property by key and convert it, while the name,
 * text, language and order-form getters still return fields. writeToParcel and the private parcel
 * constructor handle nine strings, three ints, eleven flag bytes and the nested OrderLangFormJson
 * in one fixed order, and the config itself is not written.
 */
package com.vellevo.ggmobile.api.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.vellevo.ggmobile.VellevoConfig;

/**
 * When built with a VellevoConfig, most getters read from that config and ignore the JSON fields.
 * When built by Gson or from a parcel, config is null and the fields are returned.
 */
public class ConfigJson implements Parcelable {
	
	@SerializedName("app_name")
	private String appName;
	@SerializedName("app_codename")
	private String appCodename;
	@SerializedName("app_description")
	private String appDescription;
	@SerializedName("desserts_menu_name")
	private String dessertMenuName;
	@SerializedName("free_test_intro_text")
	private String freeTestIntroText;
	@SerializedName("device_language")
	private String deviceLanguage;
	@SerializedName("product_family")
	private int productFamily;
	@SerializedName("number_trailer_lessons")
	private int numberTrailerLessons;
	@SerializedName("facebook_id")
	private String facebookID;
	@SerializedName("godfather_nb_months")
	private int godfatherNBMonths;
	@SerializedName("url_help")
	private String urlHelp;
	@SerializedName("url_stories")
	private String urlStories;
	@SerializedName("is_owned")
	private Boolean isOwned;
	@SerializedName("has_level_enabled")
	private Boolean hasLevelEnabled;
	@SerializedName("shop_supported")
	private Boolean shopSupported;
	@SerializedName("order_lang_form")
	private OrderLangFormJson orderLangForm;
	@SerializedName("has_free_month_on_recommend")
	private Boolean hasFreeMonthOnRecommend;
	@SerializedName("has_only_vocab")
	private Boolean hasOnlyVocab;
	@SerializedName("show_science_page")
	private Boolean showScience;
	@SerializedName("show_pedagogical_interests")
	private Boolean showPedagogicalInterests;
	@SerializedName("show_desserts")
	private Boolean showDesserts;
	@SerializedName("show_grammar")
	private Boolean showGrammar;
	@SerializedName("show_portfolio")
	private Boolean showPortfolio;
	@SerializedName("show_recommend")
	private Boolean showRecommend;

	/**
	 * This field is not written to the parcel, so a copy restored from a parcel reads its own
	 * fields instead of any config.
	 */
	private VellevoConfig config;
	
	/**
	 * All JSON fields stay unset here, so getters that skip config, such as getAppName or
	 * getOrderLangForm, return null on this object.
	 */
	public ConfigJson(VellevoConfig config) {
		this.config = config;
	}
	
	/**
	 * Reads must follow the exact order writeToParcel writes, and moving one shifts every later
	 * value. A flag is true only for byte 1, so a flag that was null when written comes back
	 * false, never null.
	 */
	private ConfigJson(Parcel in) {
		appName = in.readString();
		facebookID = in.readString();
		urlHelp = in.readString();
		urlStories = in.readString();
		appCodename = in.readString();
		appDescription = in.readString();
		dessertMenuName = in.readString();
		freeTestIntroText = in.readString();
		deviceLanguage = in.readString();
		numberTrailerLessons = in.readInt();
		productFamily = in.readInt();
		godfatherNBMonths = in.readInt();
		hasOnlyVocab = in.readByte() == 1;
		hasLevelEnabled = in.readByte() == 1;
		hasFreeMonthOnRecommend = in.readByte() == 1;
		showDesserts = in.readByte() == 1;
		showGrammar = in.readByte() == 1;
		showPedagogicalInterests = in.readByte() == 1;
		showPortfolio = in.readByte() == 1;
		showRecommend = in.readByte() == 1;
		showScience = in.readByte() == 1;
		shopSupported = in.readByte() == 1;
		isOwned = in.readByte() == 1;
		// Uses OrderLangFormJson's class loader to re-create the nested object, and a null
		// orderLangForm comes back null.
		orderLangForm = in.readParcelable(OrderLangFormJson.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appName);
		dest.writeString(facebookID);
		dest.writeString(urlHelp);
		dest.writeString(urlStories);
		dest.writeString(appCodename);
		dest.writeString(appDescription);
		dest.writeString(dessertMenuName);
		dest.writeString(freeTestIntroText);
		dest.writeString(deviceLanguage);
		dest.writeInt(numberTrailerLessons);
		dest.writeInt(productFamily);
		dest.writeInt(godfatherNBMonths);
		// A flag that is not set is written as false; isOwned must be set, or unboxing it throws.
		dest.writeByte((byte)(Boolean.TRUE.equals(hasOnlyVocab) ? 1 : 0));
		dest.writeByte((byte)(Boolean.TRUE.equals(hasLevelEnabled) ? 1 : 0));
		dest.writeByte((byte)(Boolean.TRUE.equals(hasFreeMonthOnRecommend) ? 1 : 0));
		dest.writeByte((byte)(Boolean.TRUE.equals(showDesserts) ? 1 : 0));
		dest.writeByte((byte)(Boolean.TRUE.equals(showGrammar) ? 1 : 0));
		dest.writeByte((byte)(Boolean.TRUE.equals(showPedagogicalInterests) ? 1 : 0));
		dest.writeByte((byte)(Boolean.TRUE.equals(showPortfolio) ? 1 : 0));
		dest.writeByte((byte)(Boolean.TRUE.equals(showRecommend) ? 1 : 0));
		dest.writeByte((byte)(Boolean.TRUE.equals(showScience) ? 1 : 0));
		dest.writeByte((byte)(Boolean.TRUE.equals(shopSupported) ? 1 : 0));
		dest.writeByte((byte)(isOwned ? 1 : 0));
		dest.writeParcelable(orderLangForm, flags);
	}

	public static final Creator<ConfigJson> CREATOR = new Creator<ConfigJson>() {
		public ConfigJson createFromParcel(Parcel in) {
			return new ConfigJson(in);
		}
		public ConfigJson[] newArray(int size) {
			return new ConfigJson[size];
		}
	};
	
	/**
	 * Like the codename, description, dessert menu, intro text and device language getters, this
	 * one ignores config.
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * Returns false whenever a config is present, without looking anything up. Otherwise it
	 * returns the field, which is null if the JSON lacked "is_owned".
	 */
	public Boolean getIsOwned() {
		if (config != null) {
			return false;
		}
		return isOwned;
	}
	
	public String getFacebookID() {
		// With a config this returns whatever getProperty gives for the key. The two URL getters
		// below work the same way.
		return (config != null) ? config.getProperty("facebook_id"): facebookID;
	}

	public String getUrlHelp() {
		return (config != null) ? config.getProperty("url_help"): urlHelp;
	}

	public String getUrlStories() {
		return (config != null) ? config.getProperty("url_stories"): urlStories;
	}

	public String getAppCodename() {
		return appCodename;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public String getDessertMenuName() {
		return dessertMenuName;
	}

	public String getFreeTestIntroText() {
		return freeTestIntroText;
	}

	public String getDeviceLanguage() {
		return deviceLanguage;
	}

	public int getNumberTrailerLessons() {
		// With a config, the property text is parsed as a decimal int, so "3" gives 3. Text that
		// is null or not a number makes Integer.parseInt throw NumberFormatException. Without a
		// config the field is returned, which is 0 if the JSON omitted it. The next two getters
		// behave the same.
		return (config != null) ? Integer.parseInt(config.getProperty("number_trailer_lessons")): numberTrailerLessons;
	}

	public int getProductFamily() {
		return (config != null) ? Integer.parseInt(config.getProperty("product_family")): productFamily;
	}

	public int getGodfatherNBMonths() {
		return (config != null) ? Integer.parseInt(config.getProperty("godfather_nb_months")): godfatherNBMonths;
	}
	
	public Boolean getHasOnlyVocab() {
		// Boolean.valueOf(String) gives true only for "true" in any letter case, so null, "1" or
		// "yes" give false. Every flag getter below uses this rule.
		return (config != null) ? Boolean.valueOf(config.getProperty("has_only_vocab")): hasOnlyVocab;
	}

	public Boolean getHasLevelEnabled() {
		return (config != null) ? Boolean.valueOf(config.getProperty("has_level_enabled")): hasLevelEnabled;
	}
	
	public Boolean getHasFreeMonthOnRecommend() {
		return (config != null)? Boolean.valueOf(config.getProperty("has_free_month_on_recommend")) : hasFreeMonthOnRecommend;
	}

	public Boolean getShowDesserts() {
		return (config != null)? Boolean.valueOf(config.getProperty("show_desserts")) : showDesserts;
	}

	public Boolean getShowGrammar() {
		return (config != null)? Boolean.valueOf(config.getProperty("show_grammar")) : showGrammar;
	}

	public Boolean getShowPedagogicalInterests() {
		return (config != null)? Boolean.valueOf(config.getProperty("show_pedagogical_interests")) : showPedagogicalInterests;
	}

	public Boolean getShowPortfolio() {
		return (config != null)? Boolean.valueOf(config.getProperty("show_portfolio")) : showPortfolio;
	}

	public Boolean getShowRecommend() {
		return (config != null)? Boolean.valueOf(config.getProperty("show_recommend")) : showRecommend;
	}

	public Boolean getShowScience() {
		// Looks up "show_science", not the "show_science_page" key that fills the field.
		return (config != null)? Boolean.valueOf(config.getProperty("show_science")) : showScience;
	}
	
	public Boolean getShopSupported() {
		// Looks up "show_shop", while the field itself comes from "shop_supported".
		return (config != null)? Boolean.valueOf(config.getProperty("show_shop")) : shopSupported;
	}

	/**
	 * Never read from config, so this is null on a config-built object.
	 */
	public OrderLangFormJson getOrderLangForm() {
		return orderLangForm;
	}
}
