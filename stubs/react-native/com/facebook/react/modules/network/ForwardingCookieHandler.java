// Stand-in for React Native (stubs/): a CookieHandler over the WebView cookie store
// (android.webkit.CookieManager), shared with the app's other HTTP clients.
package com.facebook.react.modules.network;

import android.webkit.CookieManager;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ForwardingCookieHandler extends CookieHandler {
  @Override
  public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
    String cookies = CookieManager.getInstance().getCookie(uri.toString());
    if (cookies == null || cookies.isEmpty()) return Collections.emptyMap();
    return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
  }

  @Override
  public void put(URI uri, Map<String, List<String>> headers) {
    // Called bare, so a device with no WebView throws here; React Native's handler catches that
    // and then skips cookies.
    CookieManager manager = CookieManager.getInstance();
    String url = uri.toString();
    boolean changed = false;
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      String name = header.getKey();
      if (name == null || !(name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) continue;
      for (String value : header.getValue()) {
        manager.setCookie(url, value, null);
        changed = true;
      }
    }
    if (changed) manager.flush();
  }
}
