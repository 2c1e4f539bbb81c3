/*
 * Opens a session (act 1) and applies the server's reply. buildParams makes a fresh 128-bit AES
 * key and RSA-encrypts it into Sign. The public key comes from config.rsaKeyCache, else from the
 * "pkm" preference, else from a built-in modulus. Device and app fields are then AES-encrypted
 * with putEncrypted, and getKey exposes the same key. handleResponse branches on the code: 1004
 * switches ApiConfig.unionUrl once, 0 saves the session and applies server settings, 1002 stores a
 * new public key, and 1003 clears config; sessionReady is set only in the 1004, 1002 and 1003
 * branches.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.game.unisdk.UniSDK;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.hex.HexCodec;
import passport.session.LoginManager;
import app.report.TagManager;
import app.sdk.diagnostics.ThreadPools;
import common.util.ApkChannelReader;

/**
 * 请求会话的API
 */
public class SessionRequest extends ApiRequest<Void> {

    /**
     * Replaced on every buildParams call and read by putEncrypted and getKey. handleResponse saves
     * this same key with the session, so a reply must belong to the last buildParams call on this
     * object.
     */
    public byte[] aesKey;
    public boolean sessionReady = false;
    /**
     * Allows the 1004 redirect at most once. create receives it so that a request built after a
     * redirect will not redirect again.
     */
    public boolean sysRedirected = false;

    public SessionRequest(Context context, String url, LoginConfig config) {
        super(context, url, config);
    }

    /**
     * Captures the current unionUrl and the LoginConfig singleton at creation time; getUrl rereads
     * unionUrl when asked.
     */
    public static SessionRequest create(Context context, boolean redirected) {
        SessionRequest request = new SessionRequest(context, ApiConfig.unionUrl,
                LoginConfig.SingletonHolder.instance);
        request.setMode(0);
        request.act = 1;
        request.sysRedirected = redirected;
        return request;
    }

    @Override
    public String getUrl() {
        if (!TextUtils.isEmpty(ApiConfig.unionUrl)) {
            return ApiConfig.unionUrl;
        }
        return null;
    }

