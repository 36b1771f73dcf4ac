package com.vellevo.ggmobile.reception;

/**
 * An enumeration that resume reception weekdays.
 */
public enum ReceptionDay {

    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY;

    /**
     * Get a reception day according to his weekday index.
     * @param index The reception day as an integer.
     * @return One of case ReceptionDay.
     */
    public static ReceptionDay getByIndex(final int index) {
        // Any index outside 0..6, negative included, falls back to MONDAY instead of throwing.
        ReceptionDay r;
        try {
            r = ReceptionDay.values()[index];
        } catch (Exception e) {
            r = MONDAY;
        }
        return r;
    }
}
