package com.vellevo.ggmobile.menu;

/**
 * One weekday row of the delivery days list: its label, the server field it is posted under, and
 * whether a lesson is delivered that day.
 */
public class Days {

    private final String day;
    private final String key;
    /**
     * Only active can change, as the user toggles the day; the label and key are fixed.
     */
    private boolean active;

    public Days(String day, String key, boolean active) {
        this.day = day;
        this.key = key;
        this.active = active;
    }

    public String getDay() {
        return day;
    }

    public String getKey() {
        return key;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
