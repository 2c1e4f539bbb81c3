/*
 * Builds the upload request for a batch of performance tags. create fills in the request fields
 * and the tag list, buildParams turns the sorted tags into a versioned TAGLIST payload, and
 * handleResponse reacts to the result code. TagManager reads resultCode after dispatch to decide
 * whether to retry.
 */
package app.report;

import app.network.ApiConfig;
import app.network.ApiRequest;
import app.network.LoginConfig;
import app.network.Pair;
import app.network.SdkSettings;
import passport.session.LoginManager;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagUploadRequest extends ApiRequest<Void> {
    public List<PerformanceTag> tags;

    public TagUploadRequest(Context context) {

        super(context, ApiConfig.callUrl, LoginConfig.SingletonHolder.instance);
    }

    /**
     * tags must be non-null before buildParams runs, because buildParams sorts the list.
     */
    public static TagUploadRequest create(Context context, List<PerformanceTag> tags) {
        TagUploadRequest tagUploadRequest = new TagUploadRequest(context);
        tagUploadRequest.act = 40;
        tagUploadRequest.setMode(0);
        tagUploadRequest.tags = tags;
        return tagUploadRequest;
    }

    /**
     * Result 0 marks the output as "ok", and 40100 clears the base URL and the session token.
     * Every code returns true.
     */
    @Override
    public boolean handleResponse(LoginConfig config, int responseCode,
                                  Pair<String, Void> output, JSONObject responseData) {
        if (responseCode == 0) {
            output.first = "ok";
        } else if (responseCode == 40100) {
            ApiConfig.baseUrl = null;
            LoginManager.InstanceHolder.INSTANCE.setSessionToken(null);
        }
        return true;
    }

    @Override
    public JSONObject buildParams(LoginConfig session) throws JSONException {
        // Sorts the caller's own list in place by monotonic time, so TAGLIST runs oldest first.
        Collections.sort(tags);
        JSONObject object = new JSONObject();
        object.put("VER", "1.0.0");
        JSONArray array = new JSONArray();
        // Locale.US keeps the digits and separators fixed whatever the device locale is.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        boolean debugMode = SdkSettings.SingletonHolder.instance.debugMode;
        for (PerformanceTag tag : tags) {
            array.put(tag.toJson(formatter));
            String extend = tag.extras == null ? "null" : tag.extras.toString();
            Log.i("ExampleVendorKit", "tag in request. PerformanceTag: " + false + ", " + "id: "
                    + tag.id + ", time: " + formatter.format(new Date(tag.timestamp))
                    + ", extend: " + extend);
        }
        object.put("TAGLIST", array);
        return object;
    }
}
