/*
 * Keeps one app-wide instance that fetches an update package into the app's external
 * Downloads/RippleSleep folder through the system DownloadManager. downLoadApk first checks
 * whether a package already sits at that path; if its version matches the requested one it calls
 * DownLoadReceiver.installApk, otherwise it deletes the file and queues a fresh download. The file
 * is stored under the same folder and name that the next call checks. getApkVersion reads the
 * version from the archive on disk.
 */
package com.dortevel.ripple_sleep;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Objects;

public class AppUpgradeManager {
    private static final String TAG = "AppUpgradeManager";
    private final Context context;
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * object to other threads.
     */
    private static volatile AppUpgradeManager instance;
    public static final String APK_NAME = "ripple_sleep.apk";
    public DownloadManager downloadManager;
    /**
     * Id from the most recent enqueue; each new download overwrites it.
     */
    public long downloadReqId;

    private AppUpgradeManager(Context context) {
        this.context = context.getApplicationContext();
        downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static AppUpgradeManager getInstance(Context context) {
        if (instance == null) {
                synchronized (AppUpgradeManager.class) {
                    if (instance == null) {
                        instance = new AppUpgradeManager(context);
                    }
                }
        }
        return instance;
    }


    public void downLoadApk(String apkUrl,String apkVersion) {
        File apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/RippleSleep"), APK_NAME);
        Log.d(TAG, "downLoadApk: apkFile.Path = " + apkFile.getPath());
        if (apkFile.exists()){
            String version = getApkVersion(context, apkFile.getPath());
            // Every "v" is removed, so "v1.0.7" compares as "1.0.7"; a null version from an
            // unreadable file never matches, so that file is deleted.
            if (Objects.equals(version, apkVersion.replace("v", ""))){
                DownLoadReceiver.installApk(context);
                return;
            } else {
                apkFile.delete();
            }
        }
        Toast.makeText(context, "已开始下载，请在通知栏查看下载进度", Toast.LENGTH_SHORT).show();
        if (apkUrl.contains("\\")) {
            apkUrl = apkUrl.replace("\\", "");
        }
        Log.d(TAG, "downLoadApk: url = " + apkUrl);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle("涟漪");
        request.setDescription("版本更新");
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS + "/RippleSleep", APK_NAME);
        request.allowScanningByMediaScanner();
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("application/vnd.android.package-archive");
        downloadReqId = downloadManager.enqueue(request);
    }

    //根据安装包文件路径，获取 APK 的版本号
    public static String getApkVersion(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        // Returns null when the file cannot be parsed as a package.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            try {
                return packageInfo.versionName;
            } catch (OutOfMemoryError e) {
                Log.e("ApkIconLoader", e.toString());
            }
        }
        return null;
    }
}
