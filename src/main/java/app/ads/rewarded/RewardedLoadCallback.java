/*
 * Reacts to the outcome of a rewarded video URL load. Success saves a fixed load_ok text in the
 * load preferences file. Failure moves videoUrlIndex to the next URL, wrapping to the start, and
 * downloads that one into the googleUrlFilePath directory unless a file of that name is already
 * there.
 */
package app.ads.rewarded;

import app.sdk.diagnostics.ActionCallback;
import app.util.ApkChannelReader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

public class RewardedLoadCallback implements ActionCallback {
    public final RewardedVideoAd ad;

    public RewardedLoadCallback(final RewardedVideoAd ad) {
        this.ad = ad;
    }

    @Override
    public void onSuccess() {
        SharedPreferences loadOk = ad.activity.getSharedPreferences("load", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = loadOk.edit();
        edit.putString("load_ok","内容存在");
        edit.commit();
    }

    @Override
    public void onFailure() {

        //创建并实例化File文件
        ad.fileDir = ad.activity.getExternalFilesDir("") + File.separator +"googleUrlFilePath";
        File fallbackDir = new File(ad.fileDir);
        if (!fallbackDir.exists()){
            fallbackDir.mkdirs();
        }

        // "此处做下一个Url的处理" video的视频Url
        ad.videoUrlIndex++;
        ad.videoUrlIndex = ad.videoUrlIndex >= ad.videoUrls.size()? 0: ad.videoUrlIndex;
        ad.videoUrls.lastIndexOf( ad.videoUrlIndex);

        String videoUrl = ad.videoUrls.get(ad.videoUrlIndex);

        // An empty next URL ends the attempt with no download and no callback.
        if (!TextUtils. isEmpty(videoUrl)){
            int startPos = videoUrl.lastIndexOf("/") + 1;
            int endPos = videoUrl.length();

            String filename = videoUrl.substring(startPos,endPos);

            ad.filePath = ad.fileDir+ File.separator + filename;
            if (!new File(ad.filePath).exists()){


                //做下一个Url的下载 替补下载的时候也需要回调
                ApkChannelReader.createDownloadThread(videoUrl, ad.filePath, new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        SharedPreferences loadOk = ad.activity.getSharedPreferences("load", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = loadOk.edit();
                        edit.putString("load_ok","内容存在");
                        edit.commit();
                    }

                    @Override
                    public void onFailure() {
                        RewardedVideoAd.setCompleted(ad, false);
                    }
                }).start();
            }else {
                // A file already present marks the ad completed without a download or a load_ok
                // write.
                RewardedVideoAd.setCompleted(ad, true);
            }
        }
    }
}
