// Stand-in for the hot-update server (stubs/): the signed manifest of the newest bundle it holds,
// and the bundles' packages with Range. It signs with a key of its own, or with the one a test
// gives it: the private half of the app's hot-update key is not had.
package xyz.elrolin.huixuntong.standin;

import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONObject;

public final class HotUpdateService implements StandInServer.Part {
  private static final String BASE = "/app-bundles/android/1/";

  private Signer signer = Signer.generate();
  private JSONObject newest;
  private final Map<String, byte[]> packages = new ConcurrentHashMap<>();
  /** The Range headers of package requests, in order. */
  public final List<String> ranges = new CopyOnWriteArrayList<>();

  public synchronized void signWith(Signer signer) {
    this.signer = signer;
  }

  /** Holds a bundle's package and makes it the one the manifest offers. */
  public synchronized String publish(long sequence, String bundleId, byte[] zip, long unpackedBytes, long mandatorySequence, String notes)
      throws Exception {
    String sha = hex(MessageDigest.getInstance("SHA-256").digest(zip));
    packages.put(sha, zip);
    newest = new JSONObject()
        .put("schemaVersion", 1)
        .put("channel", "android-bundle")
        .put("packageName", "xyz.elrolin.huixuntong")
        .put("runtimeVersion", "1")
        .put("sequence", sequence)
        .put("bundleId", bundleId)
        .put("createdAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        .put("mandatorySequence", mandatorySequence)
        .put("notes", notes)
        .put("package", new JSONObject()
            .put("path", BASE + "packages/" + sha + ".zip")
            .put("bytes", zip.length)
            .put("sha256", sha)
            .put("unpackedBytes", unpackedBytes));
    return sha;
  }

  /** Replaces a held package's bytes, keeping its name. */
  public void replacePackage(String sha, byte[] bytes) {
    packages.put(sha, bytes);
  }

  @Override
  public MockResponse handle(String host, RecordedRequest request) throws Exception {
    String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
    if (!"GET".equals(request.getMethod()) || !path.startsWith(BASE)) return null;
    if (path.equals(BASE + "manifest.json")) {
      synchronized (this) {
        if (newest == null) return StandInServer.json(404, "{}");
        String payload = newest.toString();
        return StandInServer.json(200, new JSONObject().put("payload", payload).put("signature", signer.sign(payload)).toString());
      }
    }
    String name = path.substring((BASE + "packages/").length());
    byte[] zip = name.endsWith(".zip") ? packages.get(name.substring(0, name.length() - 4)) : null;
    if (zip == null) return StandInServer.json(404, "{}");
    if (request.getHeader("Range") != null) ranges.add(request.getHeader("Range"));
    return ranged(request.getHeader("Range"), zip, "application/zip");
  }

  /** 200 with the whole body, 206 for a satisfiable "bytes=N-" or "bytes=N-M", 416 otherwise. */
  static MockResponse ranged(String range, byte[] body, String type) {
    if (range == null) {
      return new MockResponse().setResponseCode(200).setHeader("Content-Type", type).setBody(new Buffer().write(body));
    }
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
    long start = m.matches() ? Long.parseLong(m.group(1)) : -1;
    long end = m.matches() && !m.group(2).isEmpty() ? Math.min(Long.parseLong(m.group(2)), body.length - 1) : body.length - 1;
    if (start < 0 || start >= body.length || end < start) {
      return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + body.length);
    }
    return new MockResponse().setResponseCode(206)
        .setHeader("Content-Type", type)
        .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
        .setBody(new Buffer().write(body, (int) start, (int) (end - start + 1)));
  }

  static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) text.append(String.format("%02x", b));
    return text.toString();
  }
}
