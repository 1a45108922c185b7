/*
 * Pairs a code string with a User and parcels them as a string followed by a nested Parcelable.
 * The private constructor that CREATOR calls reads them back in the same order.
 */
package com.fenbevan.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class DealerLoginResponse implements Parcelable {

    public String code;
    public User user;

    public DealerLoginResponse(String code, User user) {
        this.code = code;
        this.user = user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeParcelable(this.user, flags);
    }

    private DealerLoginResponse(Parcel in) {
        this.code = in.readString();
        // Passing User's class loader lets the Parcel find User.CREATOR when it rebuilds the
        // nested object.
        this.user = in.readParcelable(User.class.getClassLoader());
    }

    public static final Parcelable.Creator<DealerLoginResponse> CREATOR = new Parcelable.Creator<DealerLoginResponse>() {
        public DealerLoginResponse createFromParcel(Parcel source) {
            return new DealerLoginResponse(source);
        }

        public DealerLoginResponse[] newArray(int size) {
            return new DealerLoginResponse[size];
        }
    };
}
