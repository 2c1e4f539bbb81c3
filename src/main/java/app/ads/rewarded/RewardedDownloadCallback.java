/*
 * Reacts to the outcome of the rewarded video download. Success marks the ad completed and saves
 * complete_ok as 1 in the complete preferences file. Failure saves complete_null as 2, then tries
 * the first share item's backup URL once: it skips the download when that file already exists, and
 * otherwise starts a thread whose own callback repeats the success and failure marking with no
 * further retry.
 */
package app.ads.rewarded;

import app.sdk.diagnostics.ActionCallback;
import app.util.ApkChannelReader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class RewardedDownloadCallback implements ActionCallback {

    public final RewardedVideoAd ad;

    public RewardedDownloadCallback(final RewardedVideoAd ad) {
        this.ad = ad;
    }

    @Override
    public void onSuccess() {
        RewardedVideoAd.setCompleted(ad, true);


        // "此处做状态标记，已完成 " 这里存SP
        RewardedVideoAd.completeOkState = 1;
        // commit() writes synchronously before returning.
        SharedPreferences completeOk = ad.activity.getSharedPreferences("complete", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorCompleteOk = completeOk.edit();
        editorCompleteOk.putInt("complete_ok", RewardedVideoAd.completeOkState);
        editorCompleteOk.commit();

    }

    @Override
    public void onFailure() {
        // Both keys share the complete file, so a failure adds complete_null without clearing an
        // earlier complete_ok.
        RewardedVideoAd.setCompleted(ad, false);


        // "此处做状态标记：下载失败" 这里存SP
        RewardedVideoAd.completeNullState = 2;
        SharedPreferences completeNull = ad.activity.getSharedPreferences("complete", Context.MODE_PRIVATE);
        SharedPreferences.Editor ediorCompleteNull = completeNull.edit();
        ediorCompleteNull.putInt("complete_null", RewardedVideoAd.completeNullState);
        ediorCompleteNull.commit();

        //创建并实例化File文件
        ad.videoDir = ad.activity.getExternalFilesDir("") + File.separator +"googleUrlVideoFilePath";

        File videoDir =  new File(ad.videoDir);
        if (!videoDir.exists()){
            videoDir.mkdirs();
        }

        //获取Url
        ad.videoUrl = ad.adConfig.shareItems.get(0).backupUrl;

        //提取Url的路径
        int startPos = ad.videoUrl.lastIndexOf("/") + 1;
        int endPos = ad.videoUrl.length();

        String filename = ad.videoUrl.substring(startPos,endPos);

        ad.videoFilePath = ad.videoDir+ File.separator + filename;

        // An existing file of that name counts as done, with no download and no preference write.
        if (!new File(ad.videoFilePath).exists()) {

            Thread fallbackthread=ApkChannelReader.createDownloadThread(ad.videoUrl,
                    ad.videoFilePath, new ActionCallback() {
                        @Override
                        public void onSuccess() {
                            RewardedVideoAd.setCompleted(ad, true);


                            // "此处做状态标记，已完成 " 这里存SP
                            RewardedVideoAd.completeOkState = 1;
                            SharedPreferences completeOk = ad.activity.getSharedPreferences("complete", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorCompleteOk = completeOk.edit();
                            editorCompleteOk.putInt("complete_ok", RewardedVideoAd.completeOkState);
                            editorCompleteOk.commit();

                        }

                        @Override
                        public void onFailure() {
                            RewardedVideoAd.setCompleted(ad, false);

                            // "此处做状态标记：下载失败" 这里存SP
                            RewardedVideoAd.completeNullState = 2;
                            SharedPreferences completeNull = ad.activity.getSharedPreferences("complete", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ediorCompleteNull = completeNull.edit();
                            ediorCompleteNull.putInt("complete_null", RewardedVideoAd.completeNullState);
                            ediorCompleteNull.commit();

                        }
                    });
            // start begins the returned thread, so onFailure returns without waiting for the
            // backup download.
            fallbackthread.start();

        }else{
            RewardedVideoAd.setCompleted(ad, true);

        }
    }
}
