// Stand-in for the game analytics SDK: records the design events it is given, in order.
package com.gameanalytics.sdk;

import java.util.ArrayList;
import java.util.List;

public class GameAnalytics {

    /** Every design event id received, oldest first. */
    public static final List<String> designEvents = new ArrayList<>();

    /**
     * Any id is kept here, while the GameAnalytics SDK drops events sent before it is initialized
     * and ids that fail its format check.
     */
    public static void addDesignEvent(String eventId) {
        synchronized (designEvents) {
            designEvents.add(eventId);
        }
    }
}
