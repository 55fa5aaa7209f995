/*
 * Keeps one OkHttp WebSocket to the server, with the user's google id, email and role added as
 * query parameters. Listener events are reposted to the main looper and dropped unless they come
 * from the current socket. Incoming text is routed by its type field: server_restart becomes an
 * in-package broadcast, server_shutdown becomes an error, and anything else becomes LocationData.
 * A close or failure not caused by disconnect or forceDisconnect schedules connect again after
 * three seconds, if auto-reconnect is on.
 */
package com.zalvirio.locate.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvirio.locate.model.LocationData;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * WebSocket connection to the location server for one user and role. Callbacks run on the main
 * thread. The server address is the system property locate.serverUrl.
 */
public class WebSocketClient {
    private static final String TAG = "WebSocketClient";
    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    private static final String SERVER_URL = System.getProperty("locate.serverUrl", "ws://localhost:8080/ws");
    private static final long RECONNECT_DELAY = 3000;
    private static final OkHttpClient httpClient = new OkHttpClient();

    public interface WebSocketCallback {
        void onConnected();
        void onDisconnected();
        void onLocationDataReceived(LocationData locationData);
        void onError(String error);
    }

    private final Context context;
    private final String googleId;
    private final String email;
    private final String role;
    private final WebSocketCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /**
     * One shared Runnable lets removeCallbacks cancel exactly the pending reconnect.
     */
    private final Runnable reconnectRunnable = this::connect;
    private WebSocket webSocket;
    private boolean autoReconnectEnabled = false;
    /**
     * Set by disconnect and forceDisconnect so that the close which follows schedules no
     * reconnect; connect clears it again.
     */
    private boolean closedByClient = false;

    public WebSocketClient(Context context, String googleId, String email, String role, WebSocketCallback callback) {
        this.context = context;
        this.googleId = googleId;
        this.email = email;
        this.role = role;
        this.callback = callback;
    }

    public void setAutoReconnectEnabled(boolean enabled) {
        autoReconnectEnabled = enabled;
    }

    public void connect() {
        // Clearing the flag re-arms reconnects. Events from any earlier socket are ignored once
        // webSocket points to the new one.
        closedByClient = false;
        String url = Uri.parse(SERVER_URL).buildUpon()
                .appendQueryParameter("googleId", googleId)
                .appendQueryParameter("email", email)
                .appendQueryParameter("role", role)
                .toString();
        Log.d(TAG, "Connecting to " + url);
        webSocket = httpClient.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    public void disconnect() {
        closedByClient = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        // After webSocket is set to null, this socket's onClosed fails the identity check in
        // Listener.post, so a client-side disconnect never calls onDisconnected.
        if (webSocket != null) webSocket.close(1000, "client disconnect");
        webSocket = null;
    }

    public void forceDisconnect() {
        closedByClient = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        // cancel drops the connection at once, without the close handshake that disconnect sends.
        if (webSocket != null) webSocket.cancel();
        webSocket = null;
    }

    public void sendLocationData(LocationData locationData) {
        // When webSocket is null, the data is dropped without any notice.
        if (webSocket != null) webSocket.send(gson.toJson(locationData));
    }

    private void handleMessage(String text) {
        JsonObject message = gson.fromJson(text, JsonObject.class);
        String type = message.has("type") ? message.get("type").getAsString() : "";
        if ("server_restart".equals(type)) {
            Intent intent = new Intent("com.zalvirio.locate.SERVER_RESTART");
            intent.setPackage(context.getPackageName());
            // A restart notice must carry both message and reconnectDelay, and the delay is read
            // as a long.
            intent.putExtra("message", message.get("message").getAsString());
            intent.putExtra("reconnectDelay", message.get("reconnectDelay").getAsLong());
            context.sendBroadcast(intent);
        } else if ("server_shutdown".equals(type)) {
            callback.onError("서버가 종료됩니다: " + message.get("message").getAsString());
        } else {
            callback.onLocationDataReceived(gson.fromJson(message, LocationData.class));
        }
    }

    private void handleClosed() {
        callback.onDisconnected();
        // This runs for both a clean close and a failure. A reconnect that fails lands here again,
        // so retries repeat every three seconds until one succeeds or the client disconnects.
        if (autoReconnectEnabled && !closedByClient) {
            Log.d(TAG, "Reconnecting in " + RECONNECT_DELAY + "ms");
            mainHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
        }
    }

    /** Hands each event of the current socket to the main thread; events of a closed or replaced socket are dropped. */
    private class Listener extends WebSocketListener {
        private void post(WebSocket socket, Runnable event) {
            mainHandler.post(() -> {
                // The field is compared at run time on the main thread, so an event queued before
                // a disconnect or a newer connect is discarded.
                if (socket == webSocket) event.run();
            });
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            post(socket, callback::onConnected);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            post(socket, () -> handleMessage(text));
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the server's close frame with a normal closure so that OkHttp can finish the
            // handshake and deliver onClosed.
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            post(socket, WebSocketClient.this::handleClosed);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            Log.w(TAG, "WebSocket failure", t);
            post(socket, () -> {
                callback.onError(String.valueOf(t.getMessage()));
                handleClosed();
            });
        }
    }
}
