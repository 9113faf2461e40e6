/*
 * Entry that Orders keeps in its tickets and extras lists and moves through Parcels. The
 * constructor reads id, amount, entered, details, order_id, isExtra, tid, xid and now_entered in
 * the order writeToParcel writes them. That order differs from declaration order, so any new field
 * must be added at the same position in both.
 */
package com.miralia.app.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Tickets extends TicketsType implements Parcelable {
    public String id;
    public int amount;
    public int tid;
    public int xid;

    /**
     * Both counters start at 0 for new instances.
     */
    public int entered = 0;
    public int now_entered = 0;
    public String details;
    public String order_id;
    public boolean isExtra;

    public Tickets() {

    }

    protected Tickets(Parcel in) {
        id = in.readString();
        amount = in.readInt();
        entered = in.readInt();
        details = in.readString();
        order_id = in.readString();
        isExtra = in.readByte() != 0;
        tid = in.readInt();
        xid = in.readInt();
        now_entered = in.readInt();
    }

    public static final Creator<Tickets> CREATOR = new Creator<Tickets>() {
        @Override
        public Tickets createFromParcel(Parcel in) {
            return new Tickets(in);
        }

        @Override
        public Tickets[] newArray(int size) {
            return new Tickets[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(amount);
        dest.writeInt(entered);
        dest.writeString(details);
        dest.writeString(order_id);
        // isExtra travels as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (isExtra ? 1 : 0));
        dest.writeInt(tid);
        dest.writeInt(xid);
        dest.writeInt(now_entered);
    }
}
