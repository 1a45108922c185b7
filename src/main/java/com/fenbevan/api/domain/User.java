/*
 * Parcelable holder of a signed-in user's id, name and tokens, so it can be passed between
 * activities; writeToParcel and the private Parcel constructor handle the four strings in the same
 * order.
 */
package com.fenbevan.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Signed-in user with the tokens the server issued (either token may be "").
 */
public class User implements Parcelable {

    public String id;
    public String username;
    public String accessToken;
    public String refreshToken;

    /**
     * The fields are public, so callers read the tokens directly, as the sign-in screens do with
     * accessToken and refreshToken.
     */
    public User(String id, String username, String accessToken, String refreshToken) {
        this.id = id;
        this.username = username;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the private constructor (id, username, access token, refresh
        // token); swapping two lines here would swap those values in the rebuilt User.
        dest.writeString(this.id);
        dest.writeString(this.username);
        dest.writeString(this.accessToken);
        dest.writeString(this.refreshToken);
    }

    private User(Parcel in) {
        this.id = in.readString();
        this.username = in.readString();
        this.accessToken = in.readString();
        this.refreshToken = in.readString();
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
