package io.talmedex.omnihq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import io.talmedex.omnihq.stubs.AppServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** What the device and the app's server give the app, set up for a test run. */
final class Host {

  static Path files;
  private static AppServer server;

  private Host() {}

  /** The stubs/ server, started once on a free port; ORIGIN points at it. */
  static AppServer server() throws Exception {
    if (server == null) {
      files = Files.createTempDirectory("omnihq-f");
      server = new AppServer(0, files);
      System.setProperty("omnihq.origin", server.origin());
    }
    return server;
  }

  /** Runs the step with the server down, then starts it again at the same origin. */
  static void offline(Step step) throws Exception {
    int port = URI.create(server.origin()).getPort();
    server.stop();
    try {
      step.run();
    } finally {
      server = new AppServer(port, files);
    }
  }

  interface Step { void run() throws Exception; }

  /** The installed WebView that Capacitor checks for. */
  static void webView() {
    PackageInfo p = new PackageInfo();
    p.packageName = "com.google.android.webview";
    p.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(p);
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Runs every looper, the plugins' thread included, until the condition holds (at most 10 s). */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
    }
    throw new AssertionError("timed out");
  }
}
