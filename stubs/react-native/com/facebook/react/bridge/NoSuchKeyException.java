// Stand-in for React Native (stubs/): thrown when a map has no value under the key asked for.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String key) {
    super(key);
  }
}
