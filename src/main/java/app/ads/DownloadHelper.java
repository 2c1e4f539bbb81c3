/*
 * Helpers for fetching ad files: getFileName cuts a bare name from a URL, fileExists checks the
 * file system, and download hands a URL to the system DownloadManager and keeps the request in two
 * static fields.
 */
package app.ads;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class DownloadHelper {

    /**
     * Static, so shared by all instances; each download call overwrites both, keeping only the
     * latest manager and enqueue id.
     */
    public static DownloadManager downloadManager;
    public static long downloadId;


    /**
     * Returns the text between the last '/' and the last '.', e.g. "x/img/a.png" gives "a".
     * Returns null when either character is absent or the last '.' comes before the last '/'.
     */
    public String getFileName(String url){
        String result=null;
        int start=url.lastIndexOf("/");
        int end=url.lastIndexOf(".");

        if(end!=-1 && start!=-1 && end>start){
            result=url.substring(start+1,end);
        }
        return result;
    }


    public Boolean fileExists(String filepath){

        File file = new File(filepath);
        if(!file.exists()){
            return false;
        }
        return true;
    }

    /**
     * Queues a download with no notification and no Downloads-app entry, over mobile data or Wi-Fi
     * but not while roaming, into the app's external Downloads directory under name; it returns
     * once queued, not when the file arrives.
     */
    public void download(Context context, String url, String name){

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(false);
        request.setShowRunningNotification(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setAllowedOverRoaming (false);

        // 设置下载文件位置
        String filename="/"+name;
        request.setDestinationInExternalFilesDir(
                context,Environment.DIRECTORY_DOWNLOADS,filename);
        downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(request);
    }
}
