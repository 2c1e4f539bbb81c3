// Stand-in for the outside stats SDK's client (app.stats): records starts, activations and events.
package app.stats;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class AnalyticsClient {

    public static final AnalyticsClient instance = new AnalyticsClient();

    public int startCount;
    public boolean startedFromAppOnCreate;
    public int activateCount;
    /** Events handed to send, as {eventId, label, count, attributes, params, fromAppOnCreate, duration}. */
    public final List<Object[]> events = new ArrayList<>();

    private AnalyticsClient() {
    }

    public static AnalyticsClient getInstance() {
        return instance;
    }

    public synchronized void start(Context context, boolean fromAppOnCreate) {
        this.startCount++;
        this.startedFromAppOnCreate = fromAppOnCreate;
    }

    public synchronized void activate(Context context) {
        this.activateCount++;
    }

    public synchronized void send(Context context, String eventId, String label, int count,
                                  HashMap<String, Object> attributes, JSONObject params,
                                  boolean fromAppOnCreate, boolean duration) {
        events.add(new Object[]{eventId, label, count, attributes, params, fromAppOnCreate, duration});
    }
}
