/*
 * Order record that crosses Android Parcels together with two ticket lists and a scanned QRS. The
 * protected constructor must read fields in the same sequence writeToParcel writes them. That
 * sequence is not declaration order: entered, total and the two extras counters follow the two
 * ticket lists. Tickets and QRS are rebuilt through their own CREATOR and class loader.
 */
package com.miralia.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Orders implements Parcelable {
    public int id;
    public String firstname;
    public String lastname;
    public String fullname;
    public String re_fullname;
    public String phone;
    public String email;
    public String tz;
    public int status;
    public int event_id;

    /**
     * These counters start at 0 for new instances, and a parcel overwrites them with the values it
     * carries.
     */
    public int entered =0;
    public int total = 0;

    public int extrasQR;
    public int extrasQRUsed;

    public ArrayList<Tickets> tickets;
    public ArrayList<Tickets> extras;

    public QRS scannedQRS;

    public Orders() {

    }

    protected Orders(Parcel in) {
        id = in.readInt();
        firstname = in.readString();
        lastname = in.readString();
        fullname = in.readString();
        re_fullname = in.readString();
        phone = in.readString();
        email = in.readString();
        tz = in.readString();
        status = in.readInt();
        event_id = in.readInt();
        // A null list written by writeTypedList comes back null here, not empty.
        tickets = in.createTypedArrayList(Tickets.CREATOR);
        extras = in.createTypedArrayList(Tickets.CREATOR);
        entered = in.readInt();
        total = in.readInt();
        extrasQR = in.readInt();
        extrasQRUsed = in.readInt();
        // Read last, matching the final writeParcelable; a null scannedQRS round-trips as null.
        scannedQRS = in.readParcelable(QRS.class.getClassLoader());
    }

    public static final Creator<Orders> CREATOR = new Creator<Orders>() {
        @Override
        public Orders createFromParcel(Parcel in) {
            return new Orders(in);
        }

        @Override
        public Orders[] newArray(int size) {
            return new Orders[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(fullname);
        dest.writeString(re_fullname);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(tz);
        dest.writeInt(status);
        dest.writeInt(event_id);
        dest.writeTypedList(tickets);
        dest.writeTypedList(extras);
        dest.writeInt(entered);
        dest.writeInt(total);
        dest.writeInt(extrasQR);
        dest.writeInt(extrasQRUsed);
        dest.writeParcelable(scannedQRS, flags);
    }


}
