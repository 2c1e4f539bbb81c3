// Stand-in for the outside stats SDK's channel storage (app.stats): a private preferences file.
package app.stats;

import android.content.Context;
import android.content.SharedPreferences;

public final class ChannelStore {

    public static final ChannelStore instance = new ChannelStore();

    public static final String PREFS_NAME = "stats_channel_store";

    private ChannelStore() {
    }

    public SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Records whether the channel was set by code. */
    public void markChannelSet(Context context, boolean set) {
        getPrefs(context).edit().putBoolean("setchannelwithcode", set).commit();
    }
}
