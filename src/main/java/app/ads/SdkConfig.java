package app.ads;

public class SdkConfig extends BaseActivity {

    /**
     * Static, so one name is shared across the process.
     */
    public static String appName;

}
