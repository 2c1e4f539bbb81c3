/*
 * A saved login record holding the account, token, sign time, guest flag, and an optional local
 * name and bind session, as PassportStore reads and writes it. Two passports match when their
 * tokens share uid and type.
 */
package passport.session;

import app.util.PathUtil;

import android.text.TextUtils;

public class Passport {
	public String account;
	public Token token;
	public long signMillis;
	public boolean guest;
	public String localName;
	public String bindSession;
	/**
	 * Long.MIN_VALUE marks that there is no bind session time; parseList sets it when bs is empty.
	 */
	public long bindSessionTime = Long.MIN_VALUE;

	public void setBindSession(String bind, long bindTime){
		bindSession = bind;
		bindSessionTime = bindTime;
	}
	public long getBindSessionTime(){
		return bindSessionTime;
	}
	@Override
	public String toString() {
		StringBuilder sb = PathUtil.createBuilder("Passport {account:");
		sb.append(account)
				.append(", ").append(token.toString())
				.append(", at:").append(signMillis).append("}");

		return sb.toString();
	}

	/**
	 * A passport counts as usable only with a token whose sign is non-empty; refreshSignTime
	 * blanks the sign.
	 */
	public boolean hasValidToken() {
		return token != null && !TextUtils.isEmpty(token.sign);
	}

	public boolean isSameToken(Passport passport) {
		return token.isSameUser(passport.token);
	}

}
