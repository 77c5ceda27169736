/*
 * Reacts to the system download-complete broadcast and, when the finished download's ID equals
 * AppUpgradeManager's downloadReqId, opens the system package installer on ripple_sleep.apk in the
 * app's external Downloads/RippleSleep folder, choosing a file URI or a FileProvider URI by API
 * level.
 */
package com.dortevel.ripple_sleep;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Objects;

public class DownLoadReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadManager";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Objects.equals(action, "android.intent.action.DOWNLOAD_COMPLETE")) {
            Log.e(TAG, "action:" + action);
            //获取下载ID
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.e(TAG, downloadApkId + "");
            Log.e(TAG, AppUpgradeManager.getInstance(context).downloadReqId + "");
            // The ID extra defaults to -1 when missing, so broadcasts for other downloads, or
            // without an ID, fall through and nothing is installed.
            if(downloadApkId== AppUpgradeManager.getInstance(context).downloadReqId){
                installApk(context);
            }
        }
    }

    /***
     * 打开系统安装界面安装下载的apk
     * @param context
     */
    public static void installApk(Context context) {
        Intent install = new Intent();
        // Required when starting an activity from a non-Activity context such as the one a
        // receiver gets.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setAction(Intent.ACTION_VIEW);
        Uri uri;
        // Below Android 7.0 a raw file URI may be shared; from 7.0 on, passing a file URI to
        // another app throws, so a content URI from the FileProvider with this authority is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS+"/RippleSleep"), "ripple_sleep.apk"));
        } else {
            uri = FileProvider.getUriForFile(context, "com.dortevel.ripple_sleep.provider"
                    , new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS+"/RippleSleep"), "ripple_sleep.apk"));
            // 临时授予接收方对Uri对应资源的读写权限
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
        }
        Log.e(TAG,uri+"");
        // The APK MIME type is what routes the intent to the package installer.
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(install);
    }
}
