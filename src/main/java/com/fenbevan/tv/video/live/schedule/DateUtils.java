/*
 * Gives the current time in whole Unix seconds, dropping milliseconds.
 */
package com.fenbevan.tv.video.live.schedule;

import org.joda.time.DateTime;

public class DateUtils {
    public static long getCurrentUnixTimestamp() {
        DateTime dt = new DateTime();
        return dt.getMillis() / 1000;
    }
}
