package com.zallalin.meteoallergie.utils;

import java.util.Calendar;

public class DateUtils {
    /**
     * A new Calendar at midnight of the current day.
     */
    public static Calendar today() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }
}
