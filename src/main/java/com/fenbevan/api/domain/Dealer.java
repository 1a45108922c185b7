/*
 * Holds a dealer's name, type, numeric id and three text fields, and flattens all six into a
 * Parcel as five strings followed by one int. The private constructor reads them back in exactly
 * that order.
 */
package com.fenbevan.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Dealer implements Parcelable {

    public String name;
    public String auth_screen_text1;
    public String auth_screen_text2;
    public String contact_screen_text;
    public String type;
    /**
     * The id is stored boxed, but it is written with writeInt, and the value from readInt is
     * autoboxed back into this field.
     */
    public Integer id;

    public Dealer(String name, String auth_screen_text1, String auth_screen_text2, String contact_screen_text, String type, Integer id) {
        this.name = name;
        this.auth_screen_text1 = auth_screen_text1;
        this.auth_screen_text2 = auth_screen_text2;
        this.contact_screen_text = contact_screen_text;
        this.type = type;
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.auth_screen_text1);
        dest.writeString(this.auth_screen_text2);
        dest.writeString(this.contact_screen_text);
        dest.writeString(this.type);
        dest.writeInt(this.id);
    }

    /**
     * Field order here must match writeToParcel because values are read by position. Adding a
     * field to only one of the two methods would shift every later value.
     */
    private Dealer(Parcel in) {
        this.name = in.readString();
        this.auth_screen_text1 = in.readString();
        this.auth_screen_text2 = in.readString();
        this.contact_screen_text = in.readString();
        this.type = in.readString();
        this.id = in.readInt();
    }

    public static final Parcelable.Creator<Dealer> CREATOR = new Parcelable.Creator<Dealer>() {
        public Dealer createFromParcel(Parcel source) {
            return new Dealer(source);
        }

        public Dealer[] newArray(int size) {
            return new Dealer[size];
        }
    };
}
