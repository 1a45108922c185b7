/*
 * Carries a code string together with a Dealer and a User so the three can travel through an
 * Android Parcel. The write order in writeToParcel and the read order in the private Parcel
 * constructor must stay identical.
 */
package com.fenbevan.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthInfo implements Parcelable {

    public String code;
    public Dealer dealer;
    public User user;

    public AuthInfo(String code, Dealer dealer, User user) {
        this.code = code;
        this.dealer = dealer;
        this.user = user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeParcelable(this.dealer, flags);
        dest.writeParcelable(this.user, flags);
    }

    private AuthInfo(Parcel in) {
        this.code = in.readString();
        // These reads mirror the writes one for one. Each nested object is read with its own
        // class's loader so the Parcel can locate that class's CREATOR.
        this.dealer = in.readParcelable(Dealer.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
    }

    public static final Parcelable.Creator<AuthInfo> CREATOR = new Parcelable.Creator<AuthInfo>() {
        public AuthInfo createFromParcel(Parcel source) {
            return new AuthInfo(source);
        }

        public AuthInfo[] newArray(int size) {
            return new AuthInfo[size];
        }
    };
}
