/*
 * Value pair of a stream's format and bitrate that can travel in an Intent or Bundle:
 * writeToParcel writes the two fields, and CREATOR rebuilds a File from them through the private
 * Parcel constructor.
 */
package com.fenbevan.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stream of a media or live channel: its format and bitrate.
 */
public class File implements Parcelable {

    private String format;
    private int bitrate;

    public File(String format, int bitrate) {
        this.format = format;
        this.bitrate = bitrate;
    }

    public String getFormat() {
        return format;
    }

    public int getBitrate() {
        return bitrate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads the fields back in this order, so format must be written
        // before bitrate.
        dest.writeString(this.format);
        dest.writeInt(this.bitrate);
    }

    private File(Parcel in) {
        this.format = in.readString();
        this.bitrate = in.readInt();
    }

    /**
     * Android looks this static field up by name when unparcelling; newArray gives an array of
     * nulls of the asked size.
     */
    public static final Parcelable.Creator<File> CREATOR = new Parcelable.Creator<File>() {
        public File createFromParcel(Parcel source) {
            return new File(source);
        }

        public File[] newArray(int size) {
            return new File[size];
        }
    };
}
