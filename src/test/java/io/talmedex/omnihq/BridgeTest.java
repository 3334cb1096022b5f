/*
 * Robolectric tests that launch MainActivity with its Capacitor bridge and then drive its plugins
 * the way the page would. post builds the JSON message that the page's JavaScript sends to the
 * androidBridge interface. answer reads the reply back out of the last JavaScript that the bridge
 * evaluated in the WebView. Before each activity is set up, start brings up the shared AppServer
 * and the WebView package. Location tests enable providers and inject fixes through the shadow
 * LocationManager, and they advance the main looper's clock to reach timeouts.
 */
package io.talmedex.omnihq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/** Jobs 1 to 3: MainActivity starts the bridge; the page calls Installer and Locator through it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

  private ActivityController<MainActivity> launch;
  private MainActivity activity;
  private WebView webView;
  private ShadowLocationManager locations;

  @Before
  public void start() throws Exception {
    Host.server();
    Host.webView();
    // The font scale is set before setup so that onCreate sees it; the first test expects 130%
    // from it.
    RuntimeEnvironment.setFontScale(1.3f);
    launch = Robolectric.buildActivity(MainActivity.class).setup();
    activity = launch.get();
    webView = activity.getBridge().getWebView();
    // Shadow of the activity's LocationManager, through which the tests switch providers on or off
    // and inject fixes.
    locations = shadowOf(activity.getSystemService(LocationManager.class));
  }

  // What the page's JavaScript sends through the bridge's message handler; the method name is the
  // callback id.
  private void post(String plugin, String method, String options) throws Exception {
    // The bridge registers its MessageHandler under this name as a JavaScript interface, so
    // calling postMessage directly skips the page entirely.
    MessageHandler page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    page.postMessage("{\"callbackId\":\"" + method + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
    // The condition is already true, so await makes a single pass over every looper. That lets the
    // bridge dispatch the call without waiting for an answer.
    Host.await(() -> true);
  }

  private JSONObject call(String plugin, String method, String options) throws Exception {
    post(plugin, method, options);
    // Returns as soon as any answer is there, so the result is whatever the bridge sent last.
    Host.await(() -> answer() != null);
    return answer();
  }

  // The last answer that the bridge sent back to the page.
  private JSONObject answer() {
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // Null before the bridge has evaluated anything, or when the last script is not a reply; call
    // treats both as not yet answered.
    if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
    try {
      // Cuts off the fixed prefix and the single closing parenthesis, so
      // window.Capacitor.fromNative({...}) leaves {...}.
      return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    } catch (Exception e) {
      throw new AssertionError(js, e);
    }
  }

  @Test
  public void startsTheBridgeWithBothPluginsAndCapsTheTextZoom() {
    assertNotNull(activity.getBridge().getPlugin("Installer"));
    assertNotNull(activity.getBridge().getPlugin("Locator"));
    int onCreate = webView.getSettings().getTextZoom();
    System.out.println("MainActivity: bridge up, plugins Installer and Locator registered, text zoom "
        + onCreate + "% at font scale 1.3");
    // The zoom is the font scale as a percent: 1.3 gives 130.
    assertEquals(130, onCreate);

    RuntimeEnvironment.setFontScale(2.0f);
    // A pause and resume must apply the zoom again. The expected values show it is held between 50
    // and 150: 2.0 would be 200 but gives 150, and 0.3 would be 30 but gives 50.
    launch.pause().resume();
    assertEquals(150, webView.getSettings().getTextZoom());
    RuntimeEnvironment.setFontScale(0.3f);
    launch.pause().resume();
    assertEquals(50, webView.getSettings().getTextZoom());
  }

  @Test
  public void installerSourceResolvesTheInstallingPackage() throws Exception {
    // With no install source set, the installer is reported as an empty string rather than as an
    // error.
    assertEquals("", call("Installer", "source", "{}").getJSONObject("data").getString("installer"));

    shadowOf(activity.getPackageManager())
        .setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
    JSONObject out = call("Installer", "source", "{}");
    assertTrue(out.getBoolean("success"));
    assertEquals("com.android.vending", out.getJSONObject("data").getString("installer"));
  }

  private static Location fix(float acc, long ageMs) {
    Location l = new Location("gps");
    l.setLatitude(52.37);
    l.setLongitude(4.89);
    l.setTime(1_760_000_000_000L);
    // The fix's age comes from its elapsed-realtime stamp, set ageMs before now, so fix(5, 12_500)
    // is 12.5 s old.
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
    // An acc of 0 or less leaves the fix without any accuracy, which is the case locate is
    // expected to ignore.
    if (acc > 0) l.setAccuracy(acc);
    return l;
  }

  private void allowLocation() {
    shadowOf(activity.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  @Test
  public void locateReportsProgressAndResolvesOnAGoodFix() throws Exception {
    allowLocation();
    locations.setProviderEnabled("gps", true);
    // Progress events come back under this call's id, addListener, because post uses the method
    // name as the callback id.
    post("Locator", "addListener", "{\"eventName\":\"progress\"}");
    post("Locator", "locate", "{}");

    locations.simulateLocation(fix(50, 0));
    Host.await(() -> true);
    JSONObject progress = answer();
    // A 50 m fix is reported as progress but does not end the locate call.
    assertEquals("addListener", progress.getString("callbackId"));
    assertEquals(50, progress.getJSONObject("data").getInt("acc"));

    // A stale fix and one without accuracy are ignored, however good.
    locations.simulateLocation(fix(5, 12_500));
    locations.simulateLocation(fix(0, 0));
    Host.await(() -> true);
    // The last answer is unchanged, which shows that neither fix produced a progress event.
    assertEquals(progress.toString(), answer().toString());

    Location good = fix(18.6f, 0);
    good.setMock(true);
    locations.simulateLocation(good);
    Host.await(() -> "locate".equals(answer().optString("callbackId")));
    JSONObject out = answer().getJSONObject("data");
    assertEquals(52.37, out.getDouble("lat"), 1e-9);
    assertEquals(4.89, out.getDouble("lng"), 1e-9);
    // Accuracy is rounded, so 18.6 m comes back as 19.
    assertEquals(19, out.getInt("acc"));
    // at carries the fix's own time, not the time the fix was received.
    assertEquals(1_760_000_000_000L, out.getLong("at"));
    assertTrue(out.getBoolean("mock"));
  }

  @Test
  public void locateAtTheTimeoutResolvesTheBestFixOrRejects() throws Exception {
    allowLocation();
    locations.setProviderEnabled("gps", true);
    // The call asks for 300 ms, yet the test expects nothing at 999 ms and the answer at 1000 ms,
    // so the wait lasts at least a second.
    post("Locator", "locate", "{\"timeout\":300}");
    locations.simulateLocation(fix(60, 0));
    locations.simulateLocation(fix(35, 0));
    locations.simulateLocation(fix(40, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
    assertNull(answer());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    JSONObject out = answer();
    // The best fix is the one with the smallest accuracy radius: of 60, 35 and 40, it is 35.
    assertEquals(35, out.getJSONObject("data").getInt("acc"));
    assertFalse(out.getJSONObject("data").getBoolean("mock"));

    post("Locator", "locate", "{}");
    // With no options and no fix, a rejection is expected within 12 s of looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12_000));
    assertEquals("No fix in time", answer().getJSONObject("error").getString("message"));
  }

  @Test
  public void locateRejectsWhenLocationIsOffOrNotAllowed() throws Exception {
    post("Locator", "locate", "{}");
    // No permission has been granted yet, so locate is expected to have asked for it. The
    // request's code is then replayed with both permissions denied.
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
    Host.await(() -> answer() != null);
    assertEquals("Location not allowed", answer().getJSONObject("error").getString("message"));
    assertEquals("DENIED", answer().getJSONObject("error").getString("code"));

    allowLocation();
    for (String p : new String[] { "gps", "network", "fused" }) locations.setProviderEnabled(p, false);
    // Only the passive provider is on, which the test expects to count as location being off.
    locations.setProviderEnabled("passive", true);
    JSONObject out = call("Locator", "locate", "{}");
    assertEquals("Location is off", out.getJSONObject("error").getString("message"));
    assertEquals("UNAVAILABLE", out.getJSONObject("error").getString("code"));
  }
}
