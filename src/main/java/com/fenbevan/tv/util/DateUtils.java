/*
 * Gives the current moment in a time zone named by a Joda-Time zone ID.
 */
package com.fenbevan.tv.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateUtils {

    public static DateTime getDateByTz(String tz) {
        // return date at given timezone
        return new DateTime().withZone( DateTimeZone.forID(tz));
    }
}
