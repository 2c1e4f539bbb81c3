/*
 * Pairs a key with a parameter map; the map is stored as passed, so later changes to it show
 * through.
 */
package app.util;

import java.util.Map;

public class RequestConfig {
    public final String key;
    public final Map<String, String> params;

    public RequestConfig(String key, Map<String, String> params) {
        this.key = key;
        this.params = params;
    }
}
