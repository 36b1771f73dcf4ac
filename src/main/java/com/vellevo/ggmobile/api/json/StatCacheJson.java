/*
 * Holds learner statistics as strings: training time, level, average score, lessons completed and
 * participation rate. Each is mapped from its own JSON key. An object can be filled by Gson, built
 * by hand with four of the five values, or restored from a parcel. writeToParcel and the parcel
 * constructor share the order training time, level, average score, lessons completed,
 * participation rate.
 */
package com.vellevo.ggmobile.api.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class StatCacheJson implements Parcelable {
	
	@SerializedName("training_time")
	private String trainingTime;
	/**
	 * level comes from "StringGeneralLevelCurrent", while lessonsCompleted and participationRate
	 * come from "numberemailsdone" and "currentassiduity". Renaming a field does not change its
	 * JSON key.
	 */
	@SerializedName("StringGeneralLevelCurrent")
	private String level;
	@SerializedName("average_score")
	private String averageScore;
	@SerializedName("numberemailsdone")
	private String lessonsCompleted;
	@SerializedName("currentassiduity")
	private String participationRate;

	public StatCacheJson() {
	}
	
	/**
	 * Takes level first, unlike the parcel order, and leaves averageScore null.
	 */
	public StatCacheJson(String level, String trainingTime, String lessonsCompleted, String participationRate) {
		this.level = level;
		this.trainingTime = trainingTime;
		this.lessonsCompleted = lessonsCompleted;
		this.participationRate = participationRate;
	}
	
	/**
	 * Calls the setters in the order writeToParcel writes. All five values are strings, so
	 * swapping two reads would swap their values without any error.
	 */
	private StatCacheJson(Parcel in) {
		setTrainingTime(in.readString());
		setLevel(in.readString());
		setAverageScore(in.readString());
		setLessonsCompleted(in.readString());
		setParticipationRate(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(trainingTime);
		dest.writeString(level);
		dest.writeString(averageScore);
		dest.writeString(lessonsCompleted);
		dest.writeString(participationRate);
	}

	public static final Creator<StatCacheJson> CREATOR = new Creator<StatCacheJson>() {
		public StatCacheJson createFromParcel(Parcel in) {
			return new StatCacheJson(in);
		}
		public StatCacheJson[] newArray(int size) {
			return new StatCacheJson[size];
		}
	};
	
	public void setTrainingTime(String trainingTime) {
		this.trainingTime = trainingTime;
	}
	
	public String getTrainingTime() {
		return trainingTime;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getLevel() {
		return level;
	}
	
	public String getAverageScore() {
		return averageScore;
	}

	public void setAverageScore(String averageScore) {
		this.averageScore = averageScore;
	}
	
	public void setLessonsCompleted(String lessonsCompleted) {
		this.lessonsCompleted = lessonsCompleted;
	}
	
	public String getLessonsCompleted() {
		return lessonsCompleted;
	}
	
	public void setParticipationRate(String participationRate) {
		this.participationRate = participationRate;
	}
	
	public String getParticipationRate() {
		return participationRate;
	}
}
