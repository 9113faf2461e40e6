/*
 * Scanned QR record that crosses Android Parcels, nesting an optional Gift, an Orders and a
 * Tickets entry. Reading and writing must follow the same field sequence. In that sequence, date
 * and qr_date come before the nested objects even though they are declared after gift. Each nested
 * object goes through writeParcelable, which records its class so that the matching readParcelable
 * can rebuild it, and a null comes back as null.
 */
package com.miralia.app.models;

import android.os.Parcel;
import android.os.Parcelable;

public class QRS implements Parcelable {
    public int oid;
    public String qid;
    public String type;
    /**
     * Empty for a new instance, but a parcel carries whatever value was written, including null.
     */
    public String title = "";
    public int status;
    public int enter;
    public String price;
    public String original_price;
    public String ticli;
    public String custom_barcode;
    public Gift gift;
    /**
     * Carried as one byte, 1 for true and 0 for false, placed between gift and order in the
     * parcel.
     */
    public boolean isGift ;
    public String date;
    public String qr_date;
    public Orders order;
    public Tickets ticket;

    public QRS(){

    }

    protected QRS(Parcel in) {
        oid = in.readInt();
        qid = in.readString();
        type = in.readString();
        title = in.readString();
        status = in.readInt();
        enter = in.readInt();
        price = in.readString();
        original_price = in.readString();
        ticli = in.readString();
        custom_barcode = in.readString();
        date = in.readString();
        qr_date = in.readString();
        gift = in.readParcelable(Gift.class.getClassLoader());
        isGift = in.readByte() != 0;
        order = in.readParcelable(Orders.class.getClassLoader());
        ticket = in.readParcelable(Tickets.class.getClassLoader());
    }

    public static final Creator<QRS> CREATOR = new Creator<QRS>() {
        @Override
        public QRS createFromParcel(Parcel in) {
            return new QRS(in);
        }

        @Override
        public QRS[] newArray(int size) {
            return new QRS[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(oid);
        dest.writeString(qid);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeInt(status);
        dest.writeInt(enter);
        dest.writeString(price);
        dest.writeString(original_price);
        dest.writeString(ticli);
        dest.writeString(custom_barcode);
        dest.writeString(date);
        dest.writeString(qr_date);
        dest.writeParcelable(gift, flags);
        dest.writeByte((byte) (isGift ? 1 : 0));
        dest.writeParcelable(order, flags);
        dest.writeParcelable(ticket, flags);
    }

}
