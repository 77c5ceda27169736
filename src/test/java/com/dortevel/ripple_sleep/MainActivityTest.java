/*
 * Robolectric tests that drive MainActivity's method channels through Start.call, as Dart would,
 * and check the text reply against what the app left behind: shadow download requests, the latest
 * toast, started activities and broadcasts. The resets in the setup must run before the activity
 * is built. The helpers turn requests and intents into Start.describe's one-line strings, so each
 * expectation is one string comparison.
 */
package com.dortevel.ripple_sleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL = "https://example.com/ripple_sleep.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private File apk;

    @Before
    public void start() throws Exception {
        // Each test has a new Application: drop what the singleton and FileProvider keep of the last one.
        Field instance = AppUpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected download destination, which one test compares with the enqueued request and
        // another fills with a fixture beforehand.
        apk = new File(app.getExternalFilesDir("Download/RippleSleep"), "ripple_sleep.apk");
    }

    private String call(String channel, String method, Map<String, String> arguments) {
        return Start.call(activity, channel, method, arguments);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(AppUpgradeManager.getInstance(app).downloadManager);
    }

    /**
     * Takes the next activity start off the queue, so each call consumes one, and gives null when
     * none is left.
     */
    private String started() {
        return Start.describe(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Flags 0x10000003 are FLAG_ACTIVITY_NEW_TASK (0x10000000) plus the read (0x1) and write (0x2)
     * URI grants, and the APK is reached through the provider's content URI.
     */
    private static final String INSTALLER = "android.intent.action.VIEW content://com.dortevel.ripple_sleep.provider/"
            + "download/ripple_sleep.apk application/vnd.android.package-archive 0x10000003";

    @Test
    public void downloadApkEnqueuesTheRequest() {
        // The url arrives with every slash escaped as \/, yet the request below holds the plain
        // URL, so the escaping is undone before enqueueing.
        assertEquals("success: success", call("download", "downloadApk", Map.of("url", URL.replace("/", "\\/"), "versionName", "v1")));
        assertEquals(URL + " into file://" + apk + ", 涟漪, 版本更新, application/vnd.android.package-archive",
                Start.describe(shadowOf(downloads().getRequest(0))));
        assertEquals("已开始下载，请在通知栏查看下载进度", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedDownloadOpensTheInstallerIfItIsTheAppsOwn() {
        call("download", "downloadApk", Map.of("url", URL));
        long id = AppUpgradeManager.getInstance(app).downloadReqId;
        // A foreign id (id + 1) is completed first, and the null check on the second pass shows it
        // started nothing; only the app's own id opens the installer.
        for (long completed : new long[] {id + 1, id}) {
            assertNull(started());
            Start.complete(completed);
        }
        assertEquals(INSTALLER, started());
    }

    @Test
    public void apkAlreadyThereIsInstalledOnlyWithTheAskedVersion() throws Exception {
        for (String version : new String[] {"v1.0.9", "v1.0.8"}) { // copy fails unless 1.0.9 deleted the file
            Files.copy(Paths.get("src/test/resources/ripple_sleep-1.0.8.apk"), apk.toPath());
            assertEquals("success: success", call("download", "downloadApk", Map.of("url", URL, "versionName", version)));
        }
        // There is one request over both calls: the mismatched version downloaded afresh, while
        // the matching file went to the installer.
        assertEquals(1, downloads().getRequestCount());
        assertEquals(INSTALLER, started());
    }

    @Test
    public void callsThatCannotBeServedGetAnError() {
        assertEquals("error: -1 / download fail / url is null", call("download", "downloadApk", Map.of()));
        assertEquals(0, downloads().getRequestCount());
        for (String channel : new String[] {"download", "jumpToAndroidSetting", "getUUID", "refreshGallery"}) {
            // The channel is the assertion message, so a failure names the channel that answered
            // wrongly.
            assertEquals(channel, "not implemented", call(channel, "other", Map.of()));
        }
    }

    @Test
    public void jumpToAndroidSettingOpensTheAppDetails() {
        assertEquals("success: null", call("jumpToAndroidSetting", "jumpToAndroidSetting", Map.of()));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.dortevel.ripple_sleep null 0x10000000",
                started());
    }

    @Test
    public void getUUIDGivesANewHexIdEachCall() {
        String uuids = call("getUUID", "getUUID", Map.of()) + call("getUUID", "getUUID", Map.of());
        // Both ids must be 32 lowercase hex digits, so no dashes, and the lookahead (?!\1) makes
        // the second differ from the first.
        assertTrue(uuids, uuids.matches("success: ([0-9a-f]{32})success: (?!\\1)[0-9a-f]{32}"));
    }

    @Test
    public void refreshAndroidGalleryBroadcastsTheFile() {
        call("refreshGallery", "refreshAndroidGallery", Map.of("path", "/sdcard/a.png"));
        // The reply goes unchecked; the scan is the first broadcast of the test, carrying a file
        // URI of the path and no flags.
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE file:///sdcard/a.png null 0x0",
                Start.describe(shadowOf(app).getBroadcastIntents().get(0)));
    }
}
