// Stand-in for the lines' API (stubs/): the signed line list, the reachability and session
// probes, and the line-test reports, all from this service's own state.
package xyz.elrolin.huixuntong.standin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LinesService implements StandInServer.Part {
  private static final String[][] BUILT_IN = {
    {"primary", "line-one.example"}, {"backup", "line-two.example"}, {"wxtong", "line-three.example"},
  };

  private final Signer recovery = Signer.fromFile("app_lines_recovery.pem");
  private Signer online = Signer.fromFile("app_lines_online.pem");
  private int onlineNumber = 1;
  /** After a rotation, lists are signed with the recovery key and carry the new online key. */
  private boolean announcing;
  private boolean corrupt;
  private long sequence = 1;
  /** Ids are never reused: the number of the last line added. */
  private int lastLineNumber;
  /** A list keeps its issuedAt until its sequence changes. */
  private long issuedSequence;
  private String issuedAt;
  private final Map<String, String> added = new java.util.LinkedHashMap<>();
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
  /** How many lists were served. */
  public volatile int served;

  /** A new line in the list, under an id never used before; the list's sequence grows. */
  public synchronized String addLine(String host) {
    String id = "l" + (++lastLineNumber);
    added.put(id, host);
    sequence++;
    return id;
  }

  /** The line leaves the list; the list's sequence grows. */
  public synchronized void removeLine(String id) {
    added.remove(id);
    sequence++;
  }

  /** A new online key, announced in recovery-signed lists. */
  public synchronized void rotateOnlineKey() {
    online = Signer.generate();
    onlineNumber++;
    announcing = true;
    sequence++;
  }

  /** While set, lists carry a signature that does not match. */
  public synchronized void corruptSignatures(boolean corrupt) {
    this.corrupt = corrupt;
  }

  /** A session the server will recognise in its session cookie. */
  public String issueSession() {
    String session = UUID.randomUUID().toString();
    sessions.add(session);
    return session;
  }

  boolean knows(String session) {
    return sessions.contains(session);
  }

  @Override
  public MockResponse handle(String host, RecordedRequest request) throws Exception {
    String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
    switch (request.getMethod() + " " + path) {
      case "GET /api/v1/app/lines":
        served++;
        return StandInServer.json(200, envelope());
      case "GET /api/v1/auth/registration-options":
        return StandInServer.json(200, "{\"challenge\":\"" + UUID.randomUUID() + "\"}");
      case "GET /api/v1/users/me":
        String session = cookie(request.getHeader("Cookie"), "__Host-HXT_SESSION");
        return session != null && knows(session)
            ? StandInServer.json(200, "{\"id\":1}")
            : StandInServer.json(401, "{\"error\":\"unauthenticated\"}");
      case "POST /api/v1/app/line-reports":
        reports.add(new JSONObject(request.getBody().readUtf8()));
        return StandInServer.json(202, "{}");
      default:
        return null;
    }
  }

  private synchronized String envelope() throws Exception {
    JSONArray lines = new JSONArray();
    for (String[] line : BUILT_IN) lines.put(new JSONObject().put("id", line[0]).put("host", line[1]));
    for (Map.Entry<String, String> line : added.entrySet()) {
      lines.put(new JSONObject().put("id", line.getKey()).put("host", line.getValue()));
    }
    if (issuedAt == null || issuedSequence != sequence) {
      issuedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
      issuedSequence = sequence;
    }
    JSONObject payload = new JSONObject()
        .put("schemaVersion", 1)
        .put("channel", "app-lines")
        .put("packageName", "xyz.elrolin.huixuntong")
        .put("sequence", sequence)
        .put("issuedAt", issuedAt)
        .put("lines", lines);
    Signer signer = online;
    String keyId = "online-" + onlineNumber;
    if (announcing) {
      payload.put("onlineKey", new JSONObject().put("id", keyId).put("spki", online.spki()));
      signer = recovery;
      keyId = "recovery-1";
    }
    String text = payload.toString();
    String signature = signer.sign(corrupt ? text + " " : text);
    return new JSONObject().put("keyId", keyId).put("payload", text).put("signature", signature).toString();
  }

  static String cookie(String header, String name) {
    if (header == null) return null;
    for (String part : header.split(";")) {
      String[] pair = part.trim().split("=", 2);
      if (pair.length == 2 && pair[0].equals(name)) return pair[1];
    }
    return null;
  }
}
