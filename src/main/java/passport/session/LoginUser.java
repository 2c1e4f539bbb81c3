/*
 * Holds one logged-in account as public fields, built from a login JSON answer by fromJson or read
 * back from a Parcel. The Parcel form, written by writeToParcel and read by CREATOR in the same
 * field order, also backs the auto-login copy. saveNativeAutoLogin marshals it, AES-encrypts it
 * and stores it as hex in preferences, and loadNativeAutoLogin reverses those steps. LoginManager
 * keeps the current instance and PassportStore turns it into a saved passport.
 */
package passport.session;

import common.util.ApkChannelReader;
import app.crypto.hex.HexCodec;
import app.sdk.diagnostics.SettingsStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class LoginUser implements Parcelable{

    /**
     * 用户id
     */
    public String userId;
    
    /**
     * 用户名
     */
    public String account;
    
    /**
     * 昵称
     */
    public String displayName;
    
    /**
     * 凭证
     */
    public String credential;
    
    /**
     * 标签
     */
    public String tag;
    
    /**
     * 是否自动登录
     */
    public boolean autoLogin = false;
    
    /**
     * 是否为完整版
     */
    public boolean fullMember = false;
    
    /**
     * 是否为游客
     */
    public boolean guest;
    
    /**
     * 是否被锁定
     */
    public boolean locked = false;
    
    /**
     * 用户本地游戏中的名字
     */
    public String localName;

    /**
     * 额外信息
     */
    public String extra;

    /**
     * 访问令牌、accessToken信息
     */
    public Token token;

    public String secondaryId;

    /**
     * savePassport fills this from the stored passport's bind session when that is non-empty.
     */
    public String bindSession;

    public String sessionToken;

    /**
     * nativeAutoLogin 数据加解密所用的 key
     */
	public static String ENCRYPT_KEY = "REPLACE_WITH_KEY";

    public String pendingId;

    /**
     * fromJson sets this to the build time; CREATOR restores the saved value.
     */
    public long lastLoginMillis;
    
    public int type;
    
    public long expireMillis;

    /**
     * 登录名
     */
    public String userName;

    /**
     * 实名
     */
    public String realName;

    public String protectModeType;

    public boolean authenticationType;

    public boolean realNameVerified;

    public boolean needRealName;

    public String userBoxImUserId;

    /**
     * Builds the user from a login answer. The token carries the uid, the passport sign and the
     * login and account types (4 when absent, LoginManager.defaultState), so the user can be
     * saved as a passport.
     */
    public static LoginUser fromJson(JSONObject answer) {
        LoginUser user = new LoginUser();
        // optString with a null fallback leaves a field null, not empty, when its key is missing.
        user.userId = answer.optString("UID", null);
        user.credential = answer.optString("AccessToken", null);
        user.sessionToken = answer.optString("SessionToken", null);
        user.account = answer.optString("AccountName", null);
        user.displayName = answer.optString("DisplayName", null);
        user.userName = answer.optString("UserName", null);
        user.realName = answer.optString("RealName", null);
        user.guest = flag(answer, "IsGuest");
        // fullMember is derived only from IsGuest; no key of its own sets it.
        user.fullMember = !user.guest;
        user.protectModeType = answer.optString("ProtectModeType", null);
        user.authenticationType = flag(answer, "AuthenticationType");
        user.realNameVerified = flag(answer, "RealNameVerified");
        user.needRealName = flag(answer, "NeedRealName");
        user.userBoxImUserId = answer.optString("UserBoxImUserId", null);
        Token token = new Token();
        token.uid = user.userId;
        token.sign = answer.optString("LoginSign", null);
        // LoginType falls back to an empty string, matching Token's default.
        token.loginType = answer.optString("LoginType", "");
        token.type = answer.optInt("AccountType", 4);
        user.token = token;
        user.setType(token.type);
        // Stamps the local build time, not a time taken from the answer.
        user.setLastLoginMillis(System.currentTimeMillis());
        return user;
    }

    /** A flag of the answer: 1, "1" or true. */
    private static boolean flag(JSONObject answer, String key) {
        // String.valueOf turns a missing key into "null" and the number 1 into "1". Only 1, "1"
        // and any casing of true give true; 2 or "yes" give false.
        String value = String.valueOf(answer.opt(key));
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setLastLoginMillis(long lastLoginTimeMillis) {
        this.lastLoginMillis = lastLoginTimeMillis;
    }

    /**
     * The field order here must equal the read order in CREATOR, and a new field must be added at
     * the same position in both. Copies already saved by saveNativeAutoLogin use this order too,
     * so reordering makes them read back wrong.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(account);
        dest.writeString(displayName);
        dest.writeString(credential);
        dest.writeString(tag);
        dest.writeInt(autoLogin ? 1 : 0);
        dest.writeInt(fullMember ? 1 : 0);
        dest.writeInt(guest ? 1 : 0);
        dest.writeInt(locked ? 1 : 0);
        dest.writeString(localName);
        // Token writes type, uid and sign but not loginType, so a token read back has an empty
        // loginType.
        dest.writeParcelable(token, flags);
        dest.writeString(secondaryId);
        dest.writeString(bindSession);
        dest.writeString(sessionToken);
        dest.writeLong(lastLoginMillis);
        dest.writeInt(type);
        dest.writeLong(expireMillis);
        dest.writeString(extra);
        dest.writeString(userName);
        dest.writeString(realName);
        dest.writeString(protectModeType);
        dest.writeInt(authenticationType ? 1 : 0);
        dest.writeInt(realNameVerified ? 1 : 0);
        dest.writeInt(needRealName ? 1 : 0);
        dest.writeString(userBoxImUserId);
    }

    public static final Parcelable.Creator<LoginUser> CREATOR = new Parcelable.Creator<LoginUser>() {
        public LoginUser createFromParcel(Parcel source) {
            LoginUser user = new LoginUser();
            user.userId = source.readString();
            user.account = source.readString();
            user.displayName = source.readString();
            user.credential = source.readString();
            user.tag = source.readString();
            user.setAutoLogin(source.readInt() == 1);
            user.fullMember = source.readInt() == 1;
            user.guest = source.readInt() == 1;
            user.locked = source.readInt() == 1;
            user.localName = source.readString();
            // Token's class loader lets readParcelable find Token.CREATOR; a null token written by
            // writeParcelable reads back as null.
            user.token = source.readParcelable(Token.class.getClassLoader());
            user.secondaryId = source.readString();
            user.bindSession = source.readString();
            user.sessionToken = source.readString();
            user.setLastLoginMillis(source.readLong());
            user.setType(source.readInt());
            user.setExpireMillis(source.readLong());
            user.extra = source.readString();
            user.userName = source.readString();
            user.realName = source.readString();
            user.protectModeType = source.readString();
            user.authenticationType = source.readInt() == 1;
            user.realNameVerified = source.readInt() == 1;
            user.needRealName = source.readInt() == 1;
            user.userBoxImUserId = source.readString();
            return user;
        }

        public LoginUser[] newArray(int size) {
            return new LoginUser[size];
        }
    };

    /**
     * Reads the hex string from preference nativeAutoLogin, turns it into bytes, decrypts them
     * with the UTF-8 bytes of ENCRYPT_KEY, unmarshals them and rebuilds the user through CREATOR.
     * An empty or missing entry returns null, and so does any failure, which is only printed.
     */
    public static LoginUser loadNativeAutoLogin(android.content.Context ctxt) {
        LoginUser user = null;
        String hex = SettingsStore.getInstance(ctxt).prefs.getString("nativeAutoLogin", "");
        if (!TextUtils.isEmpty(hex)) {
            try {
            	String key = ENCRYPT_KEY;
                byte[] encrypted = HexCodec.hexToBytes(hex);
                byte[] data = ApkChannelReader.aesDecrypt(key.getBytes("utf-8"), encrypted);
                
                Parcel in = Parcel.obtain();
                in.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end of the data, so rewinding to 0 is
                // needed before the fields can be read.
                in.setDataPosition(0);
                user = CREATOR.createFromParcel(in);
                in.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return user;
    }

    /**
     * Compares tokens by uid and type only, through Token.isSameUser, and a null argument gives
     * false. setLoginUser uses this to tell a guest being upgraded apart from a fresh login.
     */
    public boolean hasSameToken(LoginUser user) {
        if (user == null)
            return false;
        return token.isSameUser(user.token);
    }
    
    public void setExpireMillis(long expireMillis) {
        this.expireMillis = expireMillis;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * When any step fails, hex stays null, and putString with null removes the key. The next
     * loadNativeAutoLogin then returns null.
     */
    public void saveNativeAutoLogin(Context ctxt) {
        String hex = null;
        try {
            Parcel data = Parcel.obtain();
            writeToParcel(data, 0);
            // marshall has to run before recycle, because recycle returns the parcel to the pool.
            byte[] obj = data.marshall();
            data.recycle();
            byte[] encrypted = ApkChannelReader.aesEncrypt(ENCRYPT_KEY.getBytes("utf-8"), obj);                                                     
            hex = HexCodec.bytesToHex(encrypted);                                                    
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = SettingsStore.getInstance(ctxt).prefs.edit();
        editor.putString("nativeAutoLogin", hex);
        editor.commit();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
