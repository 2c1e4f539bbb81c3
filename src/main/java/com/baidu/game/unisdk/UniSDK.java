/*
 * Decides whether the game may show an interstitial now, and tracks display counts, the last close
 * time and the chosen ad source. All of this lives in static fields guarded by the class lock.
 * Every mutating entry point first calls restore to load the persisted counters and ends with save
 * to write them back. Limits are read from the fetched config through configValue. The hourly and
 * daily windows only count once isAdStrategyShow has opened them, so a check made before any
 * display applies only the flag, new-user and interval limits.
 */
package com.baidu.game.unisdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.ads.ExpiryChecker;
import app.ads.LaunchParams;
import app.model.ConfigData;
import app.model.ExtraInfo;
import app.sdk.diagnostics.AppContext;
import common.channel.ApkChannelReader;
import passport.session.LoginManager;
import passport.session.LoginUser;

/**
 * Static state shared by the public layer: the init settings, the device OAID and the ad strategy.
 * The ad strategy is read from the extraItems (key/value) of the fetched config:
 * "ad_strategy" ("1" turns the limits on), "ad_new_user_seconds" (no interstitial this long after
 * install), "ad_interval_seconds" (least gap from the last close), "ad_hour_limit" / "ad_day_limit"
 * (interstitial displays per hour / day, "0" for no limit), "interstitial_source" and
 * "reward_video_source" (the source names the ad managers pick from). A missing key skips its
 * check. Counts and times are kept in the "bd_ad_strategy" preferences once a context is known.
 */
public class UniSDK {

    /** The device's OAID, set by the host when it has one; sent with the session handshake. */
    public static String oaid = "";

    /** The settings given to init. */
    public static LaunchParams setting;

    /** The source chosen by the last interstitialSourceLimit / rewardVideoSourceLimit call. */
    public static String adSourceNameResult = "";

    /**
     * Preference file that holds the six counters; save writes all of them together.
     */
    private static final String PREFS = "bd_ad_strategy";
    /**
     * Shared helper for the flag, install-age and elapsed-time tests; their rules live in
     * ExpiryChecker.
     */
    private static final ExpiryChecker checker = new ExpiryChecker();

    /**
     * Set once the stored values have been read; it stays false while no context is known, so
     * restore keeps trying.
     */
    private static boolean restored = false;
    /**
     * Start of the open hourly window as now() text; empty means no window yet, and the hourly
     * check is then skipped.
     */
    private static String hourStart = "";
    private static int hourCount = 0;
    private static String dayStart = "";
    private static int dayCount = 0;
    /**
     * Time of the last interstitial close as now() text; when empty, the interval check is
     * skipped.
     */
    private static String lastCloseTime = "";
    private static int rewardVideoCount = 0;

    public static LaunchParams getSetting() {
        return setting;
    }

    /** The logged-in user's uid, or null when nobody is logged in. */
    public static String getLoginUid() {
        LoginUser user = LoginManager.InstanceHolder.INSTANCE.getCurrentUser();
        return user == null ? null : user.userId;
    }

    /**
     * "" when the strategy blocks an interstitial now (new user, too soon after the last close,
     * hourly or daily count reached), otherwise "true". A passed hour or day starts a new window.
     */
    public static synchronized String isPassAdStrategyLimit() {
        restore();
        // A missing ad_strategy value reaches parseFlag as the text "null" through String.valueOf;
        // when the flag is off, every limit below is skipped.
        if (!checker.parseFlag(String.valueOf(configValue("ad_strategy")))) {
            return "true";
        }
        Context context = context();
        String newUserSeconds = configValue("ad_new_user_seconds");
        // Without a context the new-user check is skipped rather than treated as blocking.
        if (context != null && newUserSeconds != null && checker.isInstalledWithin(context, newUserSeconds)) {
            return "";
        }
        String interval = configValue("ad_interval_seconds");
        // checkSecondsElapsed gets the current time, the last close and the interval; only a
        // "true" answer blocks.
        if (interval != null && lastCloseTime.length() > 0
                && "true".equals(checker.checkSecondsElapsed(now(), lastCloseTime, interval))) {
            return "";
        }
        String hourLimit = configValue("ad_hour_limit");
        if (hourLimit != null && hourStart.length() > 0) {
            // The count passed is that of the display about to happen.
            String result = checker.checkHoursElapsed(hourStart, hourCount + 1, hourLimit);
            // There are three answers: "true" blocks, "false" keeps the window, and any other text
            // is taken as a new window start, with the hourly count restarting at 0. For example,
            // hourCount 2 with limit "3" asks about the third display.
            if ("true".equals(result)) {
                return "";
            } else if (!"false".equals(result)) {
                hourStart = result;
                hourCount = 0;
            }
        }
        String dayLimit = configValue("ad_day_limit");
        if (dayLimit != null && dayStart.length() > 0) {
            // Same three-way answer as the hourly check, applied to the day window and dayCount.
            String result = checker.checkDaysElapsed(dayStart, dayCount + 1, dayLimit);
            if ("true".equals(result)) {
                return "";
            } else if (!"false".equals(result)) {
                dayStart = result;
                dayCount = 0;
            }
        }
        // Saved only on a pass. A window reset made just before a daily block stays in memory
        // until the next save.
        save();
        return "true";
    }

