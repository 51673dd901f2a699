// Stand-in for the APK update server (stubs/): the policy for the APK it holds, signed with the
// resource-pack key's private half at the moment it is served, and the APK itself with Range.
package xyz.elrolin.huixuntong.standin;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;

public final class AppUpdateService implements StandInServer.Part {
  /** The update APK the build makes (build/link-resources.sh). */
  public static final File BUILT_APK = new File(System.getProperty("standin.apk", "target/standin/huixuntong-android-1.0.3-test.apk"));

  private final Signer signer = Signer.fromFile("resource_pack_public.pem");
  private JSONObject policy;
  private byte[] apk;
  private boolean corrupt;
  /** The Range headers of APK requests, in order. */
  public final List<String> ranges = new CopyOnWriteArrayList<>();

  /** Holds an APK and offers it as that version. */
  public synchronized void publish(byte[] apk, String version, long versionCode) throws Exception {
    this.apk = apk;
    policy = new JSONObject()
        .put("schemaVersion", 1)
        .put("channel", "android-apk")
        .put("packageName", "xyz.elrolin.huixuntong")
        .put("version", version)
        .put("versionCode", versionCode)
        .put("path", "/downloads/huixuntong-android-" + version + "-test.apk")
        .put("sha256", HotUpdateService.hex(MessageDigest.getInstance("SHA-256").digest(apk)))
        .put("bytes", apk.length);
  }

  public void publishBuiltApk() throws Exception {
    publish(Files.readAllBytes(BUILT_APK.toPath()), "1.0.3", 103);
  }

  /** While set, policies carry a signature that does not match. */
  public synchronized void corruptSignatures(boolean corrupt) {
    this.corrupt = corrupt;
  }

  @Override
  public synchronized MockResponse handle(String host, RecordedRequest request) {
    String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
    if (!"GET".equals(request.getMethod()) || policy == null) return null;
    if (path.equals("/app-update/android")) {
      String payload = policy.toString();
      String body;
      try {
        body = new JSONObject().put("payload", payload).put("signature", signer.sign(corrupt ? payload + " " : payload)).toString();
      } catch (org.json.JSONException e) {
        throw new IllegalStateException(e);
      }
      return StandInServer.json(200, body);
    }
    if (path.equals(policy.optString("path"))) {
      if (request.getHeader("Range") != null) ranges.add(request.getHeader("Range"));
      return HotUpdateService.ranged(request.getHeader("Range"), apk, "application/vnd.android.package-archive");
    }
    return null;
  }
}
