/*
 * Exposes a Capacitor method that resolves with the package name of the app that installed this
 * one, picking the platform API by Android version. A lookup failure and an unknown installer both
 * resolve with an empty string; neither rejects.
 */
package io.talmedex.omnihq;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Reports the package name of the installer of this app ("" when unknown).
@CapacitorPlugin(name = "Installer")
public class InstallerPlugin extends Plugin {

  @PluginMethod
  public void source(PluginCall call) {
    String installer = null;
    // Any exception inside this block leaves installer null, so the call still resolves.
    try {
      Context ctx = getContext();
      PackageManager pm = ctx.getPackageManager();
      // getInstallSourceInfo exists only from API 30 (R); older releases fall back to
      // getInstallerPackageName.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        installer = pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
      } else {
        installer = pm.getInstallerPackageName(ctx.getPackageName());
      }
    } catch (Exception ignore) {}

    JSObject ret = new JSObject();
    ret.put("installer", installer == null ? "" : installer);
    call.resolve(ret);
  }
}
