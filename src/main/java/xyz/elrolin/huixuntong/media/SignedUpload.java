package xyz.elrolin.huixuntong.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

/**
 * Uploads a file with a PUT to a presigned URL. The default policy accepts only the video bed
 * host.
 */
public final class SignedUpload {
  public static final class Failure extends IOException {
    public final String code;

    Failure(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** Called after each chunk written to the request body. */
  public interface Progress {
    void onProgress(long sent, long total);
  }

  /** Decides which upload URLs are allowed. */
  public interface UrlPolicy {
    boolean allows(HttpUrl url);
  }

  static final String BED_HOST = "video-bed.example";

  /**
   * 64 KiB chunks set how often progress fires: a 10 MiB file gives 160 callbacks.
   */
  private static final int BUFFER = 64 * 1024;
  private static final long CALL_TIMEOUT_SECONDS = 180;
  private static final MediaType VIDEO_MP4 = MediaType.get("video/mp4");

  /** The only production PUT target: HTTPS, port 443, fixed host, no credentials. */
  public static final UrlPolicy BED_ONLY =
      bed -> {
        // For an https URL without an explicit port, port() returns 443. So an explicit ":443" and
        // no port both pass.
        return bed.isHttps()
            && BED_HOST.equals(bed.host())
            && bed.port() == 443
            && bed.username().isEmpty()
            && bed.password().isEmpty();
      };

  private final OkHttpClient client;
  private final UrlPolicy policy;

  public SignedUpload() {
    this(defaultClient(), BED_ONLY);
  }

  SignedUpload(OkHttpClient client, UrlPolicy policy) {
    this.client = client;
    this.policy = policy;
  }

  static OkHttpClient defaultClient() {
    // No cookies, redirects or retries for the upload.
    return new OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build();
  }

  /** Validates the URL and the file, then creates the PUT call. */
  public Call newCall(String rawBed, File file, long expectedSize, Progress progress)
      throws Failure {
    HttpUrl bed = HttpUrl.parse(rawBed != null ? rawBed : "");
    if (bed == null || !policy.allows(bed)) {
      throw new Failure("bad_url", "Not a video bed URL");
    }
    // A length different from expectedSize is treated as a replaced or truncated file. The check
    // runs only when the call is created.
    if (!file.isFile() || file.length() != expectedSize) {
      throw new Failure("file_missing", "The file to upload is gone or changed");
    }
    Request request = new Request.Builder().url(bed).put(new FileBody(file, progress)).build();
    return client.newCall(request);
  }

  /** Executes a call returned by newCall(), synchronously on the caller's thread. */
  public static void execute(Call call) throws Failure {
    try (Response response = call.execute()) {
      int code = response.code();
      if (code < 200 || code >= 300) {
        // A 403 from a presigned URL is reported as "expired". Every other non-2xx status is
        // reported as "rejected".
        throw new Failure(code == 403 ? "expired" : "rejected", "HTTP " + code);
      }
      // Only the status code matters; the body is closed with the response.
    } catch (Failure failure) {
      // Failure extends IOException, so it is rethrown here to keep the catch below from turning
      // it into "network".
      throw failure;
    } catch (IOException cause) {
      // This is tested before the cancel state, so an InterruptedIOException is always reported as
      // "timeout", even for a canceled call.
      if (cause instanceof InterruptedIOException) {
        throw new Failure("timeout", "Upload timed out");
      }
      if (call.isCanceled()) {
        throw new Failure("canceled", "Upload canceled");
      }
      String message = cause.getMessage();
      throw new Failure("network", message != null ? message : "Network error");
    }
  }

  /** Streams the file and reports progress after every chunk. */
  static final class FileBody extends RequestBody {
    private final File file;
    private final Progress progress;

    FileBody(File file, Progress progress) {
      this.file = file;
      this.progress = progress;
    }

    @Override
    public MediaType contentType() {
      return VIDEO_MP4;
    }

    @Override
    public long contentLength() {
      return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
      long total = file.length();
      long sent = 0;
      byte[] buffer = new byte[BUFFER];
      try (InputStream input = new FileInputStream(file)) {
        int count;
        while ((count = input.read(buffer)) != -1) {
          sink.write(buffer, 0, count);
          sent += count;
          // With execute(), the callback runs on the caller's thread, in step with the writes.
          if (progress != null) {
            progress.onProgress(sent, total);
          }
        }
      }
    }
  }
}
