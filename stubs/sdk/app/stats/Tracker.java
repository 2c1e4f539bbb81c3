// Stand-in for the outside stats SDK's tracker settings (app.stats): holds the key, channel and version set.
package app.stats;

public final class Tracker {

    public static final Tracker instance = new Tracker();

    public static final class Config {
        public volatile String mtjKey;
        public volatile String channel;
    }

    public final Config config = new Config();

    public volatile String sdkVersion;

    private Tracker() {
    }

    public static Tracker getInstance() {
        return instance;
    }

    public void setSdkVersion(String version) {
        this.sdkVersion = version;
    }
}