    @Override
    public JSONObject buildParams(LoginConfig config) throws JSONException {
        byte[] keyRaw;
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // 128 bits gives a 16-byte key. If AES is unavailable the key is empty, and every
            // encrypted field is built from it.
            keyGenerator.init(128);
            keyRaw = keyGenerator.generateKey().getEncoded();
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
            keyRaw = new byte[0];
        }
        aesKey = keyRaw;
        new String(aesKey);
        JSONObject params = new JSONObject();
        // Created lazily and kept on config, so one RSA key is shared by later requests until a
        // 1002 reply resets it.
        if (config.rsaKeyCache == null) {
            config.rsaKeyCache = new RsaKeyStore();
        }
        RSAPublicKey publicKey = config.rsaKeyCache.publicKey;
        if (publicKey == null) {
            SharedPreferences spfs = context.getSharedPreferences("bdp_pref", Context.MODE_PRIVATE);
            String pubKey = null;
            String pub = spfs.getString("pkm", null);
            // The preference holds hex that ApkChannelReader.decrypt unwraps. Any failure leaves
            // pubKey null, which falls through to the built-in modulus.
            if (!TextUtils.isEmpty(pub)) {
                byte[] pubBytes = HexCodec.hexToBytes(pub);
                try {
                    byte[] result = ApkChannelReader.decrypt("PLACEHOLDER_KEY_", "PLACEHOLDER_KEY_",
                            pubBytes);
                    pubKey = new String(result, "utf-8");
                } catch (Exception e) {
                }
            }
            if (TextUtils.isEmpty(pubKey)) {
                // Built-in modulus in hex, used only when no stored key could be read.
                pubKey = "897BC3F618C3E9E17EB4FA64F8BD67AAB94314297B57BF1A2081606F0040C7285BCF1C47F5F344C36D0FE2B2320DCF595EDA59703BC3649DFBE0F53FED341885";
            }
            // toByteArray may add a leading sign byte, but new BigInteger(bytes) below reads back
            // the same positive value. The exponent 0x10001 is 65537.
            byte[] pubBytesMod = new BigInteger(pubKey, 16).toByteArray();
            byte[] pubBytesExp = new BigInteger("10001", 16).toByteArray();
            RSAPublicKey rsaPublicKey = null;
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                rsaPublicKey = (RSAPublicKey)keyFactory.generatePublic(
                        new RSAPublicKeySpec(new BigInteger(pubBytesMod),
                                new BigInteger(pubBytesExp)));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
            // If key building failed, null is cached, and cipher.init then throws into the catch
            // below. A later call reloads, because the cached key is still null.
            config.rsaKeyCache.publicKey = rsaPublicKey;
            publicKey = config.rsaKeyCache.publicKey;
        }
        byte[] encryptedAesKey = aesKey;
        byte[] ciphertext = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Under PKCS1 padding, each chunk holds at most modulus bytes minus 11; this value is
            // used when the provider reports 0. For a 512-bit modulus that is 64-11 = 53, so the
            // 16-byte AES key fits one chunk and the result is a single 64-byte output.
            int blockSize = cipher.getBlockSize() > 0 ? cipher.getBlockSize()
                    : publicKey.getModulus().bitLength() / 8 - 11;
            int outputSize = cipher.getOutputSize(encryptedAesKey.length);
            int leavedSize = encryptedAesKey.length % blockSize;
            byte[] result = new byte[ (leavedSize != 0 ?
                    encryptedAesKey.length / blockSize + 1 : encryptedAesKey.length / blockSize)
                    * outputSize];
            // Full blocks are encrypted while more than blockSize bytes remain, then the remainder
            // goes in as the last chunk. Chunk i's ciphertext is written at offset i*outputSize.
            for (int i = 0; encryptedAesKey.length - i * blockSize > 0; i ++) {
                if (encryptedAesKey.length - i * blockSize > blockSize) {
                    cipher.doFinal(encryptedAesKey, i * blockSize, blockSize, result,
                            i * outputSize);
                } else {
                    cipher.doFinal(encryptedAesKey, i * blockSize,
                            encryptedAesKey.length - i * blockSize, result, i * outputSize);
                }
            }
            ciphertext = result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure above, Sign is sent as an empty hex string.
        if (ciphertext == null) {
            ciphertext = new byte[0];
        }
        params.put("Sign", HexCodec.bytesToHex(ciphertext));
        // Each putEncrypted call depends on aesKey having been set at the top of this method.
        putEncrypted(params, "AppKey", config.appKey);
        String clearIMSI;
        // Any exception falls back to ApkChannelReader.getFallbackId, and an empty result becomes
        // "".
        try {
            clearIMSI = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getSubscriberId();
        } catch (Exception e2) {
            clearIMSI = ApkChannelReader.getFallbackId(context);
        }
        if (TextUtils.isEmpty(clearIMSI)) {
            clearIMSI = "";
        }
        putEncrypted(params, "IMSI", clearIMSI);
        String clearIMEI = null;
        try {
            // Only SecurityException is caught here, unlike the IMSI and ICCID lookups, which
            // catch any exception.
            clearIMEI = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
        } catch (SecurityException e) {
            clearIMEI = ApkChannelReader.getFallbackId(context);
        }
        if (TextUtils.isEmpty(clearIMEI)) {
            clearIMEI = "";
        }
        putEncrypted(params, "IMEI", clearIMEI);
        // android_id from Settings.Secure; null or empty becomes "".
        String clearAdId = android.provider.Settings.Secure.getString(
                context.getContentResolver(), "android_id");
        if (TextUtils.isEmpty(clearAdId)) {
            clearAdId = "";
        }
        putEncrypted(params, "AdId", clearAdId);
        String clearMacOrDefault = "";
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            String tempMac = wifiInfo.getMacAddress();
            // When the platform reports the fixed value 02:00:00:00:00:00,
            // ApkChannelReader.getDefaultMac supplies the value. Any exception, such as a null
            // manager or address, leaves "".
            if (tempMac.equals("02:00:00:00:00:00")) {
                tempMac = ApkChannelReader.getDefaultMac();
            }
            clearMacOrDefault = tempMac;
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        String validMacOrDefault = "";
        // Keeps only letters and digits, then uppercases: "aa:bb:cc:11:22:33" becomes
        // "AABBCC112233".
        if (!TextUtils.isEmpty(clearMacOrDefault)) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < clearMacOrDefault.length(); i++) {
                char ch = clearMacOrDefault.charAt(i);
                if (Character.isLetterOrDigit(ch)) {
                    builder.append(ch);
                }
            }
            validMacOrDefault = builder.toString().toUpperCase(Locale.getDefault());
        }
        putEncrypted(params, "MAC1", validMacOrDefault);
        // The MAC field takes the reported address without the default-MAC substitution, so it can
        // differ from MAC1. Nulls here are checked instead of caught.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        String macAddress = "";
        if (wifiManager != null &&
                (wifiInfo = wifiManager.getConnectionInfo()) != null) {
            macAddress = wifiInfo.getMacAddress();
        }
        String validMac = "";
        if (!TextUtils.isEmpty(macAddress)) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < macAddress.length(); i ++) {
                char ch = macAddress.charAt(i);
                if (Character.isLetterOrDigit(ch)) {
                    builder.append(ch);
                }
            }
            validMac = builder.toString().toUpperCase(Locale.getDefault());
        }
        putEncrypted(params, "MAC", validMac);
        // A null or empty OAID is encrypted as "".
        putEncrypted(params, "OAID", UniSDK.oaid);
        String clearICCID = null;
        try {
            clearICCID =  ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getSimSerialNumber();
        } catch (Exception e) {
            clearICCID = ApkChannelReader.getFallbackId(context);
        }
        if (TextUtils.isEmpty(clearICCID)) {
            clearICCID = "";
        }
        putEncrypted(params, "ICCID", clearICCID);
        String clearMcc = "";
        // The first three characters of the SIM operator give the MCC, parsed as an integer:
        // "31026" gives "310". Input that is too short or not numeric leaves "".
        String strSimOperator = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .getSimOperator();
        if (!TextUtils.isEmpty(strSimOperator)) {
            try {
                clearMcc = String.valueOf(Integer.parseInt(strSimOperator.substring(0, 3)));
            } catch (Exception e) {
            }
        }
        putEncrypted(params, "MCC", clearMcc);
        String clearMnc = "";
        String tempMnc = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .getSimOperator();
        if (!TextUtils.isEmpty(tempMnc)) {
            try {
                // The rest after the MCC is the MNC. parseInt drops leading zeros, so "50501"
                // gives "1". Values longer than three digits are discarded.
                int mnc = Integer.parseInt(tempMnc.substring(3));
                String strMnc = String.valueOf(mnc);
                if (strMnc.length() <= 3) {
                    clearMnc = strMnc;
                }
            } catch (Exception e2) {
            }
        }
        putEncrypted(params, "MNC", clearMnc);
        String clearCUID = "";
        try {
            // CUID_ENCRYPT uses the same fallback id that the IMSI, IMEI and ICCID lookups use on
            // failure.
            String cuid = ApkChannelReader.getFallbackId(context);
            if (cuid != null) {
                clearCUID = cuid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        putEncrypted(params, "CUID_ENCRYPT", clearCUID);
        // On first use, config adopts the LoginManager singleton, initializes its passport store
        // with the current defaultState and clears the current user.
        if (config.loginManager == null) {
            config.loginManager = LoginManager.InstanceHolder.INSTANCE;
            LoginManager loginManager = config.loginManager;
            loginManager.passportStore.initialize(loginManager.defaultState);
            loginManager.clearCurrentUser();
        }
        config.loginManager.defaultState = 4;
        Log.i("BDPlaform", "BDPlatformType: " + config.platformType + "_" + config.loginManager.defaultState);
        config.loginManager.defaultState = 4;
        // defaultState was forced to 4 above, so AccountTypePrefer is always sent as "4".
        params.put("AccountTypePrefer", String.valueOf(config.loginManager.defaultState));
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        // If the package lookup fails, AppVersionName and AppVersionCode are sent as empty
        // strings.
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e3) {
        }
        params.put("AppVersionName", versionName);
        String versionCode = "";
        PackageManager pm = context.getPackageManager();
        try {
            versionCode = String.valueOf(pm.getPackageInfo(
                    context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e4) {
        }
        params.put("AppVersionCode", versionCode);
        return params;
    }

    /**
     * Encrypts the UTF-8 bytes of src with aesKey and stores them as hex. Null or empty input is
     * encrypted as "". If encryption throws, the field is left out of the JSON entirely.
     */
    public final void putEncrypted(JSONObject jsonObject, String name, String src) {
        try {
            if (TextUtils.isEmpty(src)) {
                src = "";
            }
            byte[] srcBytes = src.getBytes("utf-8");
            byte[] encResult = ApkChannelReader.aesEncrypt(aesKey, srcBytes);
            jsonObject.put(name, HexCodec.bytesToHex(encResult));
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getKey() {
        return aesKey;
    }

    @Override
    public boolean handleResponse(LoginConfig config, int resultCode, Pair<String, Void> p,
                                     JSONObject responseContent) {
        // Redirects only when the code is 1004, a URL is present and no redirect has happened yet;
        // p.first is left untouched. A second 1004 matches none of the branches below and still
        // returns true.
        String redirectUrl = ApkChannelReader.optString(responseContent, "SdkSysBackCallUrl");
        if (resultCode == 1004
                && !TextUtils.isEmpty(redirectUrl) && !sysRedirected) {
            ApiConfig.unionUrl = redirectUrl;
            sessionReady = true;
            sysRedirected = true;
            Log.d("BaiduPlatformSDK", " sys url redirection.");
            return true;
        }
        if (resultCode == 0) {
            String sessionID = ApkChannelReader.optString(responseContent, "SessionId");
            if (TextUtils.isEmpty(sessionID)) {
                p.first = missingField("SessionId");
                return false;
            }
            byte[] session_id_raw;
            try {
                session_id_raw = sessionID.getBytes("utf-8");
            } catch (Exception e) {
                session_id_raw = null;
                e.printStackTrace();
            }
            // The session id must be exactly 32 UTF-8 bytes. Thirty-two ASCII characters pass, but
            // 32 characters that include multibyte ones fail.
            if (session_id_raw == null || session_id_raw.length != 32) {
                p.first = invalidField("SessionId");
                return false;
            }
            SessionData data = new SessionData();
            data.sessionId = session_id_raw;
            data.aesKey = this.aesKey;
            // The session is stored together with this request's AES key, pairing the id with the
            // key it was issued for.
            config.saveSession(context, data);
            p.first = "ok";
            TagManager.addTag(context, null);
            String guideUserToBaidu =
                    ApkChannelReader.optString(responseContent, "GuideUserToBaidu");
            // A value of "1" enables logging; anything else, including absence, disables it.
            SdkSettings.SingletonHolder.instance.setLogEnabled("1".equals(guideUserToBaidu));
            String payUrlState =
                    ApkChannelReader.optString(responseContent, "PayUrlState");
            // The system property "sdk.server" points the pay host elsewhere, as in SdkCore.init.
            if ("1".equals(payUrlState)) {
                ApiConfig.cashUrl = System.getProperty("sdk.server", "https://pay.example") + "/cash/game/call";
            } else {
                ApiConfig.cashUrl = System.getProperty("sdk.server", "https://pay.example") + "/cash/game/call";
            }
            Number keepAlive =
                    ApkChannelReader.optNumber(responseContent, "KeepAliveTime");
            // Only positive values replace the interval, which HeartbeatAlarm treats as
            // milliseconds; a value of 0 or a missing value keeps the current one.
            if (keepAlive != null && keepAlive.longValue() > 0) {
                HeartbeatAlarm.keepAliveInterval = keepAlive.longValue();
            }
            String baseUrl = ApkChannelReader.optString(responseContent, "BackCallUrl");
            String tempBase = baseUrl;
            // Trimmed and checked with new URL. A malformed value is ignored and the current
            // unionUrl is kept.
            if (tempBase != null) {
                tempBase = tempBase.trim();
            }
            if (!TextUtils.isEmpty(tempBase)) {
                try {
                    new URL(tempBase);
                    ApiConfig.unionUrl = tempBase;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            String base = ApkChannelReader.optString(responseContent, "Seda");
            if (!TextUtils.isEmpty(base)) {
                // Replaces baseUrl as given, without trimming or URL checking.
                ApiConfig.baseUrl = base;
            }
            String basicConfVer = null;
            boolean basicConfigVerFound = false;
            // Each version entry below is read independently. A missing entry is only logged, and
            // the previous setting stays in place.
            JSONObject configVersion = responseContent.optJSONObject("ConfigureVersion");
            if (configVersion != null) {
                basicConfVer = ApkChannelReader.optString(configVersion, "BasicConfigVer");
                if (!TextUtils.isEmpty(basicConfVer)) {
                    config.setBasicConfigVersion(basicConfVer);
                    basicConfigVerFound = true;
                }
            }
            if (!basicConfigVerFound) {
                Log.i("BaiduPlatformSDK", "format " + "BasicConfigVer");
            }
            boolean serverTimeFound = false;
            String dataStr = ApkChannelReader.optString(responseContent, "ServerTime");
            if (!TextUtils.isEmpty(dataStr)) {
                // Parsed with the device's default time zone. A value in any other format is only
                // logged.
                SimpleDateFormat format =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = format.parse(dataStr);
                    TimeUtils.setServerTime(date.getTime());
                    serverTimeFound = true;
                } catch (ParseException e) {
                }
            }
            if (!serverTimeFound) {
                Log.i("BaiduPlatformSDK", "format " + "ServerTime");
            }
            boolean errorDescVerFound = false;
            if (configVersion != null) {
                String errorDescVer =
                        ApkChannelReader.optString(configVersion, "ErrorDescVer");
                if (!TextUtils.isEmpty(errorDescVer)) {
                    config.setErrorDescVersion(context, errorDescVer);
                    errorDescVerFound = true;
                }
            }
            if (!errorDescVerFound) {
                Log.i("BaiduPlatformSDK", "format " + "ErrorDescVer");
            }
            boolean payConfigVerFound = false;
            if (configVersion != null) {
                String payVer = ApkChannelReader.optString(configVersion, "PayConfigVer");
                if (!TextUtils.isEmpty(payVer)) {
                    payConfigVerFound = true;
                }
            }
            if (!payConfigVerFound) {
                Log.i("BaiduPlatformSDK", "format " + "PayConfigVer");
            }
            boolean realNameAuthVerFound = false;
            String authVerStr = null;
            if (configVersion != null) {
                authVerStr = ApkChannelReader.optString(configVersion, "RealNameAuthVer");
                if (!TextUtils.isEmpty(authVerStr)) {
                    // A non-numeric value is stored as 0; for example "v2" saves 0 and still
                    // counts as found.
                    int version = 0;
                    try {
                        version = Integer.valueOf(authVerStr);
                    } catch (Exception e) {
                    }
                    SharedPreferences spf = context.getSharedPreferences(
                            "bdp_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = spf.edit();
                    editor.putInt("authenticate_version", version);
                    // commit writes synchronously before the next step.
                    editor.commit();
                    realNameAuthVerFound = true;
                }
            }
            if (!realNameAuthVerFound) {
                Log.i("BaiduPlatformSDK", "format " + "RealNameAuthVer");
            }
            // Enabled on every successful reply, whatever SdkConfig holds.
            SdkSettings.SingletonHolder.instance.setDebugMode(true);
            try {
                JSONObject sdkConfig = responseContent.optJSONObject("SdkConfig");
                if (sdkConfig != null) {
                    JSONObject debug = sdkConfig.optJSONObject("sdk_91");
                    // Only "1" turns OpenLogin on, and any other value turns it off. If sdk_91 is
                    // absent, the setting is left unchanged.
                    if (debug != null) {
                        String debugSwitch =
                                ApkChannelReader.optString(debug, "OpenLogin");
                        if ("1".equals(debugSwitch)) {
                            ThreadPools.setOpenLogin(context, true);
                        } else {
                            ThreadPools.setOpenLogin(context, false);
                        }
                    }
                }
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            try {
                JSONObject sdkConfig = responseContent.optJSONObject("SdkConfig");
                if (sdkConfig != null) {
                    JSONObject debugLog = sdkConfig.optJSONObject("sdk_perf");
                    // perfEnabled follows Open only when sdk_perf is present; otherwise it keeps
                    // its previous value.
                    if (debugLog != null) {
                        String debugLogsSwitch =
                                ApkChannelReader.optString(debugLog, "Open");
                        if ("1".equals(debugLogsSwitch)) {
                            SdkSettings.SingletonHolder.instance.perfEnabled = true;
                        } else {
                            SdkSettings.SingletonHolder.instance.perfEnabled = false;
                        }
                    }
                }
            } catch (Exception e6) {
                e6.printStackTrace();
            }
            try {
                JSONObject sdkConfig = responseContent.optJSONObject("SdkConfig");
                if (sdkConfig != null) {
                    JSONObject realNameAuth = sdkConfig.optJSONObject("sdk_RealNameAuth");
                    if (realNameAuth != null) {
                        String autoLogin =
                                ApkChannelReader.optString(realNameAuth, "Open");
                        SdkSettings.SingletonHolder.instance
                                .setAutoLogin("1".equals(autoLogin));
                        String strictMode =
                                ApkChannelReader.optString(realNameAuth, "Force");
                        SdkSettings.SingletonHolder.instance
                                .setStrictMode("1".equals(strictMode));
                        String insMode =
                                ApkChannelReader.optString(realNameAuth, "CheckWay");
                        // Sandbox mode is on unless CheckWay is exactly "2", which includes the
                        // case where CheckWay is missing.
                        SdkSettings.SingletonHolder.instance
                                .setSandboxMode(!"2".equals(insMode));
                    }
                }
            } catch (Exception e8) {
                e8.printStackTrace();
            }
            JSONArray array;
            String scheme;
            String saveSchemeStr;
            StringBuffer stringBuffer = new StringBuffer();
            try {
                JSONObject sdkConfig = responseContent.optJSONObject("SdkConfig");
                if (sdkConfig != null) {
                    array = sdkConfig.optJSONArray("sdk_scheme");
                    if (array != null) {
                        // Schemes are joined with a trailing '#': entries "a" and "b" give "a#b#".
                        // A non-object element throws, and the catch drops the whole list. An
                        // empty result leaves the stored value unchanged.
                        for (int i = 0; i < array.length(); i++) {
                            scheme = ApkChannelReader
                                    .optString((JSONObject)array.get(i), "scheme");
                            if (!TextUtils.isEmpty(scheme)) {
                                stringBuffer.append(scheme);
                                stringBuffer.append("#");
                            }
                        }
                        saveSchemeStr = stringBuffer.toString();
                        if (!TextUtils.isEmpty(saveSchemeStr)) {
                            SharedPreferences shFile = context.getSharedPreferences(
                                    "bdp_pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = shFile.edit();
                            editor.putString("support_scheme_data", saveSchemeStr);
                            editor.commit();
                        }
                    }
                }
            } catch (Exception e10) {
                e10.printStackTrace();
            }
        }
        // The server supplies a new public key. Clearing the cache (created earlier by
        // buildParams) makes the next buildParams reload from "pkm". If wrapping fails, a null
        // value is put, which removes the preference, so the built-in modulus is used instead.
        if (resultCode == 1002) {
            String pubKey = ApkChannelReader.optString(responseContent, "PubKey");
            if (TextUtils.isEmpty(pubKey)) {
                p.first = missingField("PubKey");
                return false;
            }
            config.rsaKeyCache.publicKey = null;
            SharedPreferences spf = context.getSharedPreferences(
                    "bdp_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spf.edit();
            String valueToSave = null;
            try {
                byte[] raw = pubKey.getBytes("utf-8");
                byte result[] = ApkChannelReader.encrypt("PLACEHOLDER_KEY_",
                        "PLACEHOLDER_KEY_", raw);
                valueToSave = HexCodec.bytesToHex(result);
            } catch (Exception e) {
            }
            editor.putString("pkm", valueToSave);
            editor.commit();
            sessionReady = true;
            return true;
        }
        // Clears stored configuration through config.clear, then marks the session state as ready
        // for the caller.
        if (resultCode == 1003) {
            config.clear(this.context);
            sessionReady = true;
        }
        return true;
    }
}
