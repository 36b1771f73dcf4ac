/*
 * Central store of user and app state, backed by two stores. A SecurePreferences store holds the
 * login JSON and the push registration id. A plain SharedPreferences file holds flags, counters,
 * product indices and offline lesson data. Referral link, shop link and user agent live only on
 * this instance, and three offer and lesson flags are static, so they are shared by all instances
 * and not persisted. clearLogin and clearProducts reset groups of this state together, and the
 * push registration id is tied to the app version code, so an app update makes it read as absent.
 */
package com.vellevo.ggmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.vellevo.ggmobile.api.GSONUtils;
import com.vellevo.ggmobile.lesson.LessonSaveHelper;
import com.vellevo.ggmobile.lesson.LessonSaver;
import com.vellevo.ggmobile.module.Login;
import com.vellevo.ggmobile.service.ServiceLock;
import com.vellevo.ggmobile.utils.SecurePreferences;
import com.vellevo.ggmobile.utils.When;

import org.apache.commons.lang.NullArgumentException;

@Singleton
public class VellevoSettings {
    /**
     * Supplies the salt appended to the SecurePreferences password in the constructor.
     */
    private static final class PackageInvisible {
        private static final String SALT = "YOUR_SALT_HERE";
    }

    /**
     * Static initialisers call getPackageName(), so these names are fixed when the class loads.
     * This app preference file is also where VellevoConfig reads CURRENT_PRODUCT.
     */
    private static final String PREFERENCE_TARGET = getPackageName() + ".preference-app";
    /**
     * isShowRateUsDialog starts returning true once the stored counter reaches this value.
     */
    private static final int RATE_US_SHOW_DIALOG_COUNT = 9;
    private static final String PREFERENCE_SECURE = getPackageName() + ".preference-additional";
    private static final String KEY_LOGIN = getPackageName() + ".user.Login";
    private static final String KEY_RATE_THIS_APP_COUNTER = getPackageName() + ".reate.COUNTER";
    private static final String KEY_RATE_DONT_SHOW = getPackageName() + ".reate.DONT_SHOW";
    private static final String KEY_IAB_SERVICE_LOCK = getPackageName() + ".service.SERVICE_LOCK";
    private static final String KEY_IS_VALID = getPackageName() + ".user.is_valid";
    private static final String KEY_FCM_REGISTRATION_ID = getPackageName() + ".fcm.REG_ID";
    private static final String KEY_FCM_APP_VERSION = getPackageName() + ".fcm.APP_VERSION";
    private static final String KEY_LESSON_ANSWERS_JSON = getPackageName() + ".offline.LESSON_ANSWERS_JSON";
    private static final String KEY_LESSON = getPackageName() + ".offline.LESSON";
    private static final String KEY_LESSON_ANSWERS_POST_URL = getPackageName() + ".offline.LESSON_ANSWERS_POST_URL";
    /**
     * These keys are stored without the package prefix.
     */
    private static final String KEY_AB_ROUTE = "ABTESTING_ROUTE";//ABTesting
    private static final String KEY_CURRENT_PRODUCT = "CURRENT_PRODUCT";
    private static final String KEY_PREVIOUS_PRODUCT = "PREVIOUS_PRODUCT";
    private static final String FLUSH_KEY = "FLUSH_FLAG";
    private static final String KEY_NEEDS_LESSON_REFRESH = "NEEDS_LESSON_REFRESH";
    private static final String KEY_HAS_STARTED_LESSON = "HAS_STARTED_LESSON";

    private final SecurePreferences securePreferences;
    private final SharedPreferences sharedPreferences;
    private final Context context;
    private String referralLink;
    private String shopLink;
    private String userAgent;

    /**
     * Static and in memory only: the values are shared across instances and go back to their
     * initial values when the process restarts.
     */
    private static boolean mUserSawOfferPopUp = false;
    private static boolean fullLessonResponse = false;
    private static boolean mUserHasAnActiveOffer;

    @Inject
    public VellevoSettings(Context context) {
        super();
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(PREFERENCE_TARGET, Context.MODE_PRIVATE);
        // The secure store's password is a fixed prefix joined with the salt.
        this.securePreferences = new SecurePreferences(context, PREFERENCE_SECURE, "android_id" + PackageInvisible.SALT, true);
    }

    public synchronized void setLogin(Login login) {
        // Null is rejected rather than stored, so a null from getLogin means only that nothing was
        // saved or the login was cleared.
        if (When.isNull(login))
            throw new NullArgumentException("The Login object must not be null");
        String json = GSONUtils.toJson(login);
        securePreferences.put(KEY_LOGIN, json);
    }

    public synchronized Login getLogin() {
        String json = securePreferences.getString(KEY_LOGIN);
        return When.notNull(json) ? GSONUtils.fromJson(json, Login.class) : null;
    }

