/*
 * Robolectric tests of app-wide behaviour. They check that the launcher activity opens under
 * LocateApplication and that a SERVER_DISCONNECTED broadcast sends the user back to login. They
 * check that NoticeManager keeps dismissed ids across instances. They also check that only a
 * critical trim-memory level stops LocationSyncService and wipes the saved and pending locations.
 */
package com.zalvirio.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalvirio.locate.notice.NoticeManager;
import com.zalvirio.locate.service.LocationSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final LocateApplication app = (LocateApplication) RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensUnderApplicationAndDisconnectBroadcastReturnsToLogin() {
        assertSame(app, LocateApplication.getInstance());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(login.findViewById(R.id.googleSignInButton));
        // Four seconds of looper time must start and stop nothing by themselves, so the broadcast
        // below is the sole cause of the login start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStoppedService());

        // The broadcast is limited to this package, and idle lets the main looper deliver it
        // before the started activity is checked.
        app.sendBroadcast(new Intent("com.zalvirio.locate.SERVER_DISCONNECTED").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("server_disconnected", false));
    }

    @Test
    public void noticeManagerKeepsDismissals() {
        NoticeManager notices = new NoticeManager(app);
        notices.dismissNotice("a");
        notices.dismissNotice("b");
        assertEquals(Set.of("a", "b"), notices.getDismissedNotices());
        notices.removeDismissal("a");
        assertFalse(notices.isNoticeDismissed("a"));
        assertTrue(notices.isNoticeDismissed("b"));
        notices.clearAllDismissals();
        // A fresh NoticeManager is used so that the check covers what was stored, not just the
        // first instance.
        assertTrue(new NoticeManager(app).getDismissedNotices().isEmpty());
    }

    @Test
    public void criticalTrimMemoryStopsSyncAndClearsLocations() {
        // commit writes synchronously, so the trim calls below see both stores.
        app.getSharedPreferences("locations", Context.MODE_PRIVATE).edit().putString("location_list", "[]").commit();
        app.getSharedPreferences("pending_locations", Context.MODE_PRIVATE).edit()
                .putStringSet("addresses", Set.of("서울")).putString("other", "x").commit();

        // Neither of these lower levels may stop the service or touch the saved list.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(app.getSharedPreferences("locations", Context.MODE_PRIVATE).contains("location_list"));

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(LocationSyncService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(app.getSharedPreferences("locations", Context.MODE_PRIVATE).contains("location_list"));
        // Every key of the pending store is removed, not only addresses.
        assertTrue(app.getSharedPreferences("pending_locations", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
