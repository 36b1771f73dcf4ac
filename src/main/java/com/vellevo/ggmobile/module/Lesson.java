/*
 * Lesson models one lesson as Gson reads it from server JSON and as it moves between Android
 * components in a Parcel. Gson fills the annotated fields through the no-arg constructor, while
 * the Parcel constructor and writeToParcel copy most of them in one fixed order that both must
 * keep. Equality and the cached hash rest on the lesson URL and on the ID that getId cuts out of
 * it. Small helpers turn the int flags and status into booleans, and changeImageUrl repoints the
 * image at a file in the lesson's local directory.
 */
package com.vellevo.ggmobile.module;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.vellevo.ggmobile.api.json.ReceptionDaysJson;
import com.vellevo.ggmobile.api.json.StatCacheJson;
import com.vellevo.ggmobile.lesson.LessonSaveHelper;
import com.vellevo.ggmobile.utils.FileUtils;
import com.vellevo.ggmobile.utils.When;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Lesson implements Parcelable {

    public static final String KEY_EXTRA        = "com.vellevo.ggmobile.module.LESSON";
    public static final String KEY_EXTRA_HOME   = "com.vellevo.ggmobile.module.LESSON_HOME";
    public static final String KEY_URLS         = "lessonURLs";
    public static final String KEY_LESSON_ID    = "lessonId";
    public static final String TYPE_CORRECTION  = "F";
    public static final String TYPE_LESSON      = "L";
    public static final String TYPE_VOCABULARY  = "FOFF";

    @SerializedName("can_suggest_subscription_upgrade")
    private boolean             canSuggestUpgrade;
    @SerializedName("correction_url")
    private String              correctionUrl;
    @SerializedName("date_done_text")
    private String              dateDoneText;
    @SerializedName("debug_state")
    private int                 debugState;
    @SerializedName("description")
    private String              description;
    /**
     * Int flag from JSON; hasVocabulary() counts only the value 1 as true.
     */
    @SerializedName("has_vocabulary")
    private int                 hasVocabulary;
    @SerializedName("html_header")
    private String              htmlHeader;
    @SerializedName("http_host")
    private String              htmlHost;
    /**
     * Read from "image" and set through setImageUrlTail; getImageUrl does not return it, since
     * that getter reads imageSrc.
     */
    @SerializedName("image")
    private String              imageUrl;
    @SerializedName("image_src_hq")
    private String              imageHQ;
    /**
     * The image source that getImageUrl, setImageUrl and changeImageUrl all work on.
     */
    @SerializedName("src2x")
    private String              imageSrc;
    /**
     * Kept as a String, not a boolean, both in JSON and in the parcel.
     */
    @SerializedName("is_bounced")
    private String              isBounced;
    @SerializedName("is_first_lesson")
    private boolean             isFirstLesson;
    /**
     * Int flag; isStored() counts only the value 1 as true.
     */
    @SerializedName("is_stored")
    private int                 isStored;
    @SerializedName("lesson_url")
    private String              lessonUrl;
    @SerializedName("max_allowed_delivery_days")
    private int                 maxDeliveryDays;
    /**
     * Stays -1 when the JSON has no such key, because Gson builds Lesson through the no-arg
     * constructor and so keeps this initializer.
     */
    @SerializedName("nb_days_left_of_test")
    private int                 nbDaysLeft = -1;
    @SerializedName("next_lesson_text")
    private String              nextLesson;
    @SerializedName("post_url")
    private String              postUrl;
    @SerializedName("referral_link")
    private String              referralLink;
    @SerializedName("score_in_percentage")
    private String              scorePercentage;
    @SerializedName("score_text")
    private String              scoreText;
    @SerializedName("sent_date")
    private String              sentDate;
    @SerializedName("shoplink")
    private String              shopLink;
    @SerializedName("status")
    private String              status;
    /**
     * statcache, thumbnailSrc and recDays come only from JSON; writeToParcel does not write them,
     * so a Lesson rebuilt from a parcel has them null.
     */
    @SerializedName("statcache")
    private StatCacheJson       statcache;
    @SerializedName("thumbnail_src")
    private String              thumbnailSrc;
    @SerializedName("title")
    private String              title;
    @SerializedName("vocabulary_url")
    private String              vocabularyUrl;
    @SerializedName("welcome_text")
    private String              welcomeText;
    @SerializedName("days")
    private ReceptionDaysJson   recDays;
    
    /**
     * Cached result of hashCode; 0 means not yet computed, and volatile makes a value stored by
     * one thread visible to others.
     */
    private volatile int        hashCode = 0;
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side shifts every later value. Booleans come back from bytes, where only 1
     * means true.
     */
    public Lesson(Parcel parcel) {
        setStatus(parcel.readString());
        setSentDate(parcel.readString());
        setTitle(parcel.readString());
        setWelcomeText(parcel.readString());
        setDescription(parcel.readString());
        setScoreText(parcel.readString());
        setDateDoneText(parcel.readString());
        setScorePercentage(parcel.readString());
        // setImageUrlTail fills imageUrl, the "image" field, and setImageUrl two lines below fills
        // imageSrc, matching the imageUrl, imageHQ, imageSrc write order.
        setImageUrlTail(parcel.readString());
        setImageHQ(parcel.readString());
        setImageUrl(parcel.readString());
        setHtmlHeader(parcel.readString());
        setHtmlHost(parcel.readString());
        setLessonUrl(parcel.readString());
        setPostUrl(parcel.readString());
        setVocabularyUrl(parcel.readString());
        setCorrectionUrl(parcel.readString());
        setDebugState(parcel.readInt());
        setHasVocabulary(parcel.readInt());
        setFirstLesson(parcel.readByte() == 1);
        setReferralLink(parcel.readString());
        setIsStored(parcel.readInt());
        setShopLink(parcel.readString());
        setCanSuggestUpgrade(parcel.readByte() == 1);
        setNbDaysLeft(parcel.readInt());
        setNextLesson(parcel.readString());
        setMaxDeliveryDays(parcel.readInt());
        setIsBounced(parcel.readString());
    }

    /**
     * Gson creates instances through this constructor, which keeps field initializers such as
     * nbDaysLeft = -1.
     */
    public Lesson() {
        super();
    }

    public static final Parcelable.Creator<Lesson> CREATOR = new Parcelable.Creator<Lesson>() {

        public Lesson createFromParcel(Parcel parcel) {
            return new Lesson(parcel);
        }

        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Built from the lesson URL and the ID derived from it, the same two values equals compares,
     * so equal lessons hash alike. The value is computed once and then reused; a result of exactly
     * 0 cannot be told apart from the unset cache and is recomputed on each call.
     */
    @Override
    public int hashCode() {
        int hash = this.hashCode;
        if (hash == 0) {
            HashCodeBuilder builder = new HashCodeBuilder(17, 31);
            builder.append(getLessonUrl());
            builder.append(getId());
            this.hashCode = hash = builder.toHashCode();
        }
        return hash;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (this == other) {
            return true;
        } else if (!(other instanceof Lesson)) {
            return false;
        }
        
        // Two lessons match when both lesson URLs and both IDs are equal; two lessons with null
        // URLs also match, since both IDs are then null.
        Lesson rhs = (Lesson) other;
        EqualsBuilder builder = new EqualsBuilder();
        builder.append(getLessonUrl(), rhs.getLessonUrl());
        builder.append(getId(), rhs.getId());
        return builder.isEquals();
    }

    /**
     * This write order is the contract with the Parcel constructor; booleans go out as byte 1 or
     * 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(status);
        parcel.writeString(sentDate);
        parcel.writeString(title);
        parcel.writeString(welcomeText);
        parcel.writeString(description);
        parcel.writeString(scoreText);
        parcel.writeString(dateDoneText);
        parcel.writeString(scorePercentage);
        parcel.writeString(imageUrl);
        parcel.writeString(imageHQ);
        parcel.writeString(imageSrc);
        parcel.writeString(htmlHeader);
        parcel.writeString(htmlHost);
        parcel.writeString(lessonUrl);
        parcel.writeString(postUrl);
        parcel.writeString(vocabularyUrl);
        parcel.writeString(correctionUrl);
        parcel.writeInt(debugState);
        parcel.writeInt(hasVocabulary);
        parcel.writeByte((byte) (isFirstLesson ? 1 : 0));
        parcel.writeString(referralLink);
        parcel.writeInt(isStored);
        parcel.writeString(shopLink);
        parcel.writeByte((byte) (canSuggestUpgrade ? 1 : 0));
        parcel.writeInt(nbDaysLeft);
        parcel.writeString(nextLesson);
        parcel.writeInt(maxDeliveryDays);
        parcel.writeString(isBounced);
    }

    public String getStatus() {
        return status;
    }

    public String getSentDate() {
        return sentDate;
    }

    public String getTitle() {
        return title;
    }

    public String getWelcomeText() {
        return welcomeText;
    }

    public String getDescription() {
        return description;
    }

    public String getScoreText() {
        return scoreText;
    }

    public String getDateDoneText() {
        return dateDoneText;
    }

    public String getScorePercentage() {
        return scorePercentage;
    }

    /**
     * Returns imageSrc (from "src2x"), not the imageUrl field read from "image".
     */
    public String getImageUrl() {
        return imageSrc;
    }
    
    public String getImageHQ() {
        return imageHQ;
    }

    public String getThumbnailUrl() {
        return thumbnailSrc;
    }

    public String getHtmlHost() {
        return htmlHost;
    }

    public String getLessonUrl() {
        return lessonUrl;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public String getVocabularyUrl() {
        return vocabularyUrl;
    }

    public String getCorrectionUrl() {
        return correctionUrl;
    }

    public String getReferralLink() {
        return referralLink;
    }

    public StatCacheJson getStatCache() {
        return statcache;
    }

    public ReceptionDaysJson getReceptionDays() {
        return recDays;
    }

    public String getShopLink() {
        return shopLink;
    }

    public String getNextLesson() {
        return nextLesson;
    }

    public boolean getCanSuggestUpgrade() {
        return canSuggestUpgrade;
    }

    public int getNbDaysLeft() {
        return nbDaysLeft;
    }

    public String getIsBounced() {
        return isBounced;
    }

    public void setNextLesson(String nextLesson) {
        this.nextLesson = nextLesson;
    }

    public void setCanSuggestUpgrade(boolean canSuggestUpgrade) {
        this.canSuggestUpgrade = canSuggestUpgrade;
    }

    public void setNbDaysLeft(int nbDaysLeft) {
        this.nbDaysLeft = nbDaysLeft;
    }

    public int getMaxDeliveryDays() {
        return maxDeliveryDays;
    }

    public void setMaxDeliveryDays(int maxDeliveryDays) {
        this.maxDeliveryDays = maxDeliveryDays;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSentDate(String sentDate) {
        this.sentDate = sentDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWelcomeText(String welcomeText) {
        this.welcomeText = welcomeText;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setScoreText(String scoreText) {
        this.scoreText = scoreText;
    }

    public void setDateDoneText(String dateDoneText) {
        this.dateDoneText = dateDoneText;
    }

    public void setScorePercentage(String scorePercentage) {
        this.scorePercentage = scorePercentage;
    }

    public void setImageUrl(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public void setImageHQ(String imageHQ) {
        this.imageHQ = imageHQ;
    }
    
    public void setImageUrlTail(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setHtmlHeader(String htmlHeader) {
        this.htmlHeader = htmlHeader;
    }

    public void setHtmlHost(String htmlHost) {
        this.htmlHost = htmlHost;
    }

    public void setLessonUrl(String lessonUrl) {
        this.lessonUrl = lessonUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public void setVocabularyUrl(String vocabularyUrl) {
        this.vocabularyUrl = vocabularyUrl;
    }

    public void setCorrectionUrl(String correctionUrl) {
        this.correctionUrl = correctionUrl;
    }

    public void setDebugState(int debugState) {
        this.debugState = debugState;
    }

    public void setHasVocabulary(int hasVocabulary) {
        this.hasVocabulary = hasVocabulary;
    }

    public void setFirstLesson(boolean isFirstLesson) {
        this.isFirstLesson = isFirstLesson;
    }

    public void setReferralLink(String referralLink) {
        this.referralLink = referralLink;
    }

    public void setIsStored(int isStored) {
        this.isStored = isStored;
    }

    public void setShopLink(String shopLink) {
        this.shopLink = shopLink;
    }

    public void setIsBounced(String isBounced) {
        this.isBounced = isBounced;
    }

    /**
     * True only for 1; 0, negative or any other value gives false.
     */
    public boolean hasVocabulary() {
        return hasVocabulary == 1;
    }

    /**
     * True when When.notNull accepts the status and it equals "A" in any letter case, for example
     * "a"; otherwise false.
     */
    public boolean hasCorrection() {
        return When.notNull(getStatus()) ? getStatus().equalsIgnoreCase("A") : false;
    }

    /**
     * Decided solely by When.isUsable on the lesson URL.
     */
    public boolean isFullLesson() {
        return When.isUsable(getLessonUrl());
    }

    /**
     * Like hasVocabulary, only an isStored value of 1 gives true.
     */
    public boolean isStored() {
        return (isStored == 1) ? true : false;
    }

    public String getId() {
        return getId(this);
    }

    /**
     * Extracts the part between "show-lesson/" and "/L.json" from the first matching stretch of
     * the lesson URL, with no spaces allowed inside. For example ".../show-lesson/abc123/L.json"
     * matches "show-lesson/abc123/L.json" and yields "abc123"; a nested path such as
     * "show-lesson/a/b/L.json" yields "a/b". Returns null for a null URL or when nothing matches.
     */
    public static String getId(Lesson lesson) {
        String regex = "(show-lesson/[^ ]*/L.json)";
        String id;

        if (lesson.getLessonUrl() == null) {
            return null;
        }

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(lesson.getLessonUrl());

        // find() takes only the first match in the URL.
        if (matcher.find()) {
            id = matcher.group();
            id = id.replace("show-lesson/", "");
            id = id.replace("/L.json", "");
            return id;
        }
        return null;
    }

    /**
     * Changes this object in place and returns it, so the call can be chained; hashCode and equals
     * are unaffected because they do not use imageSrc.
     */
    public Lesson changeImageUrl(Context context) {

        if (LessonSaveHelper.getLessonDirectory(context, this) != null) {
            imageSrc = "file://" + LessonSaveHelper.getLessonDirectory(context, this).getAbsolutePath()
                    + File.separator + FileUtils.getFileNameFromPath(imageSrc);
        }
        return this;
    }
}