    public synchronized void setIsValid(Boolean isValid) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_VALID, isValid);
        editor.apply();
    }

    public synchronized Boolean getIsValid() {
        return sharedPreferences.getBoolean(KEY_IS_VALID, false);
    }

    /**
     * Logging out also deletes the offline lessons and resets the counters in "vellevo_pref".
     */
    public void clearLogin() {
        // Besides removing the login, this drops the cached referral link, deletes offline
        // lessons, and resets two vellevo_pref counters and the validity flag.
        if (securePreferences.containsKey(KEY_LOGIN))
            securePreferences.removeValue(KEY_LOGIN);
        referralLink = null;

        Context c = getContext();

        // delete offline lessons
        LessonSaveHelper.clearLessonsDirectory(c);
        LessonSaver.clearHomeLesson(c);
        LessonSaver.clearPreviousLesson(c);

        SharedPreferences.Editor editor = c.getSharedPreferences("vellevo_pref", Context.MODE_PRIVATE).edit();
        editor.putInt("numberemailsdone", 0);
        editor.putInt("opening_count", 0);
        // setIsValid writes to the app preference file on its own, separately from the
        // vellevo_pref editor applied on the next line.
        setIsValid(false); // Clear also the user validity
        editor.apply();
    }

    /**
     * Empties every configuration in the .configs file that VellevoConfig reads, and returns
     * current and previous product to 0, the default both getters report.
     */
    public void clearProducts() {
        SharedPreferences p = context.getSharedPreferences(VellevoSettings.getPackageName() + ".configs", Context.MODE_PRIVATE);
        p.edit().clear().apply();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_CURRENT_PRODUCT, 0);
        editor.putInt(KEY_PREVIOUS_PRODUCT, 0);
        editor.apply();
    }

    public String getUserAgent() {
        // Built once and cached. A NameNotFoundException leaves the plain system agent cached,
        // without the app details.
        if (When.isNull(this.userAgent)) {
            this.userAgent = System.getProperty("http.agent");
            try {
                PackageInfo pinfo = this.getContext().getPackageManager().getPackageInfo(this.getContext().getPackageName(), 0);

                StringBuilder sb = new StringBuilder();
                sb.append("; ").append(this.getContext().getString(R.string.app_name).replace("ç", "c"))
                        .append(" ").append(pinfo.versionName)
                        .append("; ").append(this.getContext().getPackageName()).append(")");
                // Every closing parenthesis in the system agent is replaced, e.g. "(Linux; U)"
                // becomes "(Linux; U; <app name with ç as c> <versionName>; <package>)".
                this.userAgent = this.userAgent.replace(")", sb.toString());
            } catch (PackageManager.NameNotFoundException e) {
                // Ignored.
            }
        }

        return this.userAgent;
    }

    /**
     * While the dialog is allowed, every call increments the counter. With a threshold of 9, calls
     * one to nine return false and the tenth and later return true, until showRateUsDialogNextTime
     * resets the count. After dontShowRateUsDialog, it returns false without counting.
     */
    public boolean isShowRateUsDialog() {
        boolean result = isCanShowRateUsDialog();
        if (result) {
            int count = this.sharedPreferences.getInt(KEY_RATE_THIS_APP_COUNTER, 0);
            result = count >= RATE_US_SHOW_DIALOG_COUNT;
            SharedPreferences.Editor editor = this.sharedPreferences.edit();
            editor.putInt(KEY_RATE_THIS_APP_COUNTER, ++count);
            editor.apply();
        }
        return result;
    }

    private boolean isCanShowRateUsDialog() {
        // Defaults to true, so the dialog stays allowed until dontShowRateUsDialog stores false.
        return this.sharedPreferences.getBoolean(KEY_RATE_DONT_SHOW, true);
    }

    public void dontShowRateUsDialog() {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(KEY_RATE_DONT_SHOW, false);
        editor.apply();
    }

    public void showRateUsDialogNextTime() {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(KEY_RATE_THIS_APP_COUNTER, 0);
        editor.apply();
    }

    public void setIabLock(ServiceLock lock) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString(KEY_IAB_SERVICE_LOCK, lock.name());
        editor.apply();
    }

    public ServiceLock getIabLock() {
        // Defaults to NONE when nothing is stored; valueOf throws if the stored name matches no
        // constant.
        String lock = this.sharedPreferences.getString(KEY_IAB_SERVICE_LOCK, ServiceLock.NONE.name());
        return ServiceLock.valueOf(lock);
    }

    public synchronized void setLessonAnswersJson(String json) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString(KEY_LESSON_ANSWERS_JSON, json);
        editor.apply();
    }

    public synchronized String getLessonAnswersJson() {
        // Returns an empty string, not null, when no answers are stored; the post URL getter below
        // does the same.
        return this.sharedPreferences.getString(KEY_LESSON_ANSWERS_JSON, "");
    }

    public synchronized void setLessonAnswersPostUrl(String postUrl) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString(KEY_LESSON_ANSWERS_POST_URL, postUrl);
        editor.apply();
    }

    public synchronized String getLessonAnswersPostUrl() {
        return this.sharedPreferences.getString(KEY_LESSON_ANSWERS_POST_URL, "");
    }

    public synchronized void setLesson(String lessonJson) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString(KEY_LESSON, lessonJson);
        editor.apply();
    }

    /**
     * Storing the current version code next to the id lets getFcmRegistrationId detect an app
     * update.
     */
    public void setFcmRegistrationId(String registrationId) {
        this.securePreferences.put(KEY_FCM_REGISTRATION_ID, registrationId);
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(KEY_FCM_APP_VERSION, getVersionCode());
        editor.apply();
    }

    public void clearFcmRegistrationId() {
        if (this.securePreferences.containsKey(KEY_FCM_REGISTRATION_ID))
            this.securePreferences.removeValue(KEY_FCM_REGISTRATION_ID);

        if (this.sharedPreferences.contains(KEY_FCM_APP_VERSION)) {
            SharedPreferences.Editor editor = this.sharedPreferences.edit();
            editor.remove(KEY_FCM_APP_VERSION);
            editor.apply();
        }
    }

    /**
     * Returns null when no id is stored or the stored version differs from the running one, e.g.
     * an id saved under 160 reads as null under 161. The MIN_VALUE default makes a missing version
     * never match.
     */
    public String getFcmRegistrationId() {
        String registrationId = this.securePreferences.getString(KEY_FCM_REGISTRATION_ID);
        if (When.isNull(registrationId))
            return null;

        int registeredVersion = this.sharedPreferences.getInt(KEY_FCM_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != getVersionCode())
            return null;

        return registrationId;
    }

    /**
     * A missing own package is treated as impossible and rethrown as an unchecked exception.
     */
    private int getVersionCode() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Uses this class's Java package, which here differs from the application id, so preference
     * names do not follow the installed package name.
     */
    public static String getPackageName() {
        return VellevoSettings.class.getPackage().getName();
    }

    /**
     * Referral and shop links are kept only on this instance and are lost when the process
     * restarts; clearLogin resets only the referral link.
     */
    public void setReferralLink(String url) {
        this.referralLink = url;
    }

    public void setShopLink(String url) {
        this.shopLink = url;
    }

    public String getReferralLink() {
        return this.referralLink;
    }

    public String getShopLink() {
        return this.shopLink;
    }

    public boolean getUserHasAnActiveOffer() { return mUserHasAnActiveOffer; }

    public void setUserHasAnActiveOffer(boolean userHasAnActiveOffer) {
        mUserHasAnActiveOffer = userHasAnActiveOffer;
    }

    public void setUserSawOfferPopUp(boolean sawPopUp) {
        mUserSawOfferPopUp = sawPopUp;
    }

    public boolean getUserSawOfferPopUp() { return mUserSawOfferPopUp; }

    public boolean getFullLessonResponse() { return fullLessonResponse; }

    public void setFullLessonResponse(boolean full) { fullLessonResponse =  full; }

    /**
     * VellevoConfig reads this index to choose its stored configuration and its properties asset.
     */
    public void setCurrentProduct(int product) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(KEY_CURRENT_PRODUCT, product);
        editor.apply();
    }

    public int getCurrentProduct() { return this.sharedPreferences.getInt(KEY_CURRENT_PRODUCT, 0); }

    public void setPreviousProduct(int product) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(KEY_PREVIOUS_PRODUCT, product);
        editor.apply();
    }

    public int getPreviousProduct() { return this.sharedPreferences.getInt(KEY_PREVIOUS_PRODUCT, 0); }

    public void setHasStartedLesson(boolean has) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(KEY_HAS_STARTED_LESSON, has);
        editor.apply();
    }

    public boolean getHasStartedLesson() { return this.sharedPreferences.getBoolean(KEY_HAS_STARTED_LESSON, false); }

    /**
     * The flush, lesson refresh and started-lesson flags are persisted plain booleans that read
     * false until set.
     */
    public boolean getFlushData() { return this.sharedPreferences.getBoolean(FLUSH_KEY, false); }

    public void setFlushData(boolean shouldFlush) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(FLUSH_KEY, shouldFlush);
        editor.apply();
    }

    public void setNeedsLessonRefresh(boolean needsRefresh) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(KEY_NEEDS_LESSON_REFRESH, needsRefresh);
        editor.apply();
    }

    public boolean getNeedsLessonRefresh() { return this.sharedPreferences.getBoolean(KEY_NEEDS_LESSON_REFRESH, false); }

}
