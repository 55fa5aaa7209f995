/*
 * End-to-end Robolectric tests of sign-in, sending and receiving, confirmation, the saved list,
 * settings and server restart or shutdown. Each test runs against a BackendServer started on port
 * 18080 and stopped after it. rawClient opens a plain OkHttp socket in the opposite role so a test
 * can send or observe traffic beside LocationSyncService. Socket callbacks arrive on other threads
 * and are posted to the main looper, so waitFor alternates looper idling with short real sleeps.
 */
package com.zalvirio.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.Gson;
import com.zalvirio.locate.backend.BackendServer;
import com.zalvirio.locate.model.LocationData;
import com.zalvirio.locate.model.User;
import com.zalvirio.locate.network.WebSocketClient;
import com.zalvirio.locate.service.LocationSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String ADDRESS = "서울 중구 세종대로 110";
    private final Application app = RuntimeEnvironment.getApplication();
    private final User user = new User("google-1", "me@example.com");
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer(new File("target/no-version.json"));
        backend.start(18080);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        // Cleared so an account set by one test does not make sign-in succeed in the next.
        System.clearProperty("locate.account");
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give about 10 seconds of real time, and each round also
        // runs whatever the main looper has queued.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** The next started activity of the given class, skipping others. */
    static Intent nextActivity(Class<?> activity) {
        Intent intent;
        // Consumes started activities in order and throws away those that don't match, so a later
        // call cannot see them; returns null once the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent startIntent(String role) {
        return new Intent(app, LocationSyncService.class)
                .setAction(LocationSyncService.ACTION_START_SERVICE)
                .putExtra(LocationSyncService.EXTRA_USER, user)
                .putExtra(LocationSyncService.EXTRA_ROLE, role);
    }

    private LocationSyncService startService(String role) throws InterruptedException {
        // startCommand with flags 0 and start id 1 runs the normal service start with the intent
        // built by startIntent.
        LocationSyncService service = Robolectric.buildService(LocationSyncService.class, startIntent(role)).create().startCommand(0, 1).get();
        waitFor(service::isWebSocketConnected);
        return service;
    }

    private WebSocket rawClient(String role, BlockingQueue<String> inbox) throws InterruptedException {
        BlockingQueue<Boolean> opened = new LinkedBlockingQueue<>();
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("ws://localhost:18080/ws?googleId=" + user.getGoogleId() + "&role=" + role).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                        opened.add(true);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        inbox.add(text);
                    }
                });
        // Waits up to five seconds for onOpen so the socket can be used before the test goes on.
        assertNotNull(opened.poll(5, TimeUnit.SECONDS));
        return socket;
    }

    @Test
    public void signInStartsSyncAsChosenRoleAndRefusesWithoutAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // locate.account is not set yet, so this sign-in must fail and start no service.
        login.findViewById(R.id.googleSignInButton).performClick();
        assertTrue(((TextView) login.findViewById(R.id.statusText)).getText().toString().startsWith("로그인 실패"));
        assertNull(shadowOf(app).getNextStartedService());

        System.setProperty("locate.account", user.getEmail());
        ((RadioGroup) login.findViewById(R.id.roleRadioGroup)).check(R.id.receiverRadio);
        login.findViewById(R.id.googleSignInButton).performClick();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationSyncService.ACTION_START_SERVICE, service.getAction());
        assertEquals("receiver", service.getStringExtra(LocationSyncService.EXTRA_ROLE));
        assertEquals(user.getEmail(), ((User) service.getSerializableExtra(LocationSyncService.EXTRA_USER)).getEmail());
        assertNotNull(nextActivity(LocationListActivity.class));
        assertTrue(login.isFinishing());
    }

    @Test
    public void senderForwardsNewLocationEntry() throws Exception {
        BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        // The raw receiver connects first so that it is present when the sender service forwards.
        rawClient("receiver", inbox);
        startService("sender");

        // Writing timestamp and latest_location is the change the sender service is expected to
        // act on, and the received JSON must carry the address as locationInfo.
        app.getSharedPreferences("LocationData", Context.MODE_PRIVATE).edit()
                .putLong("timestamp", 1000L).putString("latest_location", ADDRESS).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        LocationData sent = new Gson().fromJson(inbox.poll(5, TimeUnit.SECONDS), LocationData.class);
        assertEquals(ADDRESS, sent.getLocationInfo());

        // The timestamp stays 1000 while the text changes, and nothing may arrive within half a
        // second: an unchanged timestamp counts as no new entry.
        app.getSharedPreferences("LocationData", Context.MODE_PRIVATE).edit()
                .putLong("timestamp", 1000L).putString("latest_location", "부산").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(inbox.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void receiverConfirmsNewLocationAndNotifiesDuplicate() throws Exception {
        startService("receiver");
        WebSocket sender = rawClient("sender", new LinkedBlockingQueue<>());
        // The same JSON is sent twice. With an empty list it must open the confirmation screen;
        // once the address is stored, it must post notification 3 and open no confirmation.
        String json = new Gson().toJson(new LocationData(user.getGoogleId(), "2026-12-16 10:00:00", ADDRESS, ADDRESS));

        sender.send(json);
        // peek leaves the activity queued for nextActivity to consume.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent confirmation = nextActivity(LocationConfirmationActivity.class);
        assertEquals(ADDRESS, confirmation.getStringExtra("address"));

        // A stored entry with only an address is enough to count as a duplicate.
        app.getSharedPreferences("locations", Context.MODE_PRIVATE).edit()
                .putString("location_list", "[{\"address\":\"" + ADDRESS + "\"}]").commit();
        sender.send(json);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(3) != null);
        assertNull(nextActivity(LocationConfirmationActivity.class));
    }

    @Test
    public void acceptedLocationIsListedAndOpensChosenMapApp() {
        Intent incoming = new Intent(app, LocationConfirmationActivity.class)
                .putExtra("address", ADDRESS).putExtra("timestamp", "2026-12-16 10:00:00");
        LocationConfirmationActivity rejected = Robolectric.buildActivity(LocationConfirmationActivity.class, incoming).setup().get();
        rejected.findViewById(R.id.rejectButton).performClick();
        assertTrue(rejected.isFinishing());
        // Rejecting must not even create the location_list key.
        assertFalse(app.getSharedPreferences("locations", Context.MODE_PRIVATE).contains("location_list"));

        ActivityController<LocationConfirmationActivity> controller =
                Robolectric.buildActivity(LocationConfirmationActivity.class, incoming.putExtra("address", "부산")).setup();
        controller.newIntent(new Intent(incoming).putExtra("address", ADDRESS));
        LocationConfirmationActivity confirm = controller.get();
        assertEquals(ADDRESS, ((TextView) confirm.findViewById(R.id.addressText)).getText().toString());
        confirm.findViewById(R.id.acceptAsPickupButton).performClick();
        assertNotNull(nextActivity(LocationListActivity.class));

        // setup runs onResume, which loads the item accepted above.
        LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.locationRecyclerView);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().contains(ADDRESS));

        // With no map setting saved, the tap opens Kakao Map, and the decoded q parameter must
        // equal the address.
        rows.performItemClick(null, 0, 0);
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("kakaomap", map.getData().getScheme());
        assertEquals(ADDRESS, map.getData().getQueryParameter("q"));
    }

    @Test
    public void restartNoticeIsShownAndClientReconnects() throws Exception {
        LocationSyncService service = startService("sender");
        // Restart with a 2000 ms delay: the service must record the notice in ServerRestart and
        // lose its connection.
        backend.restart("서버 재시작 중", 2000);
        SharedPreferences restart = app.getSharedPreferences("ServerRestart", Context.MODE_PRIVATE);
        waitFor(() -> restart.getBoolean("pending_server_restart_active", false) && !service.isWebSocketConnected());

        LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class).setup().get();
        // The list banner shows the restart message while the deadline still lies ahead.
        assertEquals("서버 재시작 중", ((TextView) list.findViewById(R.id.statusText)).getText().toString());

        // Moving the looper 2000 ms ahead lets the reconnect run, and exactly one client must then
        // be connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(service::isWebSocketConnected);
        assertEquals(1, backend.connectedClients());
    }

    @Test
    public void shutdownNoticeStopsSyncAndShowsLogin() throws Exception {
        LocationSyncService service = startService("sender");
        // An error text that only mentions the shutdown, while the socket is still up, must
        // neither stop the service nor open login.
        service.onError("Connection reset: 서버가 종료됩니다");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isWebSocketConnected());
        assertNull(nextActivity(LoginActivity.class));

        // Only a real backend stop must stop the service and reopen login with
        // server_disconnected.
        backend.stop();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(service.isWebSocketConnected());

        Intent loginIntent = nextActivity(LoginActivity.class);
        assertTrue(loginIntent.getBooleanExtra("server_disconnected", false));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // Login's status text must include the stored disconnect reason.
        assertTrue(((TextView) login.findViewById(R.id.statusText)).getText().toString().contains("서버가 종료됩니다"));
    }

    @Test
    public void clientReconnectsAfterServerCloseButNotAfterDisconnect() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        WebSocketClient client = new WebSocketClient(app, user.getGoogleId(), user.getEmail(), "receiver",
                new WebSocketClient.WebSocketCallback() {
                    public void onConnected() { events.add("connected"); }
                    public void onDisconnected() { events.add("disconnected"); }
                    public void onLocationDataReceived(LocationData locationData) { }
                    public void onError(String error) { }
                });
        // Uses WebSocketClient directly with auto-reconnect on and records connect and disconnect
        // events in order.
        client.setAutoReconnectEnabled(true);
        client.connect();
        waitFor(() -> "connected".equals(events.peek()));
        events.clear();

        backend.restart("재시작", 60000);
        waitFor(() -> "disconnected".equals(events.peek()));
        events.clear();
        // This reconnect comes from the client's own 3000 ms timer, which idleFor moves forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor(() -> "connected".equals(events.peek()));

        // disconnect sets closedByClient and removes the pending reconnect, so three seconds of
        // looper time plus a real pause must leave no client connected.
        client.disconnect();
        waitFor(() -> backend.connectedClients() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Thread.sleep(300);
        assertEquals(0, backend.connectedClients());
    }

    @Test
    public void settingsSaveMapAppAndLogout() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((RadioGroup) settings.findViewById(R.id.receiverMapRadioGroup)).check(R.id.receiverNaverMapRadio);
        // Saving Naver must finish the activity and store MAP_NAVER, and a reopened screen must
        // have it preselected.
        settings.findViewById(R.id.saveButton).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.MAP_NAVER, SettingsActivity.getReceiverMapAppSetting(app));

        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.id.receiverNaverMapRadio,
                ((RadioGroup) reopened.findViewById(R.id.receiverMapRadioGroup)).getCheckedRadioButtonId());

        System.setProperty("locate.account", user.getEmail());
        GoogleSignIn.signIn(app);
        // Logout must clear the Google account, reset the map setting to MAP_KAKAO and open login.
        reopened.findViewById(R.id.logoutLayout).performClick();
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertEquals(SettingsActivity.MAP_KAKAO, SettingsActivity.getReceiverMapAppSetting(app));
        assertNotNull(nextActivity(LoginActivity.class));
    }

    @Test
    public void stopActionDisconnectsAndStopsService() throws Exception {
        LocationSyncService service = startService("receiver");
        // The stop action with start id 2 must disconnect and stop the service right away; the
        // backend sees the socket close shortly after.
        service.onStartCommand(new Intent(LocationSyncService.ACTION_STOP_SERVICE), 0, 2);
        assertFalse(service.isWebSocketConnected());
        assertTrue(shadowOf(service).isStoppedBySelf());
        waitFor(() -> backend.connectedClients() == 0);
    }

    @Test
    public void stopAfterRepeatedStartAndRestartNoticeLeavesNoPollingOrReconnect() throws Exception {
        LocationSyncService service = startService("receiver");
        // Three seconds of looper time on a healthy connection must neither stop the service nor
        // drop the socket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service.isWebSocketConnected());
        assertFalse(shadowOf(service).isStoppedBySelf());

        waitFor(() -> backend.connectedClients() == 1);
        backend.restart("재시작", 2000);
        waitFor(() -> !service.isWebSocketConnected());
        // A repeated start after the restart must reconnect, and the stop that follows must cancel
        // all scheduled work.
        service.onStartCommand(startIntent("receiver"), 0, 2);
        waitFor(service::isWebSocketConnected);
        service.onStartCommand(new Intent(LocationSyncService.ACTION_STOP_SERVICE), 0, 3);
        waitFor(() -> backend.connectedClients() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, backend.connectedClients());
        // A zero next scheduled time means the main looper has nothing queued, so no polling or
        // reconnect outlives the stop.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
