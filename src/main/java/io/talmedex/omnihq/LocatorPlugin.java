/*
 * Gets one location fix for JavaScript. It first checks or requests location permission, then
 * registers one listener on the enabled gps, network and fused providers. The listener keeps the
 * most accurate recent fix and emits a progress event each time that fix improves. The call
 * settles either on a fix within GOOD_M or at a timeout. The listener, the finish runnable and the
 * timeout share state through one-element arrays, and the done flag lets only one of them settle
 * the call.
 */
package io.talmedex.omnihq;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(
  name = "Locator",
  permissions = {
    @Permission(
      alias = "location",
      strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
  })
public class LocatorPlugin extends Plugin {

  // Fixes older than this are ignored. A fix at or below GOOD_M metres of
  // accuracy settles the call early.
  private static final long MAX_AGE_MS = 10_000L;
  private static final float GOOD_M = 20f;

  @PluginMethod
  public void locate(PluginCall call) {
    if (allowed()) {
      start(call);
      return;
    }
    // Resumes at afterPermission once the user has answered.
    requestPermissionForAlias("location", call, "afterPermission");
  }

  @PermissionCallback
  private void afterPermission(PluginCall call) {
    if (allowed()) start(call);
    else call.reject("Location not allowed", "DENIED");
  }

  // Either permission is enough, so a coarse-only grant still proceeds; its fixes may never reach
  // GOOD_M and then end at the timeout.
  private boolean allowed() {
    Context ctx = getContext();
    return ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
      || ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  // isMock replaces isFromMockProvider from API 31 on.
  @SuppressWarnings("deprecation")
  private static boolean isMock(Location l) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? l.isMock() : l.isFromMockProvider();
  }

  private void start(PluginCall call) {
    LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) {
      call.reject("No location service", "UNAVAILABLE");
      return;
    }

    // Listen on every enabled gps, network and fused provider; the most
    // accurate fix wins.
    List<String> providers = new ArrayList<>();
    for (String p : lm.getProviders(true)) {
      // Other providers, such as passive, are skipped even when enabled.
      if ("gps".equals(p) || "network".equals(p) || "fused".equals(p)) providers.add(p);
    }
    if (providers.isEmpty()) {
      call.reject("Location is off", "UNAVAILABLE");
      return;
    }

    // The timeout option defaults to 12000 ms and is raised to at least 1000 ms; for example, a
    // timeout of 300 becomes 1000.
    long timeoutMs = Math.max(1000, call.getInt("timeout", 12000));
    Handler main = new Handler(Looper.getMainLooper());

    // A good fix and the timeout can both fire; only the first settles the call.
    Location[] best = { null };
    boolean[] anyMock = { false };
    boolean[] done = { false };
    // finish is defined before the listener exists, so it reaches the listener through this slot.
    LocationListener[] listenerRef = { null };

    // Resolves with the best fix so far, or rejects when there is none.
    Runnable finish = () -> {
      if (done[0]) return;
      done[0] = true;
      // Removing updates stops callbacks from every provider the listener was registered on.
      lm.removeUpdates(listenerRef[0]);
      Location fix = best[0];
      if (fix == null) {
        call.reject("No fix in time", "UNAVAILABLE");
        return;
      }
      JSObject out = new JSObject();
      out.put("lat", fix.getLatitude());
      out.put("lng", fix.getLongitude());
      // Accuracy is rounded to whole metres, so 18.6 becomes 19.
      out.put("acc", Math.round(fix.getAccuracy()));
      out.put("at", fix.getTime());
      out.put("mock", anyMock[0] || isMock(fix));
      call.resolve(out);
    };

    LocationListener listener = new LocationListener() {
      @Override
      public void onLocationChanged(Location loc) {
        // Fixes without an accuracy can't be ranked and are dropped. Callbacks that arrive after
        // the call has settled are ignored.
        if (done[0] || loc == null || !loc.hasAccuracy()) return;

        // elapsedRealtime is unaffected by wall clock changes.
        long ageMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L;
        // Example: a fix stamped 12.5 s ago gives an ageMs of 12500, which is above MAX_AGE_MS, so
        // it is skipped.
        if (ageMs > MAX_AGE_MS) return;

        // Once any fix is mock, the result stays flagged as mock.
        if (isMock(loc)) anyMock[0] = true;

        // Only a strictly smaller accuracy radius replaces the best fix, so an equal later fix
        // keeps the earlier one and emits no progress.
        if (best[0] == null || loc.getAccuracy() < best[0].getAccuracy()) {
          best[0] = loc;
          // Report the accuracy in whole metres.
          JSObject prog = new JSObject();
          prog.put("acc", Math.round(loc.getAccuracy()));
          notifyListeners("progress", prog);
        }
        if (loc.getAccuracy() <= GOOD_M) {
          // finish is posted rather than run here. A repeated post, or the timeout firing later,
          // then returns early on done.
          main.post(finish);
        }
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {}

      @Override
      public void onProviderEnabled(String provider) {}

      @Override
      public void onProviderDisabled(String provider) {}
    };
    listenerRef[0] = listener;

    try {
      for (String p : providers) {
        // A minTime and minDistance of 0 ask for every update. Callbacks are delivered on the main
        // looper, the same thread that runs finish, so the shared arrays are touched from one
        // thread.
        lm.requestLocationUpdates(p, 0, 0, listenerRef[0], Looper.getMainLooper());
      }
    } catch (SecurityException e) {
      // Setting done and removing updates also undoes the registrations already made on providers
      // before the failing one.
      done[0] = true;
      lm.removeUpdates(listenerRef[0]);
      call.reject("Location not allowed", "DENIED");
      return;
    } catch (Exception e) {
      done[0] = true;
      lm.removeUpdates(listenerRef[0]);
      call.reject("Location failed", "UNAVAILABLE");
      return;
    }

    // The timeout is armed only after every registration succeeds. When it expires, the call
    // resolves with the best fix so far, even one less accurate than GOOD_M.
    main.postDelayed(finish, timeoutMs);
  }
}
