// Stand-in for the push server (stubs/): CSRF tokens bound to the session cookie, installations
// with their credentials, the push WebSocket and the pending-events fetch, all from its own state.
// Message events a test queues go to every live socket and wait for the pending fetch.
package xyz.elrolin.huixuntong.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PushService implements StandInServer.Part {
  private static final String INSTALLATIONS = "/api/v1/push/installations/";

  private final LinesService accounts;
  private final Map<String, String> csrf = new ConcurrentHashMap<>();
  /** Installation id to its credential. */
  public final Map<String, String> installations = new ConcurrentHashMap<>();
  private final Map<String, List<JSONObject>> pending = new ConcurrentHashMap<>();
  private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
  /** How many sockets were opened. */
  public volatile int connections;
  private static final int HEARTBEAT_SECONDS = 60;

  PushService(LinesService accounts) {
    this.accounts = accounts;
  }

  /** A v1 (no preview) or v2 message event for every installation. */
  public void queueMessage(long conversationId, long messageId, String sender, String preview) throws Exception {
    JSONObject event = new JSONObject()
        .put("eventId", UUID.randomUUID().toString())
        .put("version", sender == null ? "1" : "2")
        .put("type", "NEW_MESSAGE")
        .put("conversationId", Long.toString(conversationId))
        .put("messageId", Long.toString(messageId));
    if (sender != null) {
      event.put("previewEnabled", "true").put("conversationType", "DIRECT").put("senderName", sender)
          .put("conversationName", "").put("previewText", preview);
    }
    for (String installation : installations.keySet()) {
      WebSocket socket = sockets.get(installation);
      if (socket == null || !socket.send(event.toString())) {
        pending.computeIfAbsent(installation, key -> new CopyOnWriteArrayList<>()).add(event);
      }
    }
  }

  /** The credential no longer counts; a live socket is closed with 4401. */
  public void revoke(String installation) {
    installations.remove(installation);
    WebSocket socket = sockets.remove(installation);
    if (socket != null) socket.close(4401, "credential revoked");
  }

  @Override
  public MockResponse handle(String host, RecordedRequest request) throws Exception {
    String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
    String session = LinesService.cookie(request.getHeader("Cookie"), "__Host-HXT_SESSION");
    if (path.equals("/api/v1/auth/csrf") && "GET".equals(request.getMethod())) {
      if (session == null || !accounts.knows(session)) return StandInServer.json(401, "{}");
      String token = csrf.computeIfAbsent(session, key -> UUID.randomUUID().toString());
      return StandInServer.json(200, new JSONObject().put("headerName", "X-CSRF-Token").put("token", token).toString());
    }
    if (path.startsWith(INSTALLATIONS)) {
      if (session == null || !accounts.knows(session) || !csrf.getOrDefault(session, "").equals(request.getHeader("X-CSRF-Token"))) {
        return StandInServer.json(403, "{\"error\":\"csrf\"}");
      }
      String installation = path.substring(INSTALLATIONS.length());
      if ("PUT".equals(request.getMethod())) {
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        installations.put(installation, body.getString("token"));
        return new MockResponse().setResponseCode(204);
      }
      if ("DELETE".equals(request.getMethod())) {
        revoke(installation);
        return new MockResponse().setResponseCode(204);
      }
      return null;
    }
    if (path.equals("/api/push/ws") || path.equals("/api/push/pending")) {
      String installation = request.getHeader("X-HXT-Installation-Id");
      String credential = installation == null ? null : installations.get(installation);
      if (credential == null || !("Bearer " + credential).equals(request.getHeader("Authorization"))) {
        return StandInServer.json(401, "{\"error\":\"credential\"}");
      }
      if (path.equals("/api/push/pending")) {
        List<JSONObject> events = pending.remove(installation);
        return StandInServer.json(200, new JSONObject().put("events", new JSONArray(events == null ? new ArrayList<>() : events)).toString());
      }
      return new MockResponse().setHeader("Sec-WebSocket-Protocol", "hxt.push.v1").withWebSocketUpgrade(new WebSocketListener() {
        @Override
        public void onOpen(WebSocket socket, Response response) {
          connections++;
          sockets.put(installation, socket);
          socket.send("{\"type\":\"heartbeat\",\"interval\":" + HEARTBEAT_SECONDS + "}");
          List<JSONObject> waiting = pending.remove(installation);
          if (waiting != null) for (JSONObject event : waiting) socket.send(event.toString());
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
          sockets.remove(installation, socket);
          socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
          sockets.remove(installation, socket);
        }
      });
    }
    return null;
  }
}
