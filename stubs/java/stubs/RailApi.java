/*
 * Stand-in for the rail API (API in MainActivity), a small working replacement run in the test
 * JVM on a free port of this machine. It serves the station list of stubs/data/stations.json and
 * computes each board from stubs/data/timetable.json and the clock: every service there leaves
 * once an hour at minute "m", "late" minutes late (early when negative, "?" when unknown).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RailApi {
  /** London wall time; tests may fix it. */
  public static Clock clock = Clock.system(ZoneId.of("Europe/London"));
  private static HttpServer server;
  private static int port;

  private RailApi() {}

  /** Starts the server once (again on its old port after stop) and points caldarel.api at it. */
  public static synchronized void start() throws IOException {
    if (server != null) return;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", RailApi::serve);
    server.start();
    port = server.getAddress().getPort();
    System.setProperty("caldarel.api", "http://127.0.0.1:" + port);
  }

  public static synchronized void stop() {
    if (server != null) server.stop(0);
    server = null;
  }

  private static void serve(HttpExchange x) throws IOException {
    try {
      String path = x.getRequestURI().getPath();
      if (path.equals("/data/stations.json")) {
        send(x, 200, read("stations.json"));
        return;
      }
      String crs = path.substring(path.lastIndexOf('/') + 1).toUpperCase();
      JSONArray stations = new JSONArray(read("stations.json"));
      boolean known = false;
      for (int i = 0; i < stations.length(); i++)
        known |= stations.getJSONObject(i).getString("c").equals(crs);
      if (!path.startsWith("/api/ldb/") || !known) {
        send(x, 404, new JSONObject().put("error", "Unknown station " + crs).toString());
        return;
      }
      int offset = 0, window = 120;
      String query = x.getRequestURI().getRawQuery();
      for (String pair : query == null ? new String[0] : query.split("&")) {
        String[] kv = pair.split("=", 2);
        if (kv[0].equals("offset")) offset = Integer.parseInt(kv[1]);
        if (kv[0].equals("window")) window = Integer.parseInt(kv[1]);
      }
      send(x, 200, board(crs, offset, window).toString());
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /** The services leaving crs from now+offset to now+offset+window minutes, in time order. */
  static JSONObject board(String crs, int offset, int window)
      throws IOException, JSONException {
    JSONObject station = new JSONObject(read("timetable.json")).optJSONObject(crs);
    JSONArray timetable = station == null ? new JSONArray() : station.getJSONArray("services");
    LocalDateTime now = LocalDateTime.now(clock);
    LocalDateTime from = now.plusMinutes(offset), to = from.plusMinutes(window);
    JSONArray services = new JSONArray();
    for (LocalDateTime hour = from.truncatedTo(ChronoUnit.HOURS); hour.isBefore(to);
        hour = hour.plusHours(1)) {
      for (int i = 0; i < timetable.length(); i++) {
        JSONObject t = timetable.getJSONObject(i);
        LocalDateTime std = hour.plusMinutes(t.getInt("m"));
        if (std.isBefore(from) || !std.isBefore(to)) continue;
        boolean unknown = t.has("late") && !(t.get("late") instanceof Number);
        int late = unknown ? 0 : t.optInt("late");
        LocalDateTime expected = std.plusMinutes(late);
        JSONObject s = new JSONObject().put("std", hhmm(std)).put("d", t.getString("d"))
            .put("plat", t.opt("plat")).put("x", t.optBoolean("x")).put("r", t.opt("r"));
        if (!t.optBoolean("x")) {
          s.put("etd", unknown || late >= 30 ? "Delayed" : late == 0 ? "On time" : hhmm(expected));
          if (!unknown && expected.isBefore(now)) s.put("atd", hhmm(expected));
        }
        services.put(s);
      }
    }
    JSONArray msgs = station == null ? null : station.optJSONArray("msgs");
    return new JSONObject().put("s", services).put("msgs", msgs == null ? new JSONArray() : msgs);
  }

  static String hhmm(LocalDateTime t) {
    return String.format("%02d:%02d", t.getHour(), t.getMinute());
  }

  static String read(String name) throws IOException {
    return Files.readString(Path.of("stubs", "data", name));
  }

  static void send(HttpExchange x, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(bytes);
    }
  }
}
