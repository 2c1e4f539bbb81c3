/*
 * Plain order data carried between SDK screens as a Parcelable. The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so a new field must be added to both
 * methods at the same position.
 */
package app.pay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An order the game asks to pay. It travels between the SDK screens as a Parcelable extra and comes
 * back with every pay result.
 */
public class PayOrderInfo implements Parcelable {

    /** The game's order id (letters, digits, '-' and '_', at most 128 chars). */
    public String orderId;
    /** The store product bought with this order. */
    public String productId;
    /** The paying user; payOrder sets it from the login state. */
    public String uid;
    /** Amount in the smallest unit of the currency. */
    public long amount;
    public String currencyCode;
    /** JSON sent to the server with the order; payOrder adds productId to it. */
    public String extInfo;
    /** The game's own data, handed back to the game with the result. */
    public String extraInfo;

    public PayOrderInfo() {
    }

    /**
     * Read order: orderId, productId, uid, amount, currencyCode, extInfo, extraInfo. readString
     * gives back null for a null that was written, so null fields survive the round trip.
     */
    protected PayOrderInfo(Parcel in) {
        orderId = in.readString();
        productId = in.readString();
        uid = in.readString();
        amount = in.readLong();
        currencyCode = in.readString();
        extInfo = in.readString();
        extraInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(productId);
        dest.writeString(uid);
        dest.writeLong(amount);
        dest.writeString(currencyCode);
        dest.writeString(extInfo);
        dest.writeString(extraInfo);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no special contents to flag.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild an order from a parcel; newArray only
     * allocates an array of nulls for typed array reads.
     */
    public static final Creator<PayOrderInfo> CREATOR = new Creator<PayOrderInfo>() {
        @Override
        public PayOrderInfo createFromParcel(Parcel in) {
            return new PayOrderInfo(in);
        }

        @Override
        public PayOrderInfo[] newArray(int size) {
            return new PayOrderInfo[size];
        }
    };
}
