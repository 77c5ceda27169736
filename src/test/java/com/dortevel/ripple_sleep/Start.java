/*
 * Sends method-channel calls into MainActivity as Dart would and reports what follows;
 * MainActivityTest shares call, complete and describe. call hands the MethodCall to the engine's
 * DartExecutor, which reaches the channel's handler, and idles the main looper before reading the
 * reply. run takes its calls from the calls property. After each call, report fetches every new
 * download for real, writes it to its destination and announces completion through complete.
 */
package com.dortevel.ripple_sleep;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** The start, run by hand alone (README): not a test, but the program as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Index of the next shadow request still to fetch; it only grows, so each request is handled
     * by a single report.
     */
    private int requests;

    /** Sends a call from the Dart side through the engine; gives back the reply as text. */
    static String call(MainActivity activity, String channel, String method, Map<String, String> arguments) {
        // An array so the anonymous Result can write to it; it stays "no reply" if nothing
        // answered by the time the looper is idle.
        String[] reply = {"no reply"};
        activity.getFlutterEngine().getDartExecutor().send("com.dortevel.ripple_sleep/" + channel,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = "success: " + result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = "error: " + errorCode + " / " + errorMessage + " / " + errorDetails;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "not implemented";
                    }
                });
        // Runs work that the handler posted to the main looper, so a reply given from there is in
        // place before it is read.
        shadowOf(getMainLooper()).idle();
        return reply[0];
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] words = System.getProperty("calls").trim().split("\\s+");
        for (int i = 0; i < words.length && !words[i].isEmpty(); ) {
            // Limit 2 keeps all after the first colon as the method; a word with no colon, like
            // getUUID, is both channel and method, as call.length - 1 is then 0.
            String[] call = words[i++].split(":", 2);
            Map<String, String> arguments = new HashMap<>();
            // Words of the form key=value belong to the call before them, and the first other word
            // starts the next call; limit 2 keeps any later = inside the value.
            for (; i < words.length && words[i].matches("\\w+=.*"); i++) {
                String[] argument = words[i].split("=", 2);
                arguments.put(argument[0], argument[1]);
            }
            System.out.println("\n> " + String.join(" ", call) + " " + arguments);
            System.out.println("reply: " + call(activity, call[0], call[call.length - 1], arguments));
            report();
        }
    }

    /** Prints what the app did since the last call; fetches each url as DownloadManager would. */
    private void report() {
        Application app = RuntimeEnvironment.getApplication();
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        ShadowDownloadManager downloads = shadowOf(AppUpgradeManager.getInstance(app).downloadManager);
        for (; requests < downloads.getRequestCount(); requests++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(requests));
            System.out.println("download " + requests + " enqueued: " + describe(request));
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                // Files.copy throws if the destination exists; on any failure continue still
                // advances the index, so that request is never completed or retried.
                Files.copy(in, Paths.get(request.getDestination().getPath()));
            } catch (Exception e) {
                System.out.println("download failed: " + e);
                continue;
            }
            complete(requests);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + describe(intent));
        }
        // These include the DOWNLOAD_COMPLETE broadcasts that complete() sent just above; clearing
        // them keeps the next report to new ones.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast sent: " + describe(intent));
        }
        shadowOf(app).clearBroadcastIntents();
    }

    /**
     * Plays the system's completion broadcast for id, which need not be the app's own, then idles
     * so receivers have run before returning.
     */
    static void complete(long id) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
    }

    static String describe(ShadowDownloadManager.ShadowRequest request) {
        return request.getUri() + " into " + request.getDestination() + ", " + request.getTitle() + ", "
                + request.getDescription() + ", " + request.getMimeType();
    }

    /**
     * A null intent gives null, so tests can assert nothing started; flags print in hex, such as
     * 0x10000000.
     */
    static String describe(Intent intent) {
        return intent == null ? null : intent.getAction() + " " + intent.getData() + " " + intent.getType() + " 0x"
                + Integer.toHexString(intent.getFlags());
    }
}
