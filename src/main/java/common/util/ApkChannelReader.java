/*
 * Static helpers whose only shared state is the fallback id kept in preferences. They cover two
 * AES variants that throw GeneralSecurityException on bad keys or data, JSON readers that treat
 * null with care, a wlan0 MAC lookup, and an install id that is created once and then reused.
 */
package common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import app.crypto.hex.HexCodec;

/**
 * Crypto and answer-reading helpers shared by the protocol (SessionRequest, ApiRequest) and the
 * stored data (LoginUser, PassportStore).
 */
public class ApkChannelReader {

	/** AES/ECB/PKCS5Padding with a raw 16/24/32-byte key (protocol fields and bodies). */
	public static byte[] aesEncrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		// The key length picks AES-128, -192 or -256, and any other length fails in init. Output
		// is padded to whole 16-byte blocks, e.g. 20 bytes give 32 and 16 bytes also give 32.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	public static byte[] aesDecrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		// The input must be whole blocks made with the same key; otherwise doFinal throws on the
		// length or the padding.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	/** AES/CBC/PKCS5Padding with the UTF-8 bytes of key and iv (each 16 characters). */
	public static byte[] encrypt(String key, String iv, byte[] data) throws GeneralSecurityException {
		return cbc(Cipher.ENCRYPT_MODE, key, iv, data);
	}

	public static byte[] decrypt(String key, String iv, byte[] data) throws GeneralSecurityException {
		return cbc(Cipher.DECRYPT_MODE, key, iv, data);
	}

	private static byte[] cbc(int mode, String key, String iv, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The iv must be 16 bytes or init throws. Non-ASCII characters take several UTF-8 bytes,
		// so 16 characters make 16 bytes only for ASCII text.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
		return cipher.doFinal(data);
	}

	/** The value as text, or null when absent or JSON null (unlike JSONObject.optString). */
	public static String optString(JSONObject json, String name) {
		Object value = json == null ? null : json.opt(name);
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// Non-text values come back as their text form, e.g. 5 gives "5" and true gives "true".
		return value.toString();
	}

	/** The value as a Number (numeric text is parsed), or null. */
	public static Number optNumber(JSONObject json, String name) {
		Object value = json == null ? null : json.opt(name);
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof String) {
			try {
				// Long is tried first so integer text keeps full precision. For example, " 42 "
				// gives 42L, "3.5" gives 3.5 and "abc" gives null.
				return Long.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(((String) value).trim());
				} catch (NumberFormatException e2) {
					return null;
				}
			}
		}
		// Booleans, objects and missing keys give null.
		return null;
	}

	/** MAC of the wlan0 interface as aa:bb:cc:dd:ee:ff, or null when it cannot be read. */
	public static String getDefaultMac() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Only the first interface named wlan0 is read, with case ignored.
				if (!"wlan0".equalsIgnoreCase(ni.getName())) {
					continue;
				}
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					return null;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					// b & 0xff keeps negative bytes from being sign-extended, so -1 prints as ff.
					sb.append(String.format("%02x", b & 0xff));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			// Any failure while listing the interfaces ends in null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A stable id for this install, used where device ids are not readable: the MD5 of ANDROID_ID,
	 * or a random UUID when that is empty, kept in bdp_pref under "fid".
	 */
	public static synchronized String getFallbackId(Context context) {
		// synchronized keeps two first calls from storing different ids.
		SharedPreferences prefs = context.getSharedPreferences("bdp_pref", Context.MODE_PRIVATE);
		String id = prefs.getString("fid", null);
		// A stored id is returned unchanged on every later call.
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		String androidId = null;
		// A failed ANDROID_ID read counts as empty, which leads to a random UUID seed.
		try {
			androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		try {
			String seed = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId;
			// MD5 of the seed, as hex text from HexCodec, uppercased.
			id = HexCodec.bytesToHex(MessageDigest.getInstance("MD5").digest(seed.getBytes("utf-8"))).toUpperCase();
		} catch (Exception e) {
			// If hashing fails, the id is a random UUID with its dashes removed: 32 uppercase hex
			// digits.
			id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		}
		// commit writes synchronously, so the id is stored before it is returned.
		prefs.edit().putString("fid", id).commit();
		return id;
	}
}
