/*
 * Describes one live channel: its identity, access and favorite flags, thumbnail, schedule
 * offsets, its File streams and an optional current LiveShow. isSchedule is true only while a
 * current show is attached. getPreferredFile picks an mp4 bitrate by first mapping the request to
 * a preferred value and then falling back to the largest bitrate not above the request. The Parcel
 * constructor and writeToParcel share one fixed field order, in which each of the two nullable
 * trailing fields is preceded by a presence byte.
 */
package com.fenbevan.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiveChannel implements Parcelable {

    private Long id;
    private String name;
    private boolean allowed;
    private boolean favorite;
    private String format;
    private String thumb;
    private long allowedScheduleOffsetBefore;
    private long allowedScheduleOffsetAfter;
    private String minAllowedTzName;
    private List<File> files;
    /**
     * Starts null, so isSchedule returns false until setCurrentShow or the Parcel constructor
     * supplies a show.
     */
    private LiveShow currentShow = null;
    
    public boolean isSchedule() {
        return getCurrentShow() != null;
    }

    public LiveChannel() {
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. Booleans come back from ints,
     * where 1 means true and any other value means false.
     */
    public LiveChannel(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.allowed = in.readInt() == 1;
        this.favorite = in.readInt() == 1;
        this.format = in.readString();
        this.thumb = in.readString();
        this.allowedScheduleOffsetBefore = in.readLong();
        this.allowedScheduleOffsetAfter = in.readLong();
        // A fresh list is created first because readTypedList fills an existing list using
        // File.CREATOR.
        this.files = new ArrayList<File>();
        in.readTypedList(this.files, File.CREATOR);
        // A byte of 1 means a LiveShow follows; any other byte leaves currentShow null, which
        // matches the 0 written for a missing show.
        if (in.readByte() == (byte) 1)
            this.currentShow = in.readParcelable(LiveShow.class.getClassLoader());
        else 
            this.currentShow = null;
        if (in.readByte() == (byte) 1)
            this.minAllowedTzName = in.readString();
        else
            this.minAllowedTzName = null;
    }
    
    public long getAllowedScheduleOffsetBefore() {
        return allowedScheduleOffsetBefore;
    }

    public void setAllowedScheduleOffsetBefore(long allowedScheduleOffsetBefore) {
        this.allowedScheduleOffsetBefore = allowedScheduleOffsetBefore;
    }

    public long getAllowedScheduleOffsetAfter() {
        return allowedScheduleOffsetAfter;
    }

    public void setAllowedScheduleOffsetAfter(long allowedScheduleOffsetAfter) {
        this.allowedScheduleOffsetAfter = allowedScheduleOffsetAfter;
    }

    public String getMinAllowedTzName() {
        return minAllowedTzName;
    }

    public void setMinAllowedTzName(String minAllowedTzName) {
        this.minAllowedTzName = minAllowedTzName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }
    
    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public LiveShow getCurrentShow() {
        return currentShow;
    }

    public void setCurrentShow(LiveShow currentShow) {
        this.currentShow = currentShow;
    }

    @Override
    public String toString() {
        return name;
    }
    
    /**
     * Returns null when no file has the mp4 format. Otherwise it returns a new File built from
     * "mp4" and the chosen bitrate, not one of the stored entries.
     */
    public File getPreferredFile(int bitrate) {
        List<Integer> bitrates = new ArrayList<>();
        for (File f : files) {
            if (f.getFormat().equals("mp4")) {
                bitrates.add(f.getBitrate());
            }
        }
        if (!bitrates.isEmpty()) {
            // map the requested bitrate to the preferred stream bitrate
            int preferred = 800;
            if (bitrate == 400) {
                preferred = 500;
            } else if (bitrate == 800) {
                preferred = 800;
            } else if (bitrate == 1200) {
                preferred = 1200;
            }
            if (bitrates.contains(preferred)) {
                return new File("mp4", preferred);
            } else {
                // search for max smaller bitrate
                Integer[] array = bitrates.toArray(new Integer[]{});
                Arrays.sort(array);
                // The search starts from the smallest bitrate, so the smallest is returned if none
                // is at or below the request. Example: with bitrates 300, 700 and 1500, a request
                // of 1000 maps to 800, which is absent; max starts at 300, rises to 700, skips
                // 1500 and gives 700. A request of 200 also maps to 800 and returns 300.
                int max = array[0];
                for (int b : bitrates) {
                    if (b > max && b <= bitrate) {
                        max = b;
                    }
                }
                return new File("mp4", max);
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the layout that the Parcel constructor reads. Booleans are written as
        // the ints 1 or 0.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.allowed ? 1 : 0);
        dest.writeInt(this.favorite ? 1 : 0);
        dest.writeString(this.format);
        dest.writeString(this.thumb);
        dest.writeLong(this.allowedScheduleOffsetBefore);
        dest.writeLong(this.allowedScheduleOffsetAfter);
        dest.writeTypedList(files);
        // A presence byte of 0 or 1 comes before the optional current show, so the reader knows
        // whether a LiveShow follows.
        if (currentShow == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeParcelable(this.currentShow, flags);
        }
        // The optional time zone name uses the same presence-byte scheme and is written and read
        // last.
        if (this.minAllowedTzName == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeString(this.minAllowedTzName);
        }
    }

    public static final Parcelable.Creator<LiveChannel> CREATOR = new Parcelable.Creator<LiveChannel>() {
        public LiveChannel createFromParcel(Parcel source) {
            return new LiveChannel(source);
        }

        public LiveChannel[] newArray(int size) {
            return new LiveChannel[size];
        }
    };
}
