/*
 * Runs as a foreground Android service that keeps a WebSocket session open for the signed-in user,
 * forwards locations that other code writes to the "LocationData" preferences, and reacts to
 * locations and server events arriving on the socket. ACTION_START_SERVICE stores the user and
 * role, posts the ongoing notification, opens the socket and starts a 500 ms main-thread poll;
 * ACTION_STOP_SERVICE and onDestroy undo those steps. isConnected becomes true only in
 * onConnected, and both the poll and sendLocationData require it. Server shutdown errors and
 * SERVER_DISCONNECTED broadcasts tear everything down and open the login screen with a cleared
 * task. SERVER_RESTART broadcasts schedule a reconnect and record a deadline in the
 * "ServerRestart" preferences.
 */
package com.zalvirio.locate.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zalvirio.locate.LocationConfirmationActivity;
import com.zalvirio.locate.R;
import com.zalvirio.locate.model.LocationData;
import com.zalvirio.locate.model.User;
import com.zalvirio.locate.network.WebSocketClient;

import java.util.Set;

/**
 * Acts as its own WebSocketCallback, so every client it creates reports connects, disconnects,
 * errors and incoming locations back to this instance; onBind returns null, so it runs only as a
 * started service.
 */
public class LocationSyncService extends Service implements WebSocketClient.WebSocketCallback {
    private static final String TAG = "LocationSyncService";
    private static final String CHANNEL_ID = "LocationSyncChannel";
    private static final String RESTART_CHANNEL_ID = "ServerRestartChannel";
    /**
     * ID 1 is used by every startForeground call here, so the restart text and the base text
     * replace each other in place rather than stacking; the other posted notices use the literal
     * IDs 2, 3 and 4.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final int SERVER_RESTART_NOTIFICATION_ID = 10;
    /**
     * Only the same string sent again inside this window is dropped, e.g. sent at 1000 ms, the
     * same text seen at 1200 ms is skipped (200 < 300) while at 1400 ms it is sent (400 >= 300);
     * different text is never held back.
     */
    private static final long MIN_SEND_INTERVAL = 300; // 300ms 최소 전송 간격 (중복 로그 방지)
    
    public static final String ACTION_START_SERVICE = "com.zalvirio.locate.START_SERVICE";
    public static final String ACTION_STOP_SERVICE = "com.zalvirio.locate.STOP_SERVICE";
    public static final String EXTRA_USER = "user";
    public static final String EXTRA_ROLE = "role";
    
    private WebSocketClient webSocketClient;
    private User currentUser;
    private Handler locationCheckHandler;
    private Runnable locationCheckRunnable;
    /**
     * Timestamp of the newest "LocationData" entry already handled; starting at 0 means any
     * positive stored timestamp counts as new on the first poll.
     */
    private long lastCheckedTimestamp = 0;
    /**
     * Overwritten from EXTRA_ROLE on every start; only the exact value "sender" lets the poll
     * forward locations, so a start intent without the extra (null) turns sending off.
     */
    private String currentRole = "sender";
    /**
     * Set true only in onConnected, and cleared by onDisconnected, disconnectWebSocket and
     * forceCleanupWebSocket; the reconnect paths and the send checks all read it.
     */
    private boolean isConnected = false;
    
    /**
     * Null until the first send, so the first duplicate comparison can never match.
     */
    private String lastSentLocationData = null;
    private long lastSentTime = 0;

