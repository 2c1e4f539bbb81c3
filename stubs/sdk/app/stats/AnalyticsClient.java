// Stand-in for the outside stats SDK's client (app.stats): records starts, activations and events.
package app.stats;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class AnalyticsClient {

    public static final AnalyticsClient instance = new AnalyticsClient();

    /** One event handed to send. */
    public static final class Event {
        public final String eventId;
        public final String label;
        public final int count;
        public final HashMap<String, Object> attributes;
        public final JSONObject params;
        public final boolean fromAppOnCreate;
        public final boolean duration;

        Event(String eventId, String label, int count, HashMap<String, Object> attributes, JSONObject params,
              boolean fromAppOnCreate, boolean duration) {
            this.eventId = eventId;
            this.label = label;
            this.count = count;
            this.attributes = attributes;
            this.params = params;
            this.fromAppOnCreate = fromAppOnCreate;
            this.duration = duration;
        }
    }

    public Context context;
    public int startCount;
    public boolean startedFromAppOnCreate;
    public int activateCount;
    public final List<Event> events = new ArrayList<>();

    private AnalyticsClient() {
    }

    public static AnalyticsClient getInstance() {
        return instance;
    }

    public synchronized void start(Context context, boolean fromAppOnCreate) {
        this.context = context.getApplicationContext();
        this.startCount++;
        this.startedFromAppOnCreate = fromAppOnCreate;
    }

    public synchronized void activate(Context context) {
        this.context = context.getApplicationContext();
        this.activateCount++;
    }

    public synchronized void send(Context context, String eventId, String label, int count,
                                  HashMap<String, Object> attributes, JSONObject params,
                                  boolean fromAppOnCreate, boolean duration) {
        this.context = context.getApplicationContext();
        events.add(new Event(eventId, label, count, attributes, params, fromAppOnCreate, duration));
    }
}
