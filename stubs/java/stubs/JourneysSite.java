/*
 * Stand-in for the journeys site (SITE in MainActivity), a small working replacement run in the
 * test JVM on a free port of this machine. A pairing code of stubs/data/site.json (standing in for
 * the phone's "Link a watch") gives a new token for its account; the token gives that account's
 * journeys. Each journey starts "after" minutes from now; a rail leg takes the first train at its
 * minute "m" past the hour from then on (a train of the rail timetable), and every leg lasts "run"
 * minutes, so that journeys stay upcoming.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JourneysSite {
  private static final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
  private static HttpServer server;
  private static int port;

  private JourneysSite() {}

  /** Starts the server once (again on its old port after stop) and points caldarel.site at it. */
  public static synchronized void start() throws IOException {
    if (server != null) return;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/watch/", JourneysSite::serve);
    server.start();
    port = server.getAddress().getPort();
    System.setProperty("caldarel.site", "http://127.0.0.1:" + port);
  }

  public static synchronized void stop() {
    if (server != null) server.stop(0);
    server = null;
  }

  private static void serve(HttpExchange x) throws IOException {
    try {
      JSONObject in = new JSONObject(
          new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String path = x.getRequestURI().getPath();
      if (path.equals("/api/watch/pair")) {
        JSONArray all = new JSONObject(RailApi.read("site.json")).getJSONArray("accounts");
        for (int i = 0; i < all.length(); i++) {
          if (all.getJSONObject(i).getString("code").equals(in.optString("code"))) {
            String token = UUID.randomUUID().toString();
            accounts.put(token, all.getJSONObject(i));
            RailApi.send(x, 200, new JSONObject().put("token", token).toString());
            return;
          }
        }
        RailApi.send(x, 404, new JSONObject()
            .put("error", "That code isn't valid. Get a new one on the phone.").toString());
      } else if (path.equals("/api/watch/get") && accounts.containsKey(in.optString("token"))) {
        JSONArray trips = new JSONArray();
        JSONArray plans = accounts.get(in.optString("token")).getJSONArray("trips");
        for (int i = 0; i < plans.length(); i++) trips.put(trip(plans.getJSONObject(i)));
        RailApi.send(x, 200, new JSONObject().put("trips", trips).toString());
      } else {
        RailApi.send(x, 401, new JSONObject()
            .put("error", "This watch isn't linked. Link it again.").toString());
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private static JSONObject trip(JSONObject plan) throws JSONException {
    LocalDateTime at = LocalDateTime.now(RailApi.clock).plusMinutes(plan.getInt("after"));
    JSONArray legs = new JSONArray();
    for (int i = 0; i < plan.getJSONArray("legs").length(); i++) {
      JSONObject leg = new JSONObject(plan.getJSONArray("legs").getJSONObject(i).toString());
      LocalDateTime dep = at;
      if (leg.has("m")) {
        dep = at.truncatedTo(ChronoUnit.HOURS).plusMinutes(leg.getInt("m"));
        if (dep.isBefore(at)) dep = dep.plusHours(1);
      }
      at = dep.plusMinutes(leg.getInt("run"));
      leg.remove("m");
      leg.remove("run");
      legs.put(leg.put("depW", wall(dep)).put("arrW", wall(at)));
    }
    return new JSONObject().put("depW", legs.getJSONObject(0).getLong("depW"))
        .put("arrW", wall(at)).put("legs", legs);
  }

  /** London wall-clock milliseconds: the local date-time read as if it were UTC. */
  private static long wall(LocalDateTime t) {
    return t.toEpochSecond(ZoneOffset.UTC) * 1000;
  }
}
