/*
 * Robolectric tests for the interstitial and rewarded-video managers. Each test builds an ad
 * config, serves image and video files from a local PlatformServer, and drives load, isReady and
 * show. It then compares the ordered listener events and design events with the expected lists.
 * The config's extra items choose the ad source and the showing strategy, and the IronSource fill
 * flags decide whether the network has an ad. setUp resets every static the code under test keeps,
 * because those outlive a single test.
 */
package app.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.game.unisdk.BDUniSDKInterstitialListener;
import com.baidu.game.unisdk.BDUniSDKRewardedVideoListener;
import com.baidu.game.unisdk.R;
import com.gameanalytics.sdk.GameAnalytics;
import com.ironsource.mediationsdk.IronSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ads.interstitial.AdItem;
import app.ads.interstitial.InterstitialAd;
import app.ads.rewarded.RewardedVideoAd;
import app.model.ActionInfo;
import app.model.ConfigData;
import app.model.ExtraInfo;
import common.channel.ApkChannelReader;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** The game's listeners: every event, in order. */
    static class Events implements BDUniSDKInterstitialListener, BDUniSDKRewardedVideoListener {
        /**
         * One list for both listener interfaces. Methods with the same meaning record the same
         * word, so the assertions read the interleaved order of interstitial and video events.
         */
        final List<String> list = new ArrayList<>();

        public void onInterstitialAdReady() { list.add("Ready"); }
        public void onInterstitialAdLoadFailed(int code) { list.add("LoadFailed " + code); }
        public void onInterstitialAdOpened() { list.add("Opened"); }
        public void onInterstitialAdClosed() { list.add("Closed"); }
        public void onInterstitialAdShowSucceeded() { list.add("ShowSucceeded"); }
        public void onInterstitialAdShowFailed(int code) { list.add("ShowFailed " + code); }
        public void onInterstitialAdClicked() { list.add("Clicked"); }
        public void onRewardedVideoAvailabilityChanged(boolean available) { list.add("Available " + available); }
        public void onRewardedVideoAdOpened() { list.add("Opened"); }
        public void onRewardedVideoAdStarted() { list.add("Started"); }
        public void onRewardedVideoAdClosed() { list.add("Closed"); }
        public void onRewardedVideoAdEnded() { list.add("Ended"); }
        public void onRewardedVideoAdRewarded() { list.add("Rewarded"); }
        public void onRewardedVideoAdShowFailed(int code) { list.add("ShowFailed " + code); }
        public void onRewardedVideoAdClicked() { list.add("Clicked"); }
    }

    private Activity activity;
    private Events events;

    private PlatformServer server;

    @After
    public void tearDown() {
        // server stays null if setUp fails before starting it.
        if (server != null) {
            server.stop();
        }
    }

    @Before
    public void setUp() {
        server = PlatformServer.start();
        // These statics persist across tests, so each goes back to its empty state: no design
        // events, no network fill, loadState 0 and no ad config.
        GameAnalytics.designEvents.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        events = new Events();
        IronSource.interstitialFill = false;
        IronSource.rewardedVideoFill = false;
        RewardedVideoAd.loadState = 0;
        ApkChannelReader.config = null;
    }

    /** An ad config: image URLs for dataItems, then key/value pairs for extraItems. */
    private static ConfigData config(List<String> images, String... extras) {
        ConfigData config = new ConfigData();
        config.dataItems = new ArrayList<>();
        for (String url : images) {
            AdItem item = new AdItem();
            item.imageUrl = url;
            item.clickUrl = "https://game.example/" + config.dataItems.size();
            config.dataItems.add(item);
        }
        config.shareItems = new ArrayList<>();
        config.extraItems = new ArrayList<>();
        // extras come in key/value pairs: i steps by 2 and reads extras[i + 1], so an odd count
        // fails with ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            ExtraInfo extra = new ExtraInfo();
            extra.key = extras[i];
            extra.value = extras[i + 1];
            config.extraItems.add(extra);
        }
        // Published where the ad code reads its config. Tests keep the returned object and edit it
        // later, which changes the source without rebuilding the manager.
        ApkChannelReader.config = config;
        return config;
    }

    /** Adds the in-house video to config: reward.mp4 from the server, with a backup and a link. */
    private void video(ConfigData config) {
        ActionInfo video = new ActionInfo();
        video.url = server.url() + "/files/reward.mp4";
        // readinessFollowsTheFilesAndOneShowPerLoad falls back to this backup file when reward.mp4
        // is missing on the server.
        video.backupUrl = server.url() + "/files/reward_backup.mp4";
        video.clickUrl = "https://game.example/video";
        config.shareItems.add(video);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 20 ms, about 10 s. This lets
        // callbacks posted by background downloads run; the final assert fails the test on
        // timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The click link of the in-house image on screen: "adN.png" is item N of the config. */
    private static String shownLink() {
        InterstitialAd ad = InterstitialAdManager.adLoader;
        return "https://game.example/" + new File(ad.imagePaths.get(ad.imageIndex)).getName().charAt(2);
    }

    private InterstitialAdManager interstitials() {
        // A fresh manager on each call, each wired to the shared Events so all events land in one
        // list.
        InterstitialAdManager ads = new InterstitialAdManager(activity);
        ads.setListener(events);
        return ads;
    }

    private RewardedVideoManager videos() {
        RewardedVideoManager videos = new RewardedVideoManager(activity);
        videos.setListener(events);
        return videos;
    }

    @Test
    public void interstitialThroughTheAdNetwork() {
        // With fill on and no config at all, the network alone supplies the ad and every step
        // reports in order.
        IronSource.interstitialFill = true;
        InterstitialAdManager ads = interstitials();
        ads.load(activity);
        assertTrue(ads.isReady());
        ads.showAd();
        assertEquals(asList("Ready", "Opened", "ShowSucceeded", "Closed"), events.list);
    }

    @Test
    public void rewardedVideoThroughTheAdNetwork() {
        IronSource.rewardedVideoFill = true;
        RewardedVideoManager videos = videos();
        // No load call here: readiness is asked directly, and the network reports availability
        // true at once, which is also the first recorded event.
        assertTrue(videos.isReady());
        videos.show(activity);
        assertEquals(asList("Available true", "Opened", "Started", "Ended", "Rewarded", "Closed"), events.list);
    }

    @Test
    public void inHouseInterstitialDownloadsAndShowsTheImages() {
        List<String> names = asList("ad0.png", "ad1.png", "ad2.png");
        config(asList(server.url() + "/files/ad0.png", server.url() + "/files/ad1.png", server.url() + "/files/ad2.png"),
                "interstitial_source", "topon");
        InterstitialAdManager ads = interstitials();
        ads.load(activity);
        // server.files logs every requested file name, so this proves all three images were
        // fetched during load.
        assertTrue(server.files.containsAll(names));
        assertTrue(ads.isReady());
        ads.showAd();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.bdinterstital_image_Show);
        // 8 is the width of the image the server returns, so this shows the downloaded bitmap was
        // decoded into the dialog.
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        // The click starts a view activity for the shown item's own link, whichever of the three
        // images was chosen.
        assertEquals(shownLink(), shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.Btn_Close_Show).performClick();
        assertFalse(dialog.isShowing());
        // LoadFailed 509 comes first because the network has no fill here; the in-house images
        // then report Ready.
        assertEquals(asList("LoadFailed 509", "Ready", "Opened", "ShowSucceeded", "Clicked", "Closed"), events.list);
        // The design events cover load, show, success and click; closing the dialog adds none.
        assertEquals(asList("BDUniInterstitialLoad", "BDUniInterstitialShow", "BDUniInterstitialShowSuccess",
                "BDUniInterstitialClick"), GameAnalytics.designEvents);

        // The next load shows the next image, whose click opens its own link; each image was fetched once.
        ads.load(activity);
        ads.showAd();
        ShadowDialog.getLatestDialog().findViewById(R.id.bdinterstital_image_Show).performClick();
        assertEquals(shownLink(), shadowOf(activity).getNextStartedActivity().getDataString());
        for (String name : names) {
            // A count of one per name shows that the second load reused the cached images.
            assertEquals(1, Collections.frequency(server.files, name));
        }
    }

    @Test
    public void inHouseRewardedVideoDownloadsAndPlays() throws InterruptedException {
        // An empty image list plus the share item from video(); the reward_video_source value 内部填充
        // selects the in-house video.
        video(config(new ArrayList<String>(), "reward_video_source", "内部填充"));
        RewardedVideoManager videos = videos();
        // Nothing cached yet: the show goes to the network, which has no video either.
        videos.show(activity);
        // The download runs in the background; waitFor idles until the file is cached and isReady
        // turns true.
        waitFor(videos::isReady);
        videos.show(activity);
        ShadowVideoView player = shadowOf(RewardedVideoAd.playerView);
        // ShadowVideoView plays nothing, so the test fires prepared and completion by hand;
        // together they bring Started, Ended and Rewarded.
        player.getOnPreparedListener().onPrepared(null);
        player.getOnCompletionListener().onCompletion(null);
        // A played video is used up, so isReady is false until another is loaded.
        assertFalse(videos.isReady());
        RewardedVideoAd.endCard.performClick();
        assertEquals("https://game.example/video", shadowOf(activity).getNextStartedActivity().getDataString());
        ((ViewGroup) RewardedVideoAd.endCard.getParent()).getChildAt(2).performClick();
        // The third child of the end card's parent is the close control; clicking it dismisses the
        // dialog and adds the final Closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(asList("Available false", "ShowFailed 509", "Opened", "Started", "Ended", "Rewarded", "Closed"),
                events.list);

        // A later start finds the downloaded file and its "complete" mark: shown without a new download.
        events.list.clear();
        videos().show(activity);
        // Only Opened follows here, because the player's callbacks are not fired this time.
        assertEquals(asList("Available false", "Opened"), events.list);
        assertEquals(1, Collections.frequency(server.files, "reward.mp4"));
    }

    @Test
    public void showFailsWhenNothingIsCached() {
        // topon with no images and no share items leaves nothing to show. Load reports the
        // network's 509, and each show fails with 1201 instead of opening.
        config(new ArrayList<String>(), "interstitial_source", "topon", "reward_video_source", "topon");
        InterstitialAdManager ads = interstitials();
        ads.load(activity);
        ads.showAd();
        videos().show(activity);
        assertEquals(asList("LoadFailed 509", "ShowFailed 1201", "Available false", "ShowFailed 1201"), events.list);

        // A config with no share-item list at all fails the same way.
        events.list.clear();
        config(new ArrayList<String>(), "reward_video_source", "topon").shareItems = null;
        videos().show(activity);
        assertEquals(asList("Available false", "ShowFailed 1201"), events.list);
    }

    @Test
    public void theConfiguredSourceIsTriedFirst() {
        // With 内部填充 the in-house image loads first and reports Ready, and then the filled network
        // ad reports its own Ready.
        ConfigData config = config(asList(server.url() + "/files/a.png"), "interstitial_source", "内部填充");
        IronSource.interstitialFill = true;
        InterstitialAdManager ads = interstitials();
        ads.load(activity);
        ads.showAd();
        assertEquals(asList("Ready", "Ready", "Opened", "ShowSucceeded"), events.list);
        // The network ad is still ready after the show, so the one shown was the in-house image.
        assertTrue(IronSource.isInterstitialReady());

        // Any other name uses the network only: nothing shows while it has no ad.
        events.list.clear();
        config.extraItems.get(0).value = "other";
        IronSource.interstitialFill = false;
        ads.load(activity);
        ads.showAd();
        // No Opened follows: with the network empty, showAd adds no event.
        assertEquals(asList("LoadFailed 509", "Ready"), events.list);
        // "3" tries the network first, then the in-house ad.
        config.extraItems.get(0).value = "3";
        // There is no load in between, so the changed value takes effect at show time.
        ads.showAd();
        assertEquals(asList("LoadFailed 509", "Ready", "Opened", "ShowSucceeded"), events.list);
    }

    @Test
    public void readinessFollowsTheFilesAndOneShowPerLoad() throws InterruptedException {
        // A failed download reports 1101, and isReady looks at the file.
        server.missingFiles.add("gone.png");
        config(asList(server.url() + "/files/gone.png"), "interstitial_source", "topon");
        InterstitialAdManager ads = interstitials();
        ads.load(activity);
        ads.showAd();
        // The network's 509 comes first, then 1101 for gone.png; showAd afterwards adds nothing.
        assertEquals(asList("LoadFailed 509", "LoadFailed 1101"), events.list);
        // isReady checks the cached file itself, and none exists.
        assertFalse(ads.isReady());

        // An ad with only a backup image is cached, ready and shown from the backup folder.
        events.list.clear();
        AdItem backupOnly = new AdItem();
        backupOnly.backupUrl = server.url() + "/files/c_backup.png";
        backupOnly.clickUrl = "https://game.example/0";
        // Added after config() built the list, so this item has a null imageUrl and only a backup.
        config(new ArrayList<String>(), "interstitial_source", "topon").dataItems.add(backupOnly);
        ads = interstitials();
        ads.load(activity);
        assertTrue(ads.isReady());
        ads.showAd();
        assertEquals(asList("LoadFailed 509", "Ready", "Opened", "ShowSucceeded"), events.list);

        events.list.clear();
        config(asList(server.url() + "/files/b.png"), "interstitial_source", "topon");
        ads = interstitials();
        ads.load(activity);
        assertTrue(ads.isReady());
        ads.showAd();
        // A second show on the same load fails with 1201: each load allows one show.
        ads.showAd();
        assertEquals(asList("LoadFailed 509", "Ready", "Opened", "ShowSucceeded", "ShowFailed 1201"), events.list);

        // A video whose download fails comes from the backup URL.
        server.missingFiles.add("reward.mp4");
        // Adds the video to the config from the last config() call.
        video(ApkChannelReader.config);
        RewardedVideoManager videos = videos();
        videos.show(activity);
        waitFor(videos::isReady);
        // Both the missing primary file and the backup were requested.
        assertTrue(server.files.containsAll(asList("reward.mp4", "reward_backup.mp4")));
    }

    // Instrumenting the strategy's classes lets the test move their clock (and gives them fresh statics).
    @Test
    @Config(instrumentedPackages = {"app.ads", "com.baidu.game.unisdk"})
    public void strategyLimitsSpaceAndCountTheInterstitials() {
        // Strategy 1 with a 60 s gap, at most 2 shows an hour and 3 a day. There are no images, so
        // only the filled network ad shows.
        config(new ArrayList<String>(), "ad_strategy", "1", "ad_interval_seconds", "60",
                "ad_hour_limit", "2", "ad_day_limit", "3");
        IronSource.interstitialFill = true;
        InterstitialAdManager ads = interstitials();
        // An array so the lambda can count. before is taken after load, so load's Ready is not
        // counted, and a blocked showAd adds no event.
        int[] shown = new int[1];
        Runnable show = () -> {
            ads.load(activity);
            int before = events.list.size();
            ads.showAd();
            shown[0] += events.list.size() > before ? 1 : 0;
        };
        show.run();
        show.run();                                     // within 60 s of the last close
        assertEquals(1, shown[0]);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // 61 s after the first show: past the gap and only the second show this hour, so it shows.
        show.run();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        show.run();                                     // 2 this hour already
        assertEquals(2, shown[0]);
        // 61 more minutes start a new hour, so the hour limit no longer blocks; this becomes the
        // third show today.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        show.run();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        show.run();                                     // 3 today already
        assertEquals(3, shown[0]);
    }
}
