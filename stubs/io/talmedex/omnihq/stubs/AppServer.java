/*
 * Stand-in for the OmniHQ server, which is not part of this repository: a small working replacement
 * on the JDK's HTTP server for what the app calls at ORIGIN. POST /api takes the envelope
 * {"t":"","fn":..,"args":[..]}: push.ack records the acknowledged message id; push.act acts once on
 * (message id, act), a reply being stored in that message's thread and answered with a new act id
 * in data.next. GET /f/<name> serves the file of that name from the folder it is given.
 * Run alone: java ... io.talmedex.omnihq.stubs.AppServer [port] [folder].
 */
package io.talmedex.omnihq.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServer {

  private final HttpServer http;
  private final Path files;
  private final List<String> acks = new ArrayList<>();
  private final List<String> presses = new ArrayList<>();
  private final List<String> fetched = new ArrayList<>();
  private final Set<String> done = new HashSet<>();
  // Each act id, the first message's and every one handed out as next, maps to its thread.
  private final Map<String, List<String>> threads = new HashMap<>();

  public AppServer(int port, Path files) throws IOException {
    this.files = files;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api", this::api);
    http.createContext("/f/", this::file);
    http.start();
  }

  public String origin() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  /** Acknowledged message ids, in order. */
  public synchronized List<String> acks() { return new ArrayList<>(acks); }

  /** The args of every push.act, as JSON, in order. */
  public synchronized List<String> presses() { return new ArrayList<>(presses); }

  /** Names of the files served under /f/. */
  public synchronized List<String> fetched() { return new ArrayList<>(fetched); }

  /** The replies stored in the thread of that act id. */
  public synchronized List<String> thread(String id) {
    return new ArrayList<>(threads.getOrDefault(id, List.of()));
  }

  private void api(HttpExchange ex) throws IOException {
    String out;
    try {
      JSONObject env = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      out = call(env.getString("fn"), env.getJSONArray("args")).toString();
    } catch (Exception e) {
      out = "{\"ok\":false,\"error\":\"Bad request.\"}";
    }
    send(ex, 200, out.getBytes(StandardCharsets.UTF_8));
  }

  private synchronized JSONObject call(String fn, JSONArray args) throws Exception {
    if ("push.ack".equals(fn)) {
      acks.add(args.getString(0));
      return new JSONObject().put("ok", true);
    }
    if (!"push.act".equals(fn)) return new JSONObject().put("ok", false).put("error", "Unknown call " + fn + ".");
    presses.add(args.toString());
    String id = args.getString(0), act = args.getString(1);
    if (!List.of("approve", "done", "read", "reply").contains(act))
      return new JSONObject().put("ok", false).put("error", "Unknown action " + act + ".");
    if (!done.add(id + "/" + act)) return new JSONObject().put("ok", false).put("error", "This was already handled.");
    JSONObject data = new JSONObject();
    switch (act) {
      case "approve": data.put("text", "Approved by you."); break;
      case "done": data.put("text", "Marked done."); break;
      case "read": break;
      case "reply":
        List<String> thread = threads.computeIfAbsent(id, k -> new ArrayList<>());
        thread.add(args.getString(2));
        String next = UUID.randomUUID().toString();
        threads.put(next, thread);
        data.put("text", "Sent.").put("next", next);
        break;
    }
    return new JSONObject().put("ok", true).put("data", data);
  }

  private void file(HttpExchange ex) throws IOException {
    String name = ex.getRequestURI().getPath().substring("/f/".length());
    Path f = files.resolve(name);
    if (!Files.isRegularFile(f)) {
      send(ex, 404, new byte[0]);
      return;
    }
    synchronized (this) { fetched.add(name); }
    send(ex, 200, Files.readAllBytes(f));
  }

  private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(body); }
  }

  public static void main(String[] a) throws IOException {
    AppServer s = new AppServer(a.length > 0 ? Integer.parseInt(a[0]) : 0,
        Paths.get(a.length > 1 ? a[1] : ".").toAbsolutePath().normalize());
    System.out.println("OmniHQ stand-in server at " + s.origin());
  }
}
