/*
 * Holds environment settings (timestamp, token, domain, login type, url and version) and carries
 * them between components as a Parcelable. writeToParcel and CREATOR must keep the same field
 * order. The domain travels as an int.
 */
package app.ads;

import android.os.Parcel;
import android.os.Parcelable;

public final class DomainInfo implements Parcelable {

    public long timestamp;

    public String token;

    public enum DomainType {
        DOMAIN_ONLINE,
        DOMAIN_DEBUG
    }

    /**
     * 环境（线上环境和调试环境）
     */
    public DomainType domain = DomainType.DOMAIN_ONLINE;

    /**
     * 登录类型，仅接受0、1、4
     */
    public int loginType = 0;

    public String url;

    public int version;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeString(token);
        // The domain is written as 1 for debug and 0 for online.
        dest.writeInt(DomainType.DOMAIN_DEBUG == domain ? 1 : 0);
        dest.writeInt(loginType);
        dest.writeString(url);
        dest.writeInt(version);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Reordering either side would
     * shift every later value.
     */
    public static final Creator<DomainInfo> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            DomainInfo result = new DomainInfo();
            result.setTimestamp(source.readLong());
            result.setToken(source.readString());
            // Any int other than 1 decodes as online.
            result.domain = (1 == source.readInt()) ? DomainType.DOMAIN_DEBUG : DomainType.DOMAIN_ONLINE;
            // The value goes through setLoginType, so an unaccepted value read from the parcel
            // leaves loginType at its default of 0.
            result.setLoginType(source.readInt());
            result.setUrl(source.readString());
            result.version = source.readInt();
            return result;
        }

        @Override
        public Object[] newArray(int size) {
            return new DomainInfo[size];
        }
    };

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Values other than 0, 1 or 4 are ignored without error, and the previous value stays. For
     * example, setLoginType(2) after setLoginType(4) keeps 4.
     */
    public void setLoginType(int loginType) {
        if (0 == loginType
                || 1 == loginType
                || 4 == loginType) {
            this.loginType = loginType;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
