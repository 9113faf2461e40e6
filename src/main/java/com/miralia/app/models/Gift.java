/*
 * Carries gid and four strings across an Android Parcel. The protected constructor reads gid,
 * name, email, description and phone in exactly the order writeToParcel writes them, so the two
 * must change together. CREATOR lets Parcel rebuild the object, as QRS does for its gift field.
 */
package com.miralia.app.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Gift implements Parcelable {
    public int gid = 0;
    public String name;
    public String email;
    public String description;
    public String phone;

    public Gift(){

    }
    protected Gift(Parcel in) {
        gid = in.readInt();
        name = in.readString();
        email = in.readString();
        description = in.readString();
        phone = in.readString();
    }

    public static final Creator<Gift> CREATOR = new Creator<Gift>() {
        @Override
        public Gift createFromParcel(Parcel in) {
            return new Gift(in);
        }

        @Override
        public Gift[] newArray(int size) {
            return new Gift[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gid);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(description);
        dest.writeString(phone);
    }

}
