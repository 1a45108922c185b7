/*
 * Holds an unchanging title with start and end dates, and can pass through a Parcel. The dates are
 * written as epoch milliseconds and rebuilt with new Date, and getTimeFrame renders them as an
 * HH:mm range.
 */
package com.fenbevan.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LiveShow implements Parcelable {

    public final String title;
    public final Date startTime;
    public final Date endTime;

    public LiveShow(String title, Date startTime, Date endTime) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Returns an empty string when either date is null; otherwise it returns something like "19:00
     * - 20:30" in the default time zone.
     */
    public String getTimeFrame() {
        if (startTime != null && endTime != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
            return sdf.format(startTime) + " - " + sdf.format(endTime);
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        // Both dates are dereferenced here, so start and end must be set before a show is
        // parcelled.
        dest.writeLong(this.startTime.getTime());
        dest.writeLong(this.endTime.getTime());
    }

    public LiveShow(Parcel in) {
        this.title = in.readString();
        this.startTime = new Date(in.readLong());
        this.endTime = new Date(in.readLong());
    }

    public static final Parcelable.Creator<LiveShow> CREATOR = new Parcelable.Creator<LiveShow>() {
        public LiveShow createFromParcel(Parcel source) {
            return new LiveShow(source);
        }

        public LiveShow[] newArray(int size) {
            return new LiveShow[size];
        }
    };
}
