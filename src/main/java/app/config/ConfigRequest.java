/*
 * Requests the basic config, sending the known config version and the channel, and stores the
 * answer in shared state. On a successful answer the Platforms entry is required; the provider
 * settings go into the SdkSettings singleton, and the AdConfig block becomes a new ConfigData in
 * common.channel.ApkChannelReader.config. Every field is read with ApkChannelReader.optString, and
 * objects skips array entries that are not objects.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ads.interstitial.AdItem;
import app.model.ActionInfo;
import app.model.ConfigData;
import app.model.ExtraInfo;
import app.network.ApiRequest;
import app.network.LoginConfig;
import app.network.Pair;
import app.network.SdkSettings;
import common.util.ApkChannelReader;

/**
 * The basic config fetched after the handshake: login providers and their client ids for
 * SdkSettings, and the ad config (common.channel.ApkChannelReader.config).
 */
public class ConfigRequest extends ApiRequest<Void> {

	public ConfigRequest(Context context, String url, LoginConfig config) {
		super(context, url, config);
		act = 2;
	}

	@Override
	public JSONObject buildParams(LoginConfig config) throws JSONException {
		JSONObject json = new JSONObject();
		// A null version is sent as an empty string.
		json.put("BasicConfigVer", config.basicConfigVersion == null ? "" : config.basicConfigVersion);
		json.put("Channel", config.metaData.getChannel());
		return json;
	}

	@Override
	public boolean handleResponse(LoginConfig config, int resultCode, Pair<String, Void> result, JSONObject content) {
		// A non-zero result code is returned as handled without touching any settings or
		// result.first.
		if (resultCode != 0) {
			return true;
		}
		SdkSettings settings = SdkSettings.SingletonHolder.instance;
		String platforms = ApkChannelReader.optString(content, "Platforms");
		// Without Platforms nothing is stored, result.first gets the missing-field text and false
		// is returned.
		if (platforms == null) {
			result.first = missingField("Platforms");
			return false;
		}
		settings.setPlatforms(platforms);
		settings.setSessionKey(ApkChannelReader.optString(content, "GoogleClientId"));
		settings.setChannelId(ApkChannelReader.optString(content, "LineChannelId"));
		// These are written before AdConfig is looked at, so they stay set even when the ad part
		// is absent.
		settings.platformSwitch = ApkChannelReader.optString(content, "PlatformSwitch");

		JSONObject ad = content.optJSONObject("AdConfig");
		// With no AdConfig the previous config stays in place.
		if (ad != null) {
			ConfigData data = new ConfigData();
			JSONArray share = ad.optJSONArray("ShareItems");
			if (share != null) {
				data.shareItems = new ArrayList<ActionInfo>();
				for (JSONObject item : objects(share)) {
					ActionInfo info = new ActionInfo();
					info.label = ApkChannelReader.optString(item, "Label");
					info.title = ApkChannelReader.optString(item, "Title");
					info.url = ApkChannelReader.optString(item, "Url");
					info.backupUrl = ApkChannelReader.optString(item, "BackupUrl");
					info.clickUrl = ApkChannelReader.optString(item, "ClickUrl");
					data.shareItems.add(info);
				}
			}
			JSONArray images = ad.optJSONArray("DataItems");
			if (images != null) {
				data.dataItems = new ArrayList<AdItem>();
				for (JSONObject item : objects(images)) {
					AdItem adItem = new AdItem();
					adItem.clickUrl = ApkChannelReader.optString(item, "ClickUrl");
					adItem.imageUrl = ApkChannelReader.optString(item, "ImageUrl");
					adItem.backupUrl = ApkChannelReader.optString(item, "BackupUrl");
					data.dataItems.add(adItem);
				}
			}
			JSONArray extras = ad.optJSONArray("ExtraItems");
			if (extras != null) {
				data.extraItems = new ArrayList<ExtraInfo>();
				for (JSONObject item : objects(extras)) {
					ExtraInfo extra = new ExtraInfo();
					extra.label = ApkChannelReader.optString(item, "Label");
					extra.key = ApkChannelReader.optString(item, "Key");
					extra.value = ApkChannelReader.optString(item, "Value");
					// Extra items without a key are dropped; share and data items are kept even
					// with empty fields.
					if (!TextUtils.isEmpty(extra.key)) {
						data.extraItems.add(extra);
					}
				}
			}
			// The whole config is replaced at once; lists missing from the answer stay null in the
			// new object.
			common.channel.ApkChannelReader.config = data;
		}
		result.first = "ok";
		return true;
	}

	private static List<JSONObject> objects(JSONArray array) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			// Entries that are not objects are skipped: [{...}, 5, {...}] gives two objects.
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}
}
