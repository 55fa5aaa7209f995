/*
 * Stand-in for the app's backend server, which is not to be had here (../shared/NOTES.md). On
 * OkHttp's MockWebServer it listens on this machine:
 * - /ws?googleId=..&email=..&role=.. is the WebSocket endpoint; each text a sender sends is relayed
 *   to the connected receivers of the same Google id;
 * - restart(message, delay) sends the restart notice to every client, then closes the connections;
 *   stop() sends the shutdown notice first, then closes them and stops listening;
 * - GET /api/version answers with the AppVersion JSON read from the version file at each request
 *   (500 when the file cannot be read).
 * Run from the command line (see README.md), it reads the commands "restart <delayMs> <message>"
 * and "stop" from standard input.
 */
package com.zalvirio.locate.backend;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class BackendServer {
    private final MockWebServer server = new MockWebServer();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final File versionFile;

    private static class Client {
        final String googleId;
        final String role;
        final WebSocket socket;

        Client(String googleId, String role, WebSocket socket) {
            this.googleId = googleId;
            this.role = role;
            this.socket = socket;
        }
    }

    public BackendServer(File versionFile) {
        this.versionFile = versionFile;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                if ("/ws".equals(url.encodedPath())) {
                    return new MockResponse().withWebSocketUpgrade(
                            new Relay(url.queryParameter("googleId"), url.queryParameter("role")));
                }
                if ("/api/version".equals(url.encodedPath())) {
                    try {
                        return new MockResponse().setBody(Files.readString(versionFile.toPath()));
                    } catch (IOException e) {
                        return new MockResponse().setResponseCode(500).setBody(String.valueOf(e.getMessage()));
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    public void start(int port) throws IOException {
        server.start(port);
    }

    /** The path of the next request the server got, or null when none came within the timeout. */
    public String takeRequestPath(long timeoutMillis) throws InterruptedException {
        RecordedRequest request = server.takeRequest(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        return request != null ? request.getRequestUrl().encodedPath() : null;
    }

    public int connectedClients() {
        return clients.size();
    }

    public void restart(String message, long reconnectDelay) {
        JsonObject notice = notice("server_restart", message);
        notice.addProperty("reconnectDelay", reconnectDelay);
        closeAll(notice, 1012);
    }

    public void stop() throws IOException, InterruptedException {
        closeAll(notice("server_shutdown", "서버 점검으로 종료합니다"), 1001);
        // The notice and close frames reach the clients before the server stops listening.
        for (int i = 0; i < 100 && !clients.isEmpty(); i++) {
            Thread.sleep(20);
        }
        server.shutdown();
    }

    private static JsonObject notice(String type, String message) {
        JsonObject notice = new JsonObject();
        notice.addProperty("type", type);
        notice.addProperty("message", message);
        return notice;
    }

    private void closeAll(JsonObject notice, int code) {
        for (Client client : clients) {
            client.socket.send(notice.toString());
            client.socket.close(code, notice.get("type").getAsString());
        }
    }

    private class Relay extends WebSocketListener {
        private final String googleId;
        private final String role;
        private Client client;

        Relay(String googleId, String role) {
            this.googleId = googleId;
            this.role = role;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            client = new Client(googleId, role, socket);
            clients.add(client);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (!"sender".equals(role)) return;
            for (Client other : clients) {
                if ("receiver".equals(other.role) && googleId.equals(other.googleId)) {
                    other.socket.send(text);
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            clients.remove(client);
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            clients.remove(client);
        }
    }

    /** Arguments: port and version file. */
    public static void main(String[] args) throws IOException, InterruptedException {
        BackendServer backend = new BackendServer(new File(args[1]));
        backend.start(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in listening on port " + args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split(" ", 3);
            if ("restart".equals(parts[0]) && parts.length == 3) {
                backend.restart(parts[2], Long.parseLong(parts[1]));
            } else if ("stop".equals(parts[0])) {
                break;
            }
        }
        backend.stop();
    }
}
