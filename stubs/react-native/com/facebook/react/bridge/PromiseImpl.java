// Stand-in for React Native (stubs/): the JS side's end of a promise. Whoever waits gets the value
// the module resolved, or the code and message it rejected with.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromiseImpl implements Promise {
  /** What a rejection carries to JS. */
  public static final class Rejection extends RuntimeException {
    public final String code;

    Rejection(String code, @Nullable String message, @Nullable Throwable cause) {
      super(code + ": " + message, cause);
      this.code = code;
    }
  }

  private final CountDownLatch settled = new CountDownLatch(1);
  private volatile boolean done;
  private volatile Object value;
  private volatile Rejection rejection;

  @Override
  public void resolve(@Nullable Object value) {
    settle(value, null);
  }

  @Override
  public void reject(String code, @Nullable String message) {
    settle(null, new Rejection(code, message, null));
  }

  @Override
  public void reject(String code, @Nullable String message, @Nullable Throwable throwable) {
    settle(null, new Rejection(code, message, throwable));
  }

  private synchronized void settle(Object value, Rejection rejection) {
    if (done) throw new IllegalStateException("promise settled twice");
    this.value = value;
    this.rejection = rejection;
    done = true;
    settled.countDown();
  }

  public boolean isSettled() {
    return done;
  }

  /** The resolved value; throws the {@link Rejection} when rejected. */
  @Nullable
  public Object await(long timeoutMillis) throws InterruptedException {
    if (!settled.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
      throw new IllegalStateException("promise not settled within " + timeoutMillis + " ms");
    }
    if (rejection != null) throw rejection;
    return value;
  }
}
