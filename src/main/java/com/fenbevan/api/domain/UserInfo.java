/*
 * Holds an account's user name, email, plan name and status, balance, live-recording limitation
 * and optional Dealer, and moves them across a Parcel. writeToParcel and the protected Parcel
 * constructor follow the same fixed order. The first five fields are written unconditionally,
 * while each of the last two nullable fields gets a presence byte. Getters expose every field, and
 * there are no setters.
 */
package com.fenbevan.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {

    private String userName;
    private String safeEmail;
    private String planName;
    private int planStatus;
    private double balance;
    private String limitationLiveRecording;
    private Dealer dealer;
    
    public UserInfo(String userName, String safeEmail, String planName, int planStatus, double balance, String limitationLiveRecording, Dealer dealer) {
        this.userName = userName;
        this.safeEmail = safeEmail;
        this.planName = planName;
        this.planStatus = planStatus;
        this.balance = balance;
        this.limitationLiveRecording = limitationLiveRecording;
        this.dealer = dealer;
    }

    public String getUsername() {
        return userName;
    }

    public String getSafeEmail() {
        return safeEmail;
    }

    public String getPlanName() {
        return planName;
    }
    
    public String getLimitationLiveRecording() {
        return limitationLiveRecording;
    }
    
    public int getPlanStatus() {
        return planStatus;
    }

    public double getBalance() {
        return balance;
    }

    public Dealer getDealer() {
        return dealer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userName);
        dest.writeString(this.safeEmail);
        dest.writeString(this.planName);
        dest.writeInt(this.planStatus);
        dest.writeDouble(this.balance);
        // Byte 0 means no limitation string follows and byte 1 means one does. The reader must
        // check this byte before reading, so that later fields stay aligned.
        if (this.limitationLiveRecording == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeString(this.limitationLiveRecording);
        }
        // The dealer uses the same scheme and is written as a nested Parcelable only when present.
        if (this.dealer == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeParcelable(this.dealer, flags);
        }
    }

    /**
     * Being protected, this constructor is reachable from subclasses and the package. It reads
     * strictly in writeToParcel's order, and any presence byte other than 1 leaves the optional
     * field null.
     */
    protected UserInfo(Parcel in) {
        this.userName = in.readString();
        this.safeEmail = in.readString();
        this.planName = in.readString();
        this.planStatus = in.readInt();
        this.balance = in.readDouble();
        if (in.readByte() == (byte) 1)
            this.limitationLiveRecording = in.readString();
        else
            this.limitationLiveRecording = null;
        if (in.readByte() == (byte) 1)
            this.dealer = in.readParcelable(Dealer.class.getClassLoader());
        else
            this.dealer = null;
    }

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
