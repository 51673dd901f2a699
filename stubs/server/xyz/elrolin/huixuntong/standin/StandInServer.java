// Stand-in for the app's servers (stubs/): one HTTPS server on 127.0.0.1:443 for every line host
// and video-bed.example, told apart by the Host header. The JVM resolves the names to it through
// stubs/server/hosts (-Djdk.net.hosts.file) and trusts its certificate through
// stubs/server/tls/truststore.p12. Each part answers from its own state.
package xyz.elrolin.huixuntong.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public final class StandInServer implements AutoCloseable {
  /** One service of the server: answers the requests it knows, null for the others. */
  public interface Part {
    MockResponse handle(String host, RecordedRequest request) throws Exception;
  }

  public static final File HOME = new File(System.getProperty("standin.home", "stubs/server"));

  private final MockWebServer server = new MockWebServer();
  private final List<Part> parts = new ArrayList<>();
  private final Set<String> down = ConcurrentHashMap.newKeySet();
  private final Map<String, Long> delays = new ConcurrentHashMap<>();
  public final LinesService lines = add(new LinesService());
  public final HotUpdateService hotUpdates = add(new HotUpdateService());
  public final PushService push = add(new PushService(lines));
  public final VideoBedService videoBed = add(new VideoBedService());
  public final AppUpdateService appUpdates = add(new AppUpdateService());

  private <T extends Part> T add(T part) {
    parts.add(part);
    return part;
  }

  public StandInServer start() throws IOException, GeneralSecurityException {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(HOME, "tls/server.p12"))) {
      store.load(in, "standin".toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, "standin".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server.useHttps(tls.getSocketFactory(), false);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return answer(request);
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 443);
    return this;
  }

  /** A line that is down closes the connection of every request to its host, unanswered. */
  public void takeDown(String host) {
    down.add(host);
  }

  public void bringUp(String host) {
    down.remove(host);
  }

  /** Every answer from this host comes this much later. */
  public void slowDown(String host, long millis) {
    delays.put(host, millis);
  }

  private MockResponse answer(RecordedRequest request) {
    String host = hostOf(request);
    if (down.contains(host)) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
    try {
      for (Part part : parts) {
        MockResponse response = part.handle(host, request);
        if (response != null) {
          Long delay = delays.get(host);
          return delay == null ? response : response.setHeadersDelay(delay, TimeUnit.MILLISECONDS);
        }
      }
      return json(404, "{\"error\":\"not found\"}");
    } catch (Exception e) {
      return json(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
    }
  }

  static String hostOf(RecordedRequest request) {
    String host = request.getHeader("Host");
    // HTTP/2 names the host in its :authority pseudo-header.
    if (host == null) host = request.getHeader(":authority");
    if (host == null) return "";
    int colon = host.indexOf(':');
    return colon < 0 ? host : host.substring(0, colon);
  }

  static MockResponse json(int code, String body) {
    return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
  }

  @Override
  public void close() throws IOException {
    server.shutdown();
  }
}
