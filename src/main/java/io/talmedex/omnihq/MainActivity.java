/*
 * Hosts the Capacitor bridge, registers the two custom plugins and keeps the WebView text zoom
 * following the system font scale within fixed bounds.
 */
package io.talmedex.omnihq;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  // Upper bound of the WebView text zoom, in percent.
  private static final int MAX_TEXT_ZOOM = 150;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge.
    registerPlugin(InstallerPlugin.class);
    registerPlugin(LocatorPlugin.class);
    super.onCreate(savedInstanceState);
    capTextZoom();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Applied again on resume, so a font scale changed while the app was away takes effect.
    capTextZoom();
  }

  private void capTextZoom() {
    WebView wv = bridge != null ? bridge.getWebView() : null;
    if (wv == null) return;
    // Follow the system font scale, clamped to 50% to 150%.
    int capped = Math.max(50, Math.min(MAX_TEXT_ZOOM, Math.round(getResources().getConfiguration().fontScale * 100f)));
    wv.getSettings().setTextZoom(capped);
  }
}
