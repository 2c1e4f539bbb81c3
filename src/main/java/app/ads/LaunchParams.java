/*
 * Carries launch settings between components as a Parcelable: a timestamp, a token, three
 * two-valued enums and a debuggable flag. Each enum is flattened to a single int, so writeToParcel
 * and CREATOR must agree on both the order and the meaning of those ints.
 */
package app.ads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 启动参数
 */
public final class LaunchParams implements Parcelable {

    public long timestamp;

    public String token;

    /**
     * The defaults are landscape, release, online and not debuggable. They apply whenever a field
     * is left unset.
     */
    public OrientationType orientation = OrientationType.LANDSCAPE;
    public ReleaseType release = ReleaseType.RELEASE;
    public EnvironmentType environment = EnvironmentType.ONLINE;
    public boolean debuggable = false;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeString(token);
        // Written as 1 unless the value is DEBUG, so RELEASE becomes 1.
        dest.writeInt(!ReleaseType.DEBUG.equals(this.release) ? 1 : 0);
        // Any orientation other than PORTRAIT is written as 1.
        dest.writeInt(!OrientationType.PORTRAIT.equals(this.orientation) ? 1 : 0);
        // ONLINE writes 0 and WEAK_LINE writes 1.
        dest.writeInt(!EnvironmentType.ONLINE.equals(this.environment) ? 1 : 0);
        dest.writeInt(this.debuggable ? 1 : 0);
    }

    public static final Creator<LaunchParams> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            LaunchParams result = new LaunchParams();
            result.setTimestamp(source.readLong());
            result.setToken(source.readString());
            // The ints are read in write order. For the three values in turn, 0 maps back to
            // DEBUG, PORTRAIT and ONLINE, and anything else maps to the other enum value.
            result.release = 0 == source.readInt() ? ReleaseType.DEBUG : ReleaseType.RELEASE;
            result.orientation = 0 == source.readInt() ? OrientationType.PORTRAIT : OrientationType.LANDSCAPE;
            result.environment = 0 == source.readInt() ? EnvironmentType.ONLINE : EnvironmentType.WEAK_LINE;
            // Only an exact 1 restores true.
            result.debuggable = (1 == source.readInt());

            return result;
        }

        @Override
        public Object[] newArray(int size) {
            return new LaunchParams[size];
        }
    };

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getToken() {
        return this.token;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public enum OrientationType{PORTRAIT,LANDSCAPE}

    public enum ReleaseType{RELEASE,DEBUG}

    public enum EnvironmentType{ONLINE,WEAK_LINE}
}