    // Listen for broadcasts to handle server disconnection or restart
    private BroadcastReceiver serverDisconnectedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(android.content.Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.zalvirio.locate.SERVER_DISCONNECTED".equals(action)) {
            Log.w(TAG, "Server disconnection broadcast received in service!");
            String reason = intent.getStringExtra("reason");
            Log.w(TAG, "Disconnect reason: " + reason);
            // LocateApplication's delayed test broadcast only checks its own receiver.
            if ("LocateApplication_Test".equals(intent.getStringExtra("source"))) return;
            // Show a system notification so user sees the state change outside of activity UI
            showServerDisconnectedNotification();
            // Ensure background work stops and navigate to login
            stopLocationDataCheck();
            // disconnectWebSocket also removes any pending restart reconnect, so this teardown is
            // not undone by a reconnect scheduled earlier.
            disconnectWebSocket();
            // Start login activity to clear the stack and signal disconnected state
            Intent i = new Intent(context, com.zalvirio.locate.LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("server_disconnected", true);
            startActivity(i);
            // onDestroy runs the same cleanup again after stopSelf; by then each step finds its
            // runnable removed or its client already null.
            stopSelf();
        } else if ("com.zalvirio.locate.SERVER_RESTART".equals(action)) {
            Log.i(TAG, "Server restart broadcast received in service!");
            String msg = intent.getStringExtra("message");
            Log.i(TAG, "Restart message: " + msg);
            // Use server-provided delay if present
            long delay = 2000L;
            try {
                if (intent.hasExtra("reconnectDelay")) {
                    delay = intent.getLongExtra("reconnectDelay", 2000L);
                }
            } catch (Exception e) {
                Log.w(TAG, "Invalid reconnectDelay in intent, using default", e);
            }

            Log.i(TAG, "Scheduling reconnect in " + delay + "ms per server recommendation");
            // The handler is created in onCreate before the receiver is registered, so it is
            // non-null whenever this runs.
            // Remove any existing reconnect runnable and schedule a new one
            locationCheckHandler.removeCallbacks(reconnectRunnable);
            // Removing first means a burst of restart notices leaves a single pending reconnect,
            // timed from the latest notice.
            locationCheckHandler.postDelayed(reconnectRunnable, delay);

            // Persist pending server-restart info so Activities can show it after being restarted
            try {
                android.content.SharedPreferences sp = getSharedPreferences("ServerRestart", MODE_PRIVATE);
                // The deadline uses the same delay as the scheduled reconnect, so readers can tell
                // when the reconnect is due.
                long deadline = System.currentTimeMillis() + delay;
                // All three keys go in one edit, and apply writes them to disk asynchronously; a
                // missing message is stored as an empty string.
                sp.edit()
                        .putString("pending_server_restart_message", msg != null ? msg : "")
                        .putLong("pending_server_restart_deadline", deadline)
                        .putBoolean("pending_server_restart_active", true)
                        .apply();
                Log.d(TAG, "Saved pending server restart to SharedPreferences (deadline=" + deadline + ", message='" + msg + "')");
            } catch (Exception e) {
                Log.w(TAG, "Failed to persist server restart info to SharedPreferences", e);
            }

            // Build the restart notification (it is not posted)
            showServerRestartNotification(msg, delay);
            // Update the foreground service notification so it reflects server restart state
            updateForegroundNotificationForRestart(msg);
        }
    }
};

