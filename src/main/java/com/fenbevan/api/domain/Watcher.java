/*
 * Holds the watcher block of the device-settings reply: an enabled flag, two integer timings and a
 * target URL. DeviceSettingsRequest builds it from JSON, and as a Parcelable it can be passed
 * between Android components. writeToParcel and the Parcel constructor must stay in step, since
 * both handle the fields in the same order: the flag as a byte, then postTimeout, postInterval and
 * url. CREATOR is the hook the framework uses to rebuild instances from a Parcel.
 */
package com.fenbevan.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Watcher implements Parcelable {

    private boolean enabled;
    private int postTimeout;
    private int postInterval;
    private String url;

    public Watcher(boolean enabled, int postTimeout, int postInterval, String url){
        this.enabled = enabled;
        this.postTimeout = postTimeout;
        this.postInterval =  postInterval;
        this.url = url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPostTimeout() {
        return postTimeout;
    }

    public void setPostTimeout(int postTimeout) {
        this.postTimeout = postTimeout;
    }

    public int getPostInterval() {
        return postInterval;
    }

    public void setPostInterval(int postInterval) {
        this.postInterval = postInterval;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * would silently swap the two ints or misalign the string read, because a Parcel stores no
     * field names. Any non-zero byte becomes true.
     */
    protected Watcher(Parcel in) {
        enabled = in.readByte() != 0;
        postTimeout = in.readInt();
        postInterval = in.readInt();
        url = in.readString();
    }

    /**
     * Required by Parcelable. createFromParcel delegates to the protected Parcel constructor, and
     * newArray returns an array of the given size with every slot null.
     */
    public static final Creator<Watcher> CREATOR = new Creator<Watcher>() {
        @Override
        public Watcher createFromParcel(Parcel in) {
            return new Watcher(in);
        }

        @Override
        public Watcher[] newArray(int size) {
            return new Watcher[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as one byte, 1 for true and 0 for false, and the Parcel
        // constructor turns it back into a boolean.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(postTimeout);
        dest.writeInt(postInterval);
        dest.writeString(url);
    }
}
