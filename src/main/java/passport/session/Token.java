/*
 * Identifies an account by uid and type, with sign as the proof kept for it. Two tokens name the
 * same user when uid and type match, whatever their signs. Only type, uid and sign travel through
 * a Parcel, so loginType comes back empty.
 */
package passport.session;

import app.util.PathUtil;

import android.os.Parcel;
import android.os.Parcelable;

public class Token implements Parcelable {
	public int type;
	public String loginType = "";
	public String uid = "";
	public String sign;

	/**
	 * A null argument or a null uid ends in the catch and gives false.
	 */
	public boolean isSameUser(Token other) {
		try {
			// Example: uid "42" type 4 against uid "42" type 4 with another sign gives true; the
			// same uid with type 2 gives false.
			return uid.equals(other.uid)
					&& type == other.type;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A null sign prints as empty, so the text always ends in "sign:" followed by the sign and
	 * "}".
	 */
	public String toString() {

		StringBuilder sb = PathUtil.createBuilder("Token {uid:");
		sb.append(uid)
				.append(", type:").append(type).append(", sign:");

		return PathUtil.join(sb, sign == null ? "" : sign, "}");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(uid);
		dest.writeString(sign);
	}

	public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
		public Token createFromParcel(Parcel source) {
			Token token = new Token();
			token.type = source.readInt();
			token.uid = source.readString();
			token.sign = source.readString();
			return token;
		}

		public Token[] newArray(int size) {
			return new Token[size];
		}
	};
}
