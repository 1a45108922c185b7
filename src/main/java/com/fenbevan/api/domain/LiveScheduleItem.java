/*
 * One entry of a live schedule with public start, finish, name and rating fields. Entries are
 * ordered by start time alone.
 */
package com.fenbevan.api.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LiveScheduleItem implements Comparable<LiveScheduleItem> {

    public Long mediaId;
    public Date startTime;
    public Date finishTime;
    public String name;
    public String rating;
    public boolean currentShow;

    /**
     * Each timestamp is cut to whole seconds before the subtraction. For example, a start at 0.9 s
     * and a finish at 2.1 s give 2, not 1.
     */
    public long getDurationSeconds() {
        return finishTime.getTime() / 1000 - startTime.getTime() / 1000;
    }

    public String getTimeFrame() {
        if (startTime != null && finishTime != null) {
            // Times use the default time zone, and Locale.US keeps the digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
            return sdf.format(startTime) + " - " + sdf.format(finishTime);
        }
        return "";
    }

    @Override
    public int compareTo(LiveScheduleItem another) {
        if (this.startTime.before(another.startTime))
            return -1;
        else if (this.startTime.after(another.startTime))
            return 1;
        else
            return 0;
    }
}
