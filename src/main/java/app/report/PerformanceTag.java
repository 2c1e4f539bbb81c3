/*
 * Records one timed event for upload. The constructor stamps a monotonic time, a wall-clock time
 * and the current credential. setStatus adds payment-result details to a JSON extras object that
 * it creates on first use. toJson flattens the tag into the upload format. Tags order by their
 * monotonic time, so sorting a list puts tags in the order they were created.
 */
package app.report;

import app.crypto.hex.Gzip;
import app.network.TimeUtils;
import app.pay.PayStatus;
import passport.session.LoginManager;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performance tag data holder.
 */
public class PerformanceTag implements Comparable {
    public String accessToken;
    public int id;
    public long elapsedMillis;
    public long timestamp;

    public JSONObject extras;

    /**
     * elapsedMillis comes from the monotonic clock and is unaffected by wall-clock changes;
     * timestamp is the wall clock, which the upload request writes into its log line.
     */
    public PerformanceTag(int id) {
        this.id = id;
        this.elapsedMillis = SystemClock.elapsedRealtime();
        this.timestamp = System.currentTimeMillis();
        this.accessToken = LoginManager.InstanceHolder.INSTANCE.getCredential();
        LoginManager.InstanceHolder.INSTANCE.getSessionToken();
    }

    public static PerformanceTag create(int id) {
        return new PerformanceTag(id);
    }

    /**
     * Orders tags ascending by elapsedMillis: a tag at 100 ms compared with one at 250 ms gives
     * -1, and equal times give 0. The argument must be a PerformanceTag, or the cast throws.
     */
    @Override
    public int compareTo(Object another) {
        long from = this.elapsedMillis;
        long to = ((PerformanceTag) another).elapsedMillis;
        return from < to ? -1 : from == to ? 0 : 1;
    }

    /**
     * Returns this so calls can be chained. A null payResult throws when ordinal() is read, and
     * null descriptions or IDs are stored as empty strings.
     */
    public PerformanceTag setStatus(PayStatus payResult, String statusDesc, String payId) {
        try {
            if (extras == null) {
                extras = new JSONObject();
            }
            extras.put("StatusDesc", statusDesc == null ? "" : statusDesc);
            extras.put("PayID", payId == null ? "" : payId);

            // Status code is chosen by the position of the pay result
            switch (payResult.ordinal()) {
                // Ordinals 0 and 2 both map to code 0, 1 maps to 1, 3 to 2 and 4 to 3; any higher
                // ordinal leaves StatusCode unset.
                case 0:
                    extras.put("StatusCode", 0);
                    break;
                case 1:
                    extras.put("StatusCode", 1);
                    break;
                case 2:
                    extras.put("StatusCode", 0);
                    break;
                case 3:
                    extras.put("StatusCode", 2);
                    break;
                case 4:
                    extras.put("StatusCode", 3);
                    break;

            }
        } catch (JSONException ignored) {
        }
        return this;
    }

    /**
     * TIME is derived from elapsedMillis through TimeUtils, not from timestamp. If any step
     * throws, filling stops, but the fields already put are still returned.
     */
    public JSONObject toJson(SimpleDateFormat formatter) {
        JSONObject json = new JSONObject();
        try {
            json.put("ID", String.valueOf(id));
            json.put("TIME", formatter.format(new Date(TimeUtils.toWallTime(elapsedMillis))));
            if (!TextUtils.isEmpty(accessToken)) {
                json.put("AccessToken", accessToken);
            }
            if (extras != null) {
                String extendJson = extras.toString();
                if (!TextUtils.isEmpty(extendJson)) {
                    // ExtendJson holds the gzip of the extras' UTF-8 bytes, not the plain JSON
                    // text.
                    json.put("ExtendJson", Gzip.compress(extendJson.getBytes("utf-8")));
                    Log.i("ExampleVendorKit", "extendJson: " + extendJson);
                }
            }
        } catch (Exception ignored) {
        }
        return json;
    }

}
