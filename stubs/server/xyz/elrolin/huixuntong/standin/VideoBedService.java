// Stand-in for the video bed (stubs/): takes presigned PUTs on video-bed.example and keeps the
// bodies by path. A URL whose "expires" query (epoch seconds) has passed is answered 403; while
// told to reject, it answers 500.
package xyz.elrolin.huixuntong.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class VideoBedService implements StandInServer.Part {
  public final Map<String, byte[]> stored = new ConcurrentHashMap<>();
  public volatile boolean rejecting;

  @Override
  public MockResponse handle(String host, RecordedRequest request) {
    HttpUrl url = request.getRequestUrl();
    if (!"video-bed.example".equals(host) || url == null) return null;
    if (!"PUT".equals(request.getMethod())) return new MockResponse().setResponseCode(405);
    String expires = url.queryParameter("expires");
    if (expires == null || Long.parseLong(expires) * 1000 < System.currentTimeMillis()) {
      return new MockResponse().setResponseCode(403);
    }
    if (rejecting) return new MockResponse().setResponseCode(500);
    stored.put(url.encodedPath(), request.getBody().readByteArray());
    return new MockResponse().setResponseCode(200);
  }
}
