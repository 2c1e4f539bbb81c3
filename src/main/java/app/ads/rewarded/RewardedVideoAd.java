/*
 * Plays the in-house rewarded video and reports its life cycle to RewardedVideoManager. Whatever
 * downloads the video marks it ready through setCompleted; showInternal checks that loadState is 1
 * and a file exists, builds a full-screen dialog with the player, a hidden end card and a close
 * button, and starts playback from playbackPosition. close stops the player, saves the position
 * unless the play reached its end, dismisses the dialog and reports closed. The player, end card
 * and play state are static and shared by all instances, so a new show replaces the views of the
 * last one.
 */
package app.ads.rewarded;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.gameanalytics.sdk.GameAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ads.RewardedVideoManager;
import app.model.ActionInfo;
import app.model.ConfigData;

/**
 * The in-house rewarded video: plays the downloaded video of the first share item full screen,
 * then shows an end card that opens the item's link. videoPath is the primary download,
 * videoFilePath the backup one. The player state is static, so one video plays at a time.
 */
public class RewardedVideoAd {

    /** Reports a show that cannot happen. */
    public interface ShowFailedListener {
        void onShowFailed(int errorCode);
    }

    /** No downloaded video to show. */
    public static final int ERROR_NO_VIDEO = 1201;

    /** 1 once a video is downloaded and not yet watched to the end, else 0. */
    public static volatile int loadState = 0;
    /** 1 once the last play reached the end, 0 while playing. */
    public static int completionState = 0;
    /** Where the next play starts, in ms; kept when the video is closed before its end. */
    public static int playbackPosition = 0;
    /** Download outcome flags, as written to the "complete" preferences. */
    public static int completeOkState = 0;
    public static int completeNullState = 0;

    public static VideoView playerView;
    public static View endCard;

    public Activity activity;
    public ConfigData adConfig;
    public RewardedVideoManager rewardedManager;
    public ShowFailedListener showFailedListener;

    public String videoDir;
    public String videoUrl;
    public String videoPath;
    public String videoFilePath;

    public String fileDir;
    public String filePath;
    public List<String> videoUrls = new ArrayList<>();
    public int videoUrlIndex = 0;

    public List<String> clickUrls = new ArrayList<>();
    public int clickUrlIndex = 0;

    public Dialog dialog;

    /** Records whether the video of ad is downloaded and can be shown. */
    public static void setCompleted(RewardedVideoAd ad, boolean completed) {
        // loadState is static, so the flag is shared by every instance; hasCachedVideo reads it.
        loadState = completed ? 1 : 0;
    }

    /** True when a downloaded, unwatched video file (primary or backup) is on disk. */
    public boolean hasCachedVideo() {
        // Both must hold: loadState 1 with the files deleted still gives false, and a file on disk
        // with loadState 0 gives false too.
        return loadState == 1 && cachedVideoPath() != null;
    }

    private String cachedVideoPath() {
        // The primary path wins when both files exist; the backup is used only when the primary is
        // missing.
        if (videoPath != null && new File(videoPath).exists()) {
            return videoPath;
        }
        if (videoFilePath != null && new File(videoFilePath).exists()) {
            return videoFilePath;
        }
        return null;
    }

    /**
     * Plays the cached video in a full-screen dialog that cannot be cancelled with back; only the
     * close button ends it. Without a cached video the show-failed listener gets ERROR_NO_VIDEO.
     */
    public void showInternal() {
        // The show event is recorded before the check, so failed shows are counted as well.
        GameAnalytics.addDesignEvent("BDUniRewardedVideoShow");
        if (!hasCachedVideo()) {
            // With no listener set, a failed show is silent.
            if (showFailedListener != null) {
                showFailedListener.onShowFailed(ERROR_NO_VIDEO);
            }
            return;
        }

        // The share item that gave the video gives the link and the end card text.
        clickUrls.clear();
        String title = null;
        // Only the first share item is used; with no items the card is blank and not clickable.
        if (adConfig != null && adConfig.shareItems != null && adConfig.shareItems.size() > 0) {
            ActionInfo item = adConfig.shareItems.get(0);
            // An empty click URL leaves clickUrls empty, which later keeps the end card without a
            // click listener.
            if (!TextUtils.isEmpty(item.clickUrl)) {
                clickUrls.add(item.clickUrl);
            }
            title = item.getTitle();
        }
        clickUrlIndex = 0;

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        // Replaces the static player, so code reading playerView from outside finds the latest
        // show's view.
        playerView = new VideoView(activity);
        FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        root.addView(playerView, playerParams);

        TextView card = new TextView(activity);
        card.setGravity(Gravity.CENTER);
        card.setTextColor(Color.WHITE);
        card.setTextSize(20);
        card.setText(TextUtils.isEmpty(title) ? "" : title);
        // The card starts hidden and covers the player; it is added second, so it is child 1 of
        // root.
        card.setVisibility(View.GONE);
        if (clickUrls.size() > 0) {
            card.setOnClickListener(new RewardedClickListener(this));
        }
        endCard = card;
        root.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = new TextView(activity);
        close.setText("\u00d7");
        close.setTextColor(Color.WHITE);
        close.setTextSize(24);
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // The close button is added last, as child 2, so it is drawn above the player and the
        // card.
        root.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        // Reset before playback, so a close during this play saves the position.
        completionState = 0;
        playerView.setOnCompletionListener(new RewardedCompletionListener(this));
        playerView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (rewardedManager != null) {
                    rewardedManager.onRewardedVideoAdStarted();
                }
            }
        });
        // Picks the same file hasCachedVideo found, primary first.
        playerView.setVideoPath(cachedVideoPath());
        // Resumes at the saved position: 0 on a first show, and for example 12000 after a close at
        // twelve seconds.
        playerView.seekTo(playbackPosition);

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(root);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        // Started after the dialog is shown; onPrepared reports started later, while opened is
        // reported just below.
        playerView.start();

        // The manager forwards to the game's listener and counts the display.
        if (rewardedManager != null) {
            rewardedManager.onRewardedVideoAdOpened();
        }
        GameAnalytics.addDesignEvent("BDUniRewardedVideoShowSuccess");
    }

    /** Closing before the end keeps the position, so the next show resumes there. */
    public void close() {
        if (playerView != null) {
            // A close after completion leaves playbackPosition as it was; a close at 12000 ms
            // mid-play stores 12000 for the next show.
            if (completionState != 1) {
                playbackPosition = playerView.getCurrentPosition();
            }
            playerView.stopPlayback();
        }
        // dialog and playerView stay null if showInternal never got past its check, so close then
        // only reports closed.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (rewardedManager != null) {
            rewardedManager.onRewardedVideoAdClosed();
        }
        GameAnalytics.addDesignEvent("BDUniRewardedVideoClose");
    }
}
