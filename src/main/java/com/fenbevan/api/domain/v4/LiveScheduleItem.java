/*
 * Represents one schedule slot with a start, a finish and a title. Items sort by start time only,
 * and they count as equal when both start and finish match, so the title plays no part in either.
 * The fields are public and may be null; getTimeFrame copes with that, but equals, hashCode,
 * compareTo and getDurationSeconds throw NullPointerException on a missing time.
 */
package com.fenbevan.api.domain.v4;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LiveScheduleItem implements Comparable< LiveScheduleItem >{

    public Date startTime;
    public String title;
    public Date finishTime;

    /**
     * Formats both times as 24-hour HH:mm in the device's default time zone. For example, 09:05
     * and 10:30 give "09:05 - 10:30". Locale.US keeps the digits ASCII. If either time is missing,
     * the result is an empty string.
     */
    public String getTimeFrame(){
        if (startTime != null && finishTime != null){
            SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm", Locale.US);
            String start = dateFormat.format(startTime);
            String finish = dateFormat.format(finishTime);
            return start + " - " + finish;
        }else{
            return "";
        }
    }

    public String getTitle(){
        return title;
    }

    public long getDurationSeconds(){
        // Truncates each time to whole seconds before subtracting. For example, a start at 1000 ms
        // and a finish at 2999 ms give 2 - 1 = 1 second.
        return finishTime.getTime()/1000 - startTime.getTime()/1000;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (!(o instanceof LiveScheduleItem)) return false;

        LiveScheduleItem other = (LiveScheduleItem) o;

        return startTime.equals(other.startTime) && finishTime.equals(other.finishTime);
    }

    @Override
    public int hashCode() {
        // Hashes startTime alone, which stays consistent with equals because equal items always
        // share a start time.
        return  startTime.hashCode();
    }

    @Override
    public int compareTo(LiveScheduleItem item) {
        // Ordering looks only at startTime. Two items with the same start return 0 whatever their
        // finish times are.
        if (this.startTime.before(item.startTime)){
            return -1;
        } else if (this.startTime.after(item.startTime)){
            return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return String.format("%s-%s %s", startTime, finishTime, title);
    }
}
