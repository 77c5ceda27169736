/*
 * Flutter host activity that initialises the Umeng SDK and registers four MethodChannels through
 * which Dart code can start an APK download, open this app's system settings page, get a random ID
 * and ask the media scanner to index a file. Every handler answers only its own method name and
 * replies notImplemented to anything else. All registration happens in onCreate after
 * super.onCreate, which is where FlutterActivity sets up the engine these channels attach to.
 */
package com.dortevel.ripple_sleep;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

public class MainActivity extends FlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化组件化基础库
        UMConfigure.preInit(this,"YOUR_UMENG_APP_KEY","");

        // 此处为控制日志默认打开，在生产环境需要关闭日志
         UMConfigure.setLogEnabled(true);

        UmengCommonSdkPlugin.setContext(this);

        Log.i("UMLog", "onCreate@MainActivity");
        // 下载apk
        FlutterEngine flutterEngine = this.getFlutterEngine();
        // Each channel name must match the one used on the Dart side exactly; requireNonNull
        // throws at once if no engine is attached rather than failing inside the channel setup.
        new MethodChannel(
                Objects.requireNonNull(flutterEngine).getDartExecutor(),
                "com.dortevel.ripple_sleep/download").setMethodCallHandler((methodCall, result) -> {
            if (methodCall.method.equals("downloadApk")) {
                if (methodCall.hasArgument("url")) {
                    String downloadUrl = methodCall.argument("url");
                    // versionName falls back to an empty string when Dart omits the key.
                    String versionName = "";
                    if(methodCall.hasArgument("versionName")){
                        versionName = methodCall.argument("versionName");
                    }
                    AppUpgradeManager.getInstance(MainActivity.this).downLoadApk(downloadUrl, versionName);
                    // Success is reported as soon as downLoadApk returns, not when the file
                    // arrives; installation is triggered later by DownLoadReceiver on the
                    // completion broadcast.
                    result.success("success");
                } else {
                    result.error("-1", "download fail", "url is null");
                }
            } else {
                result.notImplemented();
            }
        });
        // 跳转安卓设置
        new MethodChannel(
                Objects.requireNonNull(flutterEngine).getDartExecutor(),
                "com.dortevel.ripple_sleep/jumpToAndroidSetting").setMethodCallHandler((methodCall, result) -> {
            if (methodCall.method.equals("jumpToAndroidSetting")) {

                startAndroidSetting();
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
        // 获取uuid
        new MethodChannel(
                Objects.requireNonNull(flutterEngine).getDartExecutor(),
                "com.dortevel.ripple_sleep/getUUID").setMethodCallHandler((methodCall, result) -> {
            if (methodCall.method.equals("getUUID")) {
                // Stripping the dashes leaves 32 hex characters, e.g.
                // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000; a
                // new value is made on every call and nothing is stored.
                String uuid = UUID.randomUUID().toString().replace("-", "");
                result.success(uuid);
            } else {
                result.notImplemented();
            }
        });
        // 刷新相册
        new MethodChannel(
                Objects.requireNonNull(flutterEngine).getDartExecutor(),
                "com.dortevel.ripple_sleep/refreshGallery").setMethodCallHandler((methodCall, result) -> {
            if (methodCall.method.equals("refreshAndroidGallery")) {
                // A call without a path key skips the scan but still reports success to Dart.
                if (methodCall.hasArgument("path")) {
                    String path = methodCall.argument("path");
                    File file = new File(path);
                    // This broadcast asks the media scanner to index the single file, so it can
                    // appear in gallery apps.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    this.sendBroadcast(intent);
                }
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    /**
     * 跳转安卓应用详情
     */
    private void startAndroidSetting() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme with this app's own name selects its details screen, where the user
        // can change its permissions.
        intent.setData(Uri.fromParts("package",this.getPackageName(), null));
        this.startActivity(intent);
    }
}