// Scheduled reconnect runnable
private final Runnable reconnectRunnable = new Runnable() {
    @Override
    public void run() {
        // Any exception from creating or connecting the client is caught and logged so it cannot
        // escape the main-looper callback.
        try {
            Log.i(TAG, "Executing scheduled reconnect from SERVER_RESTART");
            // A deliberate close removes this runnable in disconnectWebSocket. connectWebSocket
            // still returns without effect when no user is set.
            if (webSocketClient == null || !isConnected) {
                // Reconnects when no client exists or the last callback reported a disconnect;
                // connectWebSocket replaces an existing client rather than reusing it.
                connectWebSocket();
            } else {
                Log.i(TAG, "Already connected, skipping scheduled reconnect");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during scheduled reconnect", e);
        }
    }
};

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "LocationSyncService created");
        
        // The channels must exist before onStartCommand posts the first foreground notification on
        // CHANNEL_ID.
        createNotificationChannel();
        // Main-looper handler: the location poll and the scheduled reconnect both run on the main
        // thread, as does onReceive of the receiver registered below.
        locationCheckHandler = new Handler(Looper.getMainLooper());
        // Register receiver for server disconnection and restart broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvirio.locate.SERVER_DISCONNECTED");
        filter.addAction("com.zalvirio.locate.SERVER_RESTART");
        // Explicitly state intent is not exported (allow only app-targeted broadcasts)
        ContextCompat.registerReceiver(this, serverDisconnectedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d(TAG, "Server event receivers registered");
    }
    
    // Build the server restart notification; it is only logged, not posted
    private void showServerRestartNotification(String message, long delay) {
        try {
            // A null or empty message falls back to the default text, matching the fallback in
            // updateForegroundNotificationForRestart.
            String t = message != null && !message.isEmpty() ? message : "서버가 업데이트 중입니다. 잠시 후 자동으로 재연결됩니다.";
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, RESTART_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentTitle("서버 업데이트 중")
                    .setContentText(t)
                    .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(t))
                    .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setAutoCancel(false);

            // Add a small intent to open app when tapped
            Intent open = new Intent(this, com.zalvirio.locate.LocationListActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes a later PendingIntent for the same
            // activity and code update this one; FLAG_IMMUTABLE stops the holder from filling in
            // extras.
            builder.setContentIntent(android.app.PendingIntent.getActivity(this, 0, open, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE));

            // Do not show high-importance banner; log instead for traceability
            Log.d(TAG, "Server restart notification suppressed (not posted)");
        } catch (Exception e) {
            Log.e(TAG, "Error showing server restart notification", e);
        }
    }

    private void clearServerRestartNotification() {
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancelling an ID with nothing posted has no effect, so onConnected and
            // forceNavigateToLogin can call this every time.
            nm.cancel(SERVER_RESTART_NOTIFICATION_ID);
            Log.d(TAG, "Cleared server restart notification");
        } catch (Exception e) {
            Log.w(TAG, "Error clearing server restart notification", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START_SERVICE.equals(action)) {
                // A start intent must carry EXTRA_USER, because the log on the next line reads the
                // user's email.
                currentUser = (User) intent.getSerializableExtra(EXTRA_USER);
                currentRole = intent.getStringExtra(EXTRA_ROLE);
                
                Log.d(TAG, "Starting service with user: " + currentUser.getEmail() + ", role: " + currentRole);
                
                // Each start re-runs all three steps; connectWebSocket replaces any existing
                // client and startLocationDataCheck replaces the loop, so a repeated start does
                // not duplicate them.
                startForeground(NOTIFICATION_ID, createNotification());
                connectWebSocket();
                startLocationDataCheck();
                
            } else if (ACTION_STOP_SERVICE.equals(action)) {
                Log.d(TAG, "Stopping service");
                // Stops the poll, closes the socket with auto-reconnect off, then ends the
                // service; onDestroy repeats the first two.
                stopLocationDataCheck();
                disconnectWebSocket();
                stopSelf();
            }
        } else {
            // 서비스가 시스템에 의해 재시작된 경우 (START_STICKY로 인한 재시작)
            Log.d(TAG, "Service restarted by system - maintaining previous state");
            
            // 이전 상태가 있다면 유지
            if (currentUser != null) {
                // START_STICKY can deliver a null intent; this branch acts only if this instance
                // still holds a user from an earlier start and re-posts the foreground
                // notification.
                startForeground(NOTIFICATION_ID, createNotification());
                
                // WebSocket 연결 상태 확인 및 필요시 재연결
                if (!isConnected) {
                    connectWebSocket();
                }
                
                // 위치 데이터 확인 백그라운드 작업 재시작
                if (locationCheckRunnable != null) {
                    // locationCheckRunnable is kept after stopLocationDataCheck, so this test
                    // means a poll was started before, not that it is running now.
                    startLocationDataCheck();
                }
            }
        }
        
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "LocationSyncService destroyed");
        
        try {
            // Wrapped in try because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(serverDisconnectedReceiver);
            Log.d(TAG, "Server disconnection receiver unregistered");
        } catch (Exception e) {
            Log.w(TAG, "Error unregistering receiver", e);
        }
        
        stopLocationDataCheck();
        disconnectWebSocket();
        // Runs after disconnectWebSocket; it reaches forceDisconnect only if a client is still
        // referenced, and it always clears isConnected.
        forceCleanupWebSocket();
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "Task removed - but keeping service alive for background sync");
        
        // 앱이 제거되어도 백그라운드 위치 동기화는 계속 유지
        // 단, WebSocket 연결 상태만 확인
        if (!isConnected && webSocketClient != null) {
            Log.d(TAG, "WebSocket disconnected, attempting reconnection...");
            connectWebSocket();
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            
            // Regular foreground service channel
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "위치 동기화 서비스",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("백그라운드에서 위치 데이터를 동기화합니다");
            // Low importance keeps the ongoing sync notification silent and out of the status-bar
            // alerts.
            notificationManager.createNotificationChannel(channel);

            // Separate high-priority channel for server restart alerts
            NotificationChannel restartChannel = new NotificationChannel(
                    RESTART_CHANNEL_ID,
                    "서버 업데이트 알림",
                    NotificationManager.IMPORTANCE_HIGH
            );
            restartChannel.setDescription("서버 재시작/업데이트 상태를 사용자에게 알립니다");
            // Intentionally do NOT allow alert sound or vibration for server restart alerts
            restartChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            restartChannel.setSound(null, null); // Silence the channel
            restartChannel.enableVibration(false);
            restartChannel.setVibrationPattern(new long[]{0});
            // Creating a channel whose ID already exists does not change its importance, sound or
            // vibration, so these settings apply only when the channel is first created.
            notificationManager.createNotificationChannel(restartChannel);
        }
    }

    private Notification createNotification() {
        // Base text of the ongoing notification; restoreForegroundNotification brings it back
        // after a restart notice replaced it.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("위치 동기화 실행 중")
                .setContentText("백그라운드에서 위치 데이터를 전송하고 있습니다")
            .setSmallIcon(R.drawable.ic_launcher_foreground) // 실제 앱 아이콘 사용
            .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    private void updateForegroundNotificationForRestart(String message) {
        try {
            String text = (message == null || message.isEmpty()) ? "서버가 업데이트 중입니다. 잠시 후 자동으로 재연결됩니다." : message;
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("서버 업데이트 중")
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .build();
            // Calling startForeground again with the same ID swaps the shown notification's text
            // while the service stays in the foreground.
            startForeground(NOTIFICATION_ID, notification);
            Log.d(TAG, "Updated foreground notification for server restart");
        } catch (Exception e) {
            Log.w(TAG, "Failed to update foreground notification for restart", e);
        }
    }

    private void restoreForegroundNotification() {
        try {
            Notification notification = createNotification();
            // Called from onConnected, so the restart text set by the receiver is replaced once
            // the socket is back.
            startForeground(NOTIFICATION_ID, notification);
            Log.d(TAG, "Restored base foreground notification");
        } catch (Exception e) {
            Log.w(TAG, "Failed to restore base foreground notification", e);
        }
    }

    private void connectWebSocket() {
        // Without a user there is no Google ID or email to connect with, so the call does nothing;
        // the scheduled reconnect relies on this.
        if (currentUser == null) return;
        
        // 기존 webSocketClient 정리
        if (webSocketClient != null) {
            try {
                // The previous client is disconnected before the field is replaced, so the field
                // only ever references the newest client.
                webSocketClient.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Error disconnecting previous WebSocket", e);
            }
        }
        
        // The new client reports back to this service, and isConnected stays false until its
        // onConnected fires.
        webSocketClient = new WebSocketClient(this, currentUser.getGoogleId(), 
                                            currentUser.getEmail(), currentRole, this);
        
        // 자동 재연결 활성화
        webSocketClient.setAutoReconnectEnabled(true);
        // Auto-reconnect is on before connect so a dropped session is reopened by the client
        // without this service polling for it.
        webSocketClient.connect();
        
        Log.d(TAG, "WebSocket connection initiated with auto-reconnect enabled");
    }
    
    private void disconnectWebSocket() {
        // A reconnect scheduled by a restart notice must not reopen a deliberately closed socket.
        locationCheckHandler.removeCallbacks(reconnectRunnable);
        if (webSocketClient != null) {
            Log.d(TAG, "Disconnecting WebSocket");
            // Auto-reconnect is turned off before disconnecting so the client does not reopen the
            // connection on its own.
            webSocketClient.setAutoReconnectEnabled(false);
            webSocketClient.disconnect();
            webSocketClient = null;
        }
        // Cleared here directly instead of waiting for onDisconnected, so the poll stops sending
        // at once.
        isConnected = false;
    }
    
    private void forceCleanupWebSocket() {
        try {
            if (webSocketClient != null) {
                webSocketClient.forceDisconnect();
                webSocketClient = null;
                Log.d(TAG, "Force disconnected WebSocket");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during force WebSocket cleanup", e);
        } finally {
            // The finally block clears the flag even when forceDisconnect throws.
            isConnected = false;
        }
    }

    private void startLocationDataCheck() {
        // A repeated start replaces the loop instead of adding a second one.
        stopLocationDataCheck();
        // The runnable re-posts itself after each check, so it repeats about every 500 ms plus the
        // check's own time until stopLocationDataCheck removes it.
        locationCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkLocationDataFromSharedPreferences();
                // 500ms 간격으로 반복 확인
                locationCheckHandler.postDelayed(this, 500);
            }
        };
        // post with no delay runs the first check on the next pass of the main loop.
        locationCheckHandler.post(locationCheckRunnable);
        Log.d(TAG, "Started background location data checking");
    }

    private void stopLocationDataCheck() {
        if (locationCheckRunnable != null) {
            // Removes queued runs only; the runnable field is kept, which onStartCommand reads as
            // a sign that a poll was started.
            locationCheckHandler.removeCallbacks(locationCheckRunnable);
            Log.d(TAG, "Stopped background location data checking");
        }
    }

    private void checkLocationDataFromSharedPreferences() {
        SharedPreferences prefs = getSharedPreferences("LocationData", MODE_PRIVATE);
        // A missing timestamp reads as 0, which never exceeds lastCheckedTimestamp, so nothing is
        // read until a positive timestamp is stored.
        long timestamp = prefs.getLong("timestamp", 0);
        
        // Only a strictly greater timestamp counts; rewriting new text under the same timestamp is
        // not picked up.
        if (timestamp > lastCheckedTimestamp) {
            String locationData = prefs.getString("latest_location", null);
            
            // Forwarding needs text, the "sender" role and a live connection; the else branch
            // still marks the timestamp handled, so an entry seen while disconnected is not sent
            // later unless a newer timestamp arrives.
            if (locationData != null && "sender".equals(currentRole) && isConnected) {
                long currentTime = System.currentTimeMillis();
                
                // 중복 데이터 및 최소 간격 확인으로 로그 중복 방지
                if (locationData.equals(lastSentLocationData) && 
                    (currentTime - lastSentTime) < MIN_SEND_INTERVAL) {
                    Log.d(TAG, "Skipping duplicate location data transmission: " + locationData);
                    // The timestamp is consumed even for a skipped duplicate, so the same entry is
                    // not re-checked on the next poll.
                    lastCheckedTimestamp = timestamp;
                    return;
                }
                
                Log.d(TAG, "New location data detected: " + locationData + 
                           ", role: " + currentRole + ", connected: " + isConnected);
                Log.d(TAG, "Sending location data from background service: " + locationData);
                
                // Send time and text are recorded only after this call, and they feed the
                // duplicate check on the next new timestamp.
                sendLocationData(locationData);
                
                // 마지막 전송 데이터 및 시간 업데이트
                lastSentLocationData = locationData;
                lastSentTime = currentTime;
                lastCheckedTimestamp = timestamp;
            } else {
                Log.d(TAG, "Background service conditions not met. locationData: " + (locationData != null) 
                           + ", role: " + currentRole + ", connected: " + isConnected);
                lastCheckedTimestamp = timestamp;
            }
        }
    }

    private void sendLocationData(String locationData) {
        Log.d(TAG, "Background sendLocationData called with: " + locationData);
        
        // Rechecks client, connection and user because this method does its own validation rather
        // than trusting the caller's test.
        if (webSocketClient != null && isConnected && currentUser != null) {
            // 날짜와 시간을 결합한 타임스탬프 생성
            String fullTimestamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date());
            LocationData data = new LocationData(currentUser.getGoogleId(), fullTimestamp, locationData, locationData);
            Log.d(TAG, "Background created LocationData object: " + data.getLocationInfo());
            webSocketClient.sendLocationData(data);
            Log.d(TAG, "Background sent location data via WebSocket");
        } else {
            Log.d(TAG, "Background cannot send location data. webSocketClient: " + (webSocketClient != null) 
                       + ", isConnected: " + isConnected + ", user: " + (currentUser != null));
        }
    }

    // WebSocketClient.WebSocketCallback 구현
    @Override
    public void onConnected() {
        // The only place isConnected becomes true, which re-enables sending from the poll.
        isConnected = true;
        Log.d(TAG, "Background WebSocket connected");
        
        // SharedPreferences에 연결 상태 저장
        SharedPreferences prefs = getSharedPreferences("WebSocketStatus", MODE_PRIVATE);
        // WebSocketStatus mirrors the connection state in preferences; removing disconnectReason
        // drops the shutdown text that onError stored.
        prefs.edit()
            .putBoolean("isConnected", true)
            .putLong("lastConnectedTime", System.currentTimeMillis())
            .remove("disconnectReason") // 연결이 성공했으므로 이전 disconnectReason 제거 (서버 중지 메시지 지우기)
            .apply();
        // If a previous server-restart notification existed, clear it now that we're connected
        clearServerRestartNotification();
        // Also restore foreground service notification (in case it had been replaced by restart state)
        restoreForegroundNotification();
    }

    @Override
    public void onDisconnected() {
        // Only records the state; reconnecting is left to the client's auto-reconnect, which
        // disconnectWebSocket turns off for deliberate closes.
        isConnected = false;
        Log.d(TAG, "Background WebSocket disconnected");
        
        // SharedPreferences에 연결 끊김 시간 저장
        long currentTime = System.currentTimeMillis();
        // Only isConnected and the time are written; a disconnectReason from onError stays until
        // onConnected removes it.
        SharedPreferences prefs = getSharedPreferences("WebSocketStatus", MODE_PRIVATE);
        prefs.edit()
            .putBoolean("isConnected", false)
            .putLong("lastDisconnectedTime", currentTime)
            .apply();
        
        Log.d(TAG, "Disconnection recorded at: " + currentTime);
        Log.d(TAG, "WebSocketClient will handle automatic reconnection");
        // Do not show server-restart alerts automatically from onDisconnected —
        // only relevant when we see explicit error messages indicating server restart.
    }
    
    // 외부에서 현재 WebSocket 연결 상태를 확인할 수 있도록 하는 메서드
    public boolean isWebSocketConnected() {
        // True only when a connect callback has arrived and the client field is still set, so it
        // turns false right after disconnectWebSocket.
        return isConnected && webSocketClient != null;
    }

    @Override
    public void onLocationDataReceived(LocationData locationData) {
        Log.d(TAG, "Background received location data: " + locationData.getLocationInfo());
        
        // 먼저 주소가 이미 존재하는지 확인
        if (isLocationAlreadyExists(locationData.getLocationInfo())) {
            Log.d(TAG, "Location already exists in list, skipping confirmation: " + locationData.getLocationInfo());
            // 이미 존재하는 주소인 경우 간단한 알림만 표시
            showDuplicateLocationNotification(locationData.getLocationInfo());
            return;
        }
        
        // 신규 주소인 경우 확인 액티비티 표시
        showLocationConfirmationActivity(locationData.getLocationInfo(), locationData.getTimestamp());
        Log.d(TAG, "Showed location confirmation activity for: " + locationData.getLocationInfo());
    }

    private void showLocationConfirmationActivity(String address, String timestamp) {
        Intent confirmationIntent = new Intent(this, LocationConfirmationActivity.class);
        confirmationIntent.putExtra("address", address);
        confirmationIntent.putExtra("timestamp", timestamp);
        
        // 새로운 태스크에서 실행하고, 이미 최상단에 있으면 기존 인스턴스를 재사용
        confirmationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        
        startActivity(confirmationIntent);
        Log.d(TAG, "Started LocationConfirmationActivity for: " + address);
    }
    
    private void showDuplicateLocationNotification(String address) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent intent = new Intent(this, com.zalvirio.locate.LocationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("중복 위치 데이터")
            .setContentText("이미 목록에 있는 위치입니다: " + address)
            .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText("이미 목록에 있는 위치입니다: " + address))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);
        
        // Fixed ID 3, so each duplicate notice replaces the previous one instead of adding
        // another.
        notificationManager.notify(3, builder.build());
        Log.d(TAG, "Showed duplicate location notification for: " + address);
    }
    
    private boolean isLocationAlreadyExists(String address) {
        try {
            // 1. 확인 대기 중인 주소 확인
            SharedPreferences pendingPrefs = getSharedPreferences("pending_locations", MODE_PRIVATE);
            // The empty default set means a missing key counts as no pending addresses.
            Set<String> pendingAddresses = pendingPrefs.getStringSet("addresses", new java.util.HashSet<>());
            
            if (pendingAddresses.contains(address)) {
                Log.d(TAG, "Address found in pending locations: " + address);
                return true;
            }
            
            // 2. 저장된 위치 목록에서 주소 확인
            SharedPreferences locationPrefs = getSharedPreferences("locations", MODE_PRIVATE);
            String locationListJson = locationPrefs.getString("location_list", "[]");
            
            // "[]" is both the default and an empty list, so parsing is skipped in either case.
            if (locationListJson != null && !locationListJson.equals("[]")) {
                try {
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<java.util.List<com.zalvirio.locate.model.LocationItem>>(){}.getType();
                    java.util.List<com.zalvirio.locate.model.LocationItem> locationItems = gson.fromJson(locationListJson, listType);
                    
                    if (locationItems != null) {
                        for (com.zalvirio.locate.model.LocationItem item : locationItems) {
                            // Calling equals on the argument tolerates saved items whose address
                            // is null.
                            if (address.equals(item.getAddress())) {
                                Log.d(TAG, "Address found in saved locations: " + address);
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error parsing saved locations JSON, using simple string search", e);
                    // JSON 파싱 실패 시 단순 문자열 검색으로 대체
                    if (locationListJson.contains("\"address\":\"" + address + "\"")) {
                        Log.d(TAG, "Address found in saved locations (fallback): " + address);
                        return true;
                    }
                }
            }
            
            Log.d(TAG, "Address not found in existing locations: " + address);
            return false;
        } catch (Exception e) {
            // Any failure reading preferences is treated as not found, so the caller shows the
            // confirmation screen.
            Log.e(TAG, "Error checking if location exists", e);
            return false; // 오류 발생 시 확인 창을 표시하는 쪽으로 진행
        }
    }

    private void saveLocationDataToPreferences(String address, String timestamp) {
        SharedPreferences prefs = getSharedPreferences("pending_locations", MODE_PRIVATE);
        Set<String> addresses = prefs.getStringSet("addresses", new java.util.HashSet<>());
        Set<String> timestamps = prefs.getStringSet("timestamps", new java.util.HashSet<>());
        
        // Convert to mutable sets for modification
        Set<String> mutableAddresses = new java.util.HashSet<>(addresses);
        Set<String> mutableTimestamps = new java.util.HashSet<>(timestamps);
        
        mutableAddresses.add(address);
        // The two sets are independent, so an address and its timestamp are not paired by
        // position, and equal timestamps are stored once.
        mutableTimestamps.add(timestamp);
        
        prefs.edit()
            .putStringSet("addresses", mutableAddresses)
            .putStringSet("timestamps", mutableTimestamps)
            .apply();
        
        Log.d(TAG, "Saved location data to preferences: " + address);
    }



    private void showLocationDataNotification(String address) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Intent to open the app (Activity 복원)
        Intent intent = new Intent(this, com.zalvirio.locate.LocationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground) // 실제 앱 아이콘 사용
                .setContentTitle("새 위치 데이터 수신")
                .setContentText(address)
                .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText("새로운 위치: " + address))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL); // 소리, 진동 등 모든 설정 적용
        
        // Fixed ID 2 replaces the previous new-location notice; on API 26 and later the channel's
        // low importance, not these builder settings, decides sound and interruption.
        notificationManager.notify(2, builder.build());
        Log.d(TAG, "Showed location data notification for: " + address);
    }

    private void bringActivityToForeground() {
        Intent intent = new Intent(this, com.zalvirio.locate.LocationListActivity.class);
        // SINGLE_TOP with NEW_TASK brings up the list screen from the service, reusing it when it
        // is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Log.d(TAG, "Bringing LocationListActivity to foreground");
    }

    @Override
    public void onError(String error) {
        // "Connection failed: Connection reset" already contains "Connection reset", so the first
        // test decides; reset errors are only logged and left to auto-reconnect.
        boolean connectionReset = error.contains("Connection reset") || error.contains("Connection failed: Connection reset");
        if (connectionReset) {
            Log.w(TAG, "Background WebSocket connection reset: " + error);
            Log.i(TAG, "This is typically caused by server restart - auto-reconnect will handle this");
        } else {
            Log.e(TAG, "Background WebSocket error: " + error);
        }

        // 일부 경우에는 onDisconnected가 호출되지 않고 에러 메시지로 서버 종료를 전달받을 수 있습니다.
        // 따라서 에러 메시지에 서버 종료 문자열이 포함되면 동일한 처리를 수행합니다.
        if (!connectionReset && (error.contains("서버 연결이 종료되었습니다") || error.contains("서버가 종료됩니다"))) {
            Log.w(TAG, "Server shutdown detected via error callback - triggering disconnect handling");
            SharedPreferences prefs = getSharedPreferences("WebSocketStatus", MODE_PRIVATE);
            // Stores the error as disconnectReason, which onConnected removes after a later
            // successful connection.
            prefs.edit()
                .putBoolean("isConnected", false)
                .putLong("lastDisconnectedTime", System.currentTimeMillis())
                .putString("disconnectReason", error)
                .apply();
            // Ensure receivers and UI interactions execute on the main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Intent i = new Intent("com.zalvirio.locate.SERVER_DISCONNECTED");
                    i.putExtra("reason", "Server error: " + error);
                    // This source tag differs from the test source the receiver ignores, and the
                    // action matches the filter this service registered in onCreate.
                    i.putExtra("source", "LocationSyncService_MainThread");
                    sendBroadcast(i);
                    Log.w(TAG, "Sent server disconnection broadcast from service MAIN THREAD");
                    showServerDisconnectedNotification();
                    // Navigation also stops the poll, closes the socket and ends the service, so
                    // it runs after the broadcast and notification are sent.
                    forceNavigateToLogin();
                } catch (Exception e) {
                    Log.e(TAG, "Error sending broadcast from service main thread", e);
                }
            });
        }
    }
    
 // 서버 종료 시 백그라운드 작업을 정리하고 로그인 화면으로 이동
 private void forceNavigateToLogin() {
     try {
         // Stops the poll before closing the socket, then clears the restart notice so no stale
         // "updating" text remains.
         stopLocationDataCheck();
         disconnectWebSocket();
         
         // 서버 종료 시 재시작 알림 해제
         clearServerRestartNotification();
         
         // 스택을 비우고 로그인 화면으로 전환
         Intent i = new Intent(this, com.zalvirio.locate.LoginActivity.class);
         // CLEAR_TASK together with NEW_TASK empties the existing task, so back does not return to
         // screens of the ended session.
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         i.putExtra("server_disconnected", true);
         startActivity(i);
         
         // stopSelf leads to onDestroy, which unregisters the receiver and repeats the cleanup.
         stopSelf();
         Log.w(TAG, "Forced navigation to login completed");
     } catch (Exception e) {
         Log.e(TAG, "Error during forced navigation", e);
     }
 }
    
    private void showServerDisconnectedNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent intent = new Intent(this, com.zalvirio.locate.LoginActivity.class);
        // The tap target matches forceNavigateToLogin's destination and carries the same
        // server_disconnected extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("server_disconnected", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("서버 연결 끊김")
            .setContentText("백엔드 서버와의 연결이 끊어졌습니다. 다시 로그인해주세요.")
            .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText("백엔드 서버와의 연결이 끊어졌습니다. 앱이 자동으로 로그인 화면으로 이동합니다."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL);
        
        // Fixed ID 4, so repeated disconnects show one notice; auto-cancel removes it when tapped.
        notificationManager.notify(4, builder.build());
        Log.d(TAG, "Showed server disconnection notification");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