    /** Picks the configured interstitial source into adSourceNameResult ("" when none). */
    public static void interstitialSourceLimit() {
        String source = configValue("interstitial_source");
        // A missing key maps to "", so callers never read null from adSourceNameResult.
        adSourceNameResult = source == null ? "" : source;
    }

    /** Picks the configured rewarded video source into adSourceNameResult ("" when none). */
    public static void rewardVideoSourceLimit() {
        String source = configValue("reward_video_source");
        adSourceNameResult = source == null ? "" : source;
    }

    /** An interstitial is on screen: opens the hourly and daily count windows if none is open. */
    public static synchronized void isAdStrategyShow() {
        restore();
        String now = now();
        // An open window is kept; only an empty start is set, so each window runs from the first
        // display after it opened.
        if (hourStart.length() == 0) {
            hourStart = now;
        }
        if (dayStart.length() == 0) {
            dayStart = now;
        }
        save();
    }

    public static synchronized void onInterstitialDispalyCountAdd() {
        restore();
        // Both windows count the same display; isPassAdStrategyLimit resets each one when its
        // window has passed.
        hourCount++;
        dayCount++;
        save();
    }

    public static synchronized void onRewardVideoDispalyCountAdd() {
        restore();
        rewardVideoCount++;
        save();
    }

    /** The interval before the next interstitial counts from here. */
    public static synchronized void onInterstitialAdClose() {
        restore();
        // Overwrites the previous close, so the interval always counts from the latest one.
        lastCloseTime = now();
        save();
    }

    private static String configValue(String key) {
        // Read once into a local, because the volatile field may be replaced by a new fetch during
        // the scan.
        ConfigData config = ApkChannelReader.config;
        if (config == null || config.extraItems == null) {
            return null;
        }
        for (ExtraInfo item : config.extraItems) {
            // The first item with the key wins; null items are skipped.
            if (item != null && key.equals(item.key)) {
                return item.value;
            }
        }
        return null;
    }

    private static String now() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the text
        // is local time to the second, the same format the stored times use.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
    }

    private static Context context() {
        AppContext app = AppContext.instance;
        return app == null ? null : app.context;
    }

    /** Loads the stored counts once a context is known. */
    private static void restore() {
        Context context = context();
        if (restored || context == null) {
            return;
        }
        restored = true;
        // Stored values replace the in-memory ones, and keys not yet stored keep the in-memory
        // value. Counts made before a context existed therefore survive only if nothing was
        // stored.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        hourStart = prefs.getString("hour_start", hourStart);
        hourCount = prefs.getInt("hour_count", hourCount);
        dayStart = prefs.getString("day_start", dayStart);
        dayCount = prefs.getInt("day_count", dayCount);
        lastCloseTime = prefs.getString("last_close", lastCloseTime);
        rewardVideoCount = prefs.getInt("reward_video_count", rewardVideoCount);
    }

    private static void save() {
        Context context = context();
        if (context == null) {
            return;
        }
        // All six values are written on each save; apply() queues the write without waiting for
        // the disk.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("hour_start", hourStart)
                .putInt("hour_count", hourCount)
                .putString("day_start", dayStart)
                .putInt("day_count", dayCount)
                .putString("last_close", lastCloseTime)
                .putInt("reward_video_count", rewardVideoCount)
                .apply();
    }
}
