/*
 * Tests the app's update flow under Robolectric against a BackendServer on port 18080, whose
 * /api/version answer is reread from target/version.json at each request, so serveVersion changes
 * the next answer. All tests share the one static backend. After each test, drainRequests empties
 * its recorded requests and deletes the file, so a test that serves nothing gets a 500. The cases
 * cover the startup and foreground checks, the listener's three outcomes, checksum-gated installs
 * after a download, and the background worker's notification.
 */
package com.zalvirio.locate;

import static com.zalvirio.locate.SyncTest.nextActivity;
import static com.zalvirio.locate.SyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.work.Worker;

import com.zalvirio.locate.backend.BackendServer;
import com.zalvirio.locate.model.AppVersion;
import com.zalvirio.locate.service.UpdateService;
import com.zalvirio.locate.worker.UpdateWorker;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final File VERSION_FILE = new File("target/version.json");
    private static BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendServer(VERSION_FILE);
        // The fixed port must match the downloadUrl written by version() and asserted in the
        // intents below.
        backend.start(18080);
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.stop();
    }

    @After
    public void drainRequests() throws Exception {
        // Each call waits up to 500 ms, so the loop ends half a second after the last recorded
        // request.
        while (backend.takeRequestPath(500) != null) {
            // requests of this test are not seen by the next
        }
        Files.deleteIfExists(VERSION_FILE.toPath());
    }

    private static void serveVersion(String json) throws Exception {
        Files.writeString(VERSION_FILE.toPath(), json);
    }

    /**
     * For example, version(17, true) serves version "1.0.17", versionCode 17 and forceUpdate true;
     * the checksum is always "abc".
     */
    private static String version(int versionCode, boolean force) {
        return "{\"version\":\"1.0." + versionCode + "\",\"versionCode\":" + versionCode
                + ",\"downloadUrl\":\"http://localhost:18080/locate.apk\",\"releaseNotes\":\"버그 수정\""
                + ",\"forceUpdate\":" + force + ",\"checksum\":\"abc\"}";
    }

    @Test
    public void startupAndForegroundChecksOpenForcedUpdate() throws Exception {
        // Expects the application created for this test to have already called /api/version at
        // startup; waits up to five seconds for that request.
        assertEquals("/api/version", backend.takeRequestPath(5000));

        serveVersion(version(17, true));
        // Launching the login screen is expected to trigger a second check, and forceUpdate true
        // must then start ForceUpdateActivity.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Polls because the check answers on another thread.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent force = nextActivity(ForceUpdateActivity.class);
        assertEquals("http://localhost:18080/locate.apk", force.getStringExtra("downloadUrl"));
        assertEquals("1.0.17", force.getStringExtra("version"));
        assertEquals("버그 수정", force.getStringExtra("releaseNotes"));
    }

    @Test
    public void checkReportsNewerSameAndBrokenVersions() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        UpdateService.UpdateCheckListener listener = new UpdateService.UpdateCheckListener() {
            @Override
            public void onUpdateAvailable(AppVersion appVersion) {
                results.add("update " + appVersion.getVersionCode());
            }

            @Override
            public void onNoUpdateAvailable() {
                results.add("none");
            }

            @Override
            public void onError(String error) {
                results.add("error " + error);
            }
        };
        UpdateService updates = new UpdateService(app);

        // Together with the next check, this pins the installed versionCode at 16: 17 is newer,
        // but 16 is not, even with forceUpdate true.
        serveVersion(version(17, false));
        updates.checkForUpdates(listener);
        assertEquals("update 17", results.poll(5, TimeUnit.SECONDS));
        serveVersion(version(16, true));
        updates.checkForUpdates(listener);
        assertEquals("none", results.poll(5, TimeUnit.SECONDS));
        // With the file gone the backend answers 500, and the error text must begin with that
        // status.
        Files.delete(VERSION_FILE.toPath());
        updates.checkForUpdates(listener);
        assertTrue(results.poll(5, TimeUnit.SECONDS).startsWith("error 서버 응답 오류: 500"));
        // A body that is not JSON must end in the parse-failure error rather than an update or
        // none.
        serveVersion("not json");
        updates.checkForUpdates(listener);
        assertTrue(results.poll(5, TimeUnit.SECONDS).startsWith("error 버전 정보 파싱 실패"));
    }

    @Test
    public void forcedUpdateDownloadsVerifiesAndInstalls() throws Exception {
        Intent extras = new Intent(app, ForceUpdateActivity.class).putExtra("version", "1.0.17")
                .putExtra("downloadUrl", "http://localhost:18080/locate.apk").putExtra("releaseNotes", "버그 수정");
        ForceUpdateActivity screen = Robolectric.buildActivity(ForceUpdateActivity.class, extras).setup().get();
        // Installs from this app are not yet allowed, so the first tap must open the
        // unknown-sources settings screen.
        screen.findViewById(R.id.btn_force_update).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = "apk bytes".getBytes(StandardCharsets.UTF_8);
        // A stored checksum that differs from the digest of the downloaded bytes must yield no
        // install intent.
        app.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit()
                .putString("last_server_checksum", "0".repeat(64)).commit();
        assertNull(completeDownload(screen, apk));

        // Lower-case hex of the SHA-256, 64 characters, the form the app compares against
        // last_server_checksum.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        app.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit()
                .putString("last_server_checksum", sha256).commit();
        // With the matching checksum the app must start an APK install on a content URI from its
        // fileprovider authority.
        Intent install = completeDownload(screen, apk);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", install.getData().getAuthority());
    }

    /** Taps update, lets the enqueued download finish with the given bytes, and returns the install intent, if any. */
    private Intent completeDownload(ForceUpdateActivity screen, byte[] apk) throws Exception {
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        screen.findViewById(R.id.btn_force_update).performClick();
        // Assumes the shadow numbers requests from zero in enqueue order, so the second tap in a
        // test gets id 1.
        long id = shadowOf(downloads).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("http://localhost:18080/locate.apk", shadowOf(request).getUri().toString());
        // Marks the request successful, since nothing really downloads under Robolectric.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The bytes are placed where the request said to save them; mkdirs because the folder may
        // not exist yet.
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);

        // Imitates the system's completion broadcast for this id; idling the main looper then runs
        // the app's receiver.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Null when the app started nothing; the intent is consumed, so the next call starts from
        // a clean queue.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void backgroundWorkerPostsUpdateNotification() throws Exception {
        // The worker sees an empty list when it asks ActivityManager for running processes.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        serveVersion(version(17, false));

        Worker worker = new UpdateWorker(app, null);
        // Calls doWork directly on the test thread instead of through WorkManager.
        assertNotNull(worker.doWork());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits for notification id 1001, since it may be posted after doWork returns.
        waitFor(() -> shadowOf(notifications).getNotification(1001) != null);
    }
}
