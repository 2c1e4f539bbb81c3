/*
 * Keeps login passports in the private app file bdp_bd as an encrypted JSON array, and
 * savePassport caps the list at five entries. Each operation reads the whole file into a fresh
 * list, then searches or changes it, and writers put the whole list back. The file is the only
 * state kept between calls, and the synchronized methods stop these read-modify-write steps from
 * interleaving. savePassport adds or replaces entries matched by uid and type, refreshSignTime
 * restamps one and blanks its sign, and selectBestPassport picks the newest entry if it still has
 * a sign.
 */
package passport.session;

import common.util.ApkChannelReader;
import app.sdk.diagnostics.ThreadPools;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PassportStore {

	/**
	 * Cap on saved passports enforced by savePassport, and also the starting capacity of its
	 * lists.
	 */
	private static final int SUGGESTED_PASSPORT_COUNT = 5;

	/**
	 * The account type this store serves (LoginManager.defaultState); set when a session starts.
	 */
	public int accountType = 4;

	public synchronized void initialize(int accountType) {
		this.accountType = accountType;
	}

	/**
	 * Returns null when ThreadPools.isEnabled is false. Otherwise only the newest-signed entry is
	 * considered, and it is returned only if its sign is non-empty. Example: entries at 300 with
	 * sign "" and at 200 with sign "x" give null.
	 */
	public synchronized Passport selectBestPassport(Context ctxt){
		if (ThreadPools.isEnabled(ctxt) == false)
			return null;
		Passport result = null;
		List<Passport> baidu = new ArrayList<Passport>(15);
		List<Passport> others = new ArrayList<Passport>(15);

		String key = "bdp_bd";
		readListFromFile(ctxt, baidu, key);

		int count  = baidu.size();
		if (count > 0) {
			Collections.sort(baidu, new PassportSignTimeComparator());

			Passport passport = baidu.get(0);
			long timeMills = passport.signMillis;
			Passport target = null;
			// On equal sign times the file entry wins over the candidate.
			for (int i = 0, N = others.size(); i < N; i++) {
				Passport candidate = others.get(i);
				if (!passport.isSameToken(candidate)) {
					continue;
				}
				// 保留较新的一份，并用另一份补全本地名和绑定凭据
				if (timeMills >= candidate.signMillis) {
					if (TextUtils.isEmpty(passport.localName) && !TextUtils.isEmpty(candidate.localName)) {
						passport.localName = candidate.localName;
					}
					if (TextUtils.isEmpty(passport.bindSession) && !TextUtils.isEmpty(candidate.bindSession)) {
						passport.setBindSession(candidate.bindSession, candidate.getBindSessionTime());
					}
					target = passport;
				} else {
					if (!TextUtils.isEmpty(passport.localName) && TextUtils.isEmpty(candidate.localName)) {
						candidate.localName = passport.localName;
					}
					if (!TextUtils.isEmpty(passport.bindSession) && TextUtils.isEmpty(candidate.bindSession)) {
						candidate.setBindSession(passport.bindSession, passport.getBindSessionTime());
					}
					target = candidate;
				}
				break;
			}

			if (target != null) {
				passport = target;
			}

			if (passport.hasValidToken()) {
				result = passport;
			}
		}else {
			// Valid tokens sort first, newest within them, so the first hit is the newest passport
			// that still has a sign.
			Collections.sort(others, new PassportValidityComparator());
			for (int i = 0, N = others.size(); i < N; i++) {
				Passport passport = others.get(i);
				if (passport.hasValidToken()) {
					result = passport;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Only the first entry with the same uid and type changes, and blanking its sign makes
	 * hasValidToken false for it. Returns false when nothing matches, so the caller skips the
	 * write. Callers hold the store lock.
	 */
	public boolean updateSignTime(List<Passport> list, Token token, long signMillis) {
		boolean done = false;
		for (int i = 0, N = list.size(); i < N; i++) {
			Passport passport = list.get(i);
			if (passport.token.isSameUser(token)) {
				passport.signMillis = signMillis;
				passport.token.sign = "";
				done = true;
				break;
			}
		}
		return done;
	}

	/**
	 * Searches from the end, where savePassport appends, and returns the first match by uid and
	 * type, or null. Loaded tokens always have type 4, so a token of any other type never matches.
	 */
	public synchronized Passport findPassportByToken(Context ctxt, Token token) {
		List<Passport> passports = new ArrayList<Passport>(
				SUGGESTED_PASSPORT_COUNT);
		List<Passport> other = new ArrayList<Passport>(
				SUGGESTED_PASSPORT_COUNT);
		int type = token.type;
		String fileName = "bdp_bd";

		if (!TextUtils.isEmpty(fileName)) {
			readListFromFile(ctxt, passports, fileName);

			for (int i = passports.size() - 1; i >= 0; i--) {
				Passport passport = passports.get(i);
				if (passport.token.isSameUser(token))
					return passport;
			}
		}

		return null;
	}

	/**
	 * A locked user gives false and nothing is written. Otherwise this builds a passport from the
	 * user, merges it into the file's list and writes the list back. The method returns true even
	 * if the write fails, because saveListToFile only prints errors.
	 */
	public synchronized boolean savePassport(Context ctxt,
			LoginUser user, long tokenTimeMills) {
		if (user.locked)
			return false;

		int type = user.token.type;

		boolean saved = true;

		List<Passport> passports = new ArrayList<Passport>(
				SUGGESTED_PASSPORT_COUNT);
		List<Passport> other = new ArrayList<Passport>(
				SUGGESTED_PASSPORT_COUNT);
		int index = -1;

		Passport passport = new Passport();
		passport.account = user.account;
		passport.signMillis = tokenTimeMills;
		passport.token = user.token;
		passport.guest = user.guest;
		passport.localName = user.localName;

		String key = "bdp_bd";
		if (TextUtils.isEmpty(key)) {
			saved = false;
		} else {
			readListFromFile(ctxt, passports, key);
			long minTokenSaveTimeMills = Long.MAX_VALUE;
			// The oldest entry is tracked only among the entries before a match; it is used only
			// when nothing matches.
			int oldestIndex = -1;
			for (int i = 0, N = passports.size(); i < N; i++) {
				Passport loaded = passports.get(i);
//				判断loaded和passport是否同一个用户，不一定是完全相同
				if (loaded.token.isSameUser(passport.token)) {
					index = i;
					break;
				}

				if (loaded.signMillis < minTokenSaveTimeMills) {
					oldestIndex = i;
					minTokenSaveTimeMills = loaded.signMillis;
				}
			}
//				有相同的token,则更新其对应的本地用户名和绑定凭据，同时将同token的对应 passport 放在最后
			if (index != -1) {
				Passport old = passports.remove(index);
				passports.add(passport);
				if (TextUtils.isEmpty(passport.localName) && !TextUtils.isEmpty(old.localName)) {
					passport.localName = old.localName;
				}
				if (TextUtils.isEmpty(passport.bindSession) && !TextUtils.isEmpty(old.bindSession)) {
					passport.setBindSession(old.bindSession, old.getBindSessionTime());
				}
			} else if (oldestIndex != -1) {
				// Example: with five entries signed at 10, 20, 5, 30 and 40 and a new user, index
				// 2 (time 5) is dropped and the new passport appended, keeping five. With four
				// entries the new one is simply added.
				if (passports.size() >= SUGGESTED_PASSPORT_COUNT) {
					passports.remove(oldestIndex);
					passports.add(passport);
				} else {
					passports.add(passport);
				}
			} else {
				passports.add(passport);
			}
			saveListToFile(ctxt, passports, key);
			// Copies the merged local name and bind session back into the user, so the caller's
			// LoginUser matches what was stored. The new passport takes a bind session only from
			// the entry it replaced, never from the user.
			if (TextUtils.isEmpty(user.localName) && !TextUtils.isEmpty(passport.localName)) {
				user.localName = passport.localName;
			}
			String session = passport.bindSession;
			if(!TextUtils.isEmpty(session)){
				user.bindSession = session;
			}
		}
		return saved;
	}

	/**
	 * Restamps the matching entry and blanks its sign, and writes the file only when an entry
	 * matched.
	 */
	public synchronized void refreshSignTime(Context ctxt, Token token,
			long signTimeMills) {
		List<Passport> baidu = new ArrayList<Passport>(
				SUGGESTED_PASSPORT_COUNT);
		List<Passport> third = new ArrayList<Passport>(
				SUGGESTED_PASSPORT_COUNT);

		int type = token.type;

		String key = "bdp_bd";
		if (!TextUtils.isEmpty(key)) {
			readListFromFile(ctxt, baidu, key);
			if (updateSignTime(baidu, token, signTimeMills)) {
				saveListToFile(ctxt, baidu, key);
			}
		}
	}

	/**
	 * Any failure, such as the file not existing yet, is printed and not passed on. Entries parsed
	 * before the failure stay in the list.
	 */
	public void readListFromFile(Context ctxt, List<Passport> list,
			String file) {
		try {
			FileInputStream in = ctxt.openFileInput(file);
			parseList(list, in);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream in 128-byte chunks, decrypts the whole content and parses it as a JSON
	 * array. Empty decrypted text adds nothing.
	 */
	public void parseList(List<Passport> list, FileInputStream in)
			throws IOException, JSONException, java.security.GeneralSecurityException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[128];
		while (true) {
			int count = in.read(buf);
			if (count == -1) {
				break;
			}
			out.write(buf, 0, count);
		}
		in.close();
		String orig = new String(ApkChannelReader.decrypt("REPLACE_WITH_KEY", "REPLACE_WITH_KEY", out.toByteArray()), "utf-8");
		if (TextUtils.isEmpty(orig)) {
			return;
		}

		JSONArray array = new JSONArray(orig);
		for (int i = 0, N = array.length(); i < N; i++) {
			// Every element must be a JSON object, or the cast throws and parsing stops there.
			JSONObject holder = (JSONObject) array.get(i);
			Passport passport = new Passport();
			passport.account = holder.optString("name", "");
			passport.signMillis = holder.optLong("sign_millis");
			passport.guest = holder.optBoolean("g", false);
			passport.localName = holder.optString("lname", null);
			// No bind session time is stored: a non-empty bs takes the sign time, and an empty one
			// takes Long.MIN_VALUE.
			String session = holder.optString("bs", "");
			if(TextUtils.isEmpty(session)){
				passport.setBindSession(session, Long.MIN_VALUE);
			}else{
				passport.setBindSession(session, passport.signMillis);
			}
			Token token = passport.token = new Token();
			token.sign = holder.optString("sign");
			token.uid = holder.optString("uid");
			// The stored type and t_p are not read, so every loaded token gets type 4.
			token.type = 4;
			token.loginType = holder.optString("login_type");
			list.add(passport);
		}
	}

	/**
	 * Errors are only printed; the caller gets no sign that the write failed.
	 */
	public void saveListToFile(Context ctxt, List<Passport> list,
			String file) {
		try {
			// Private mode replaces any earlier content of the file.
			FileOutputStream out = ctxt.openFileOutput(file, Context.MODE_PRIVATE);

			writeList(list, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeList(List<Passport> list, FileOutputStream out)
			throws IOException {
		JSONArray array = new JSONArray();
		Passport passport;
		for (int i = 0, N = list.size(); i < N; i++) {
			passport = list.get(i);
			JSONObject holder = new JSONObject();
			try {
				holder.put("name",
						TextUtils.isEmpty(passport.account) ? "" : passport.account);
				holder.put("sign_millis", passport.signMillis);
				holder.put("uid", passport.token.uid);
				holder.put("sign",
						TextUtils.isEmpty(passport.token.sign) ? "" : passport.token.sign);
				holder.put("t_p", false);
				holder.put("g", passport.guest);
				holder.put("lname",
						TextUtils.isEmpty(passport.localName) ? "" : passport.localName);
				holder.put("login_type", TextUtils.isEmpty(passport.token.loginType)?"":passport.token.loginType);
				holder.put("bs", TextUtils.isEmpty(passport.bindSession)?"":passport.bindSession);
				holder.put("type", passport.token.type);
			} catch (Exception e) {
				e.printStackTrace();
				holder = null;
			}

			if (holder != null) {
				array.put(holder);
			}
		}
		String orig = array.toString();

		byte[] data;
		try {
			// If encryption throws, zero bytes are written, so the file, already replaced on
			// opening, ends up empty.
			data = ApkChannelReader.encrypt("REPLACE_WITH_KEY", "REPLACE_WITH_KEY", orig.getBytes("utf-8"));
		} catch (Exception e) {
			data = new byte[0];
		}
		if (data != null) {
			out.write(data);
		}
		out.close();
	}

	public void onEvent(int what) {
	}

}
