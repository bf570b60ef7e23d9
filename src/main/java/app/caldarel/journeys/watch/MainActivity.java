/*
 * Builds a watch UI in one activity by swapping views inside a single vertical list. The list's
 * tag names the current sub-screen, and boardCrs marks an open departure board. All network and
 * file work runs on one background thread, and results are posted back to the main thread. Each
 * callback there checks that its screen is still showing before it draws. Home shows saved
 * journeys, fetched with a pairing token and cached in preferences, plus stations kept on the
 * watch; a station opens a board that reloads every minute while visible. Trip details look up
 * each leg near departure on its origin board to show live status.
 */
package app.caldarel.journeys.watch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watch app: saved journeys from the linked phone and live departures
 * for the stations this watch follows.
 */
public class MainActivity extends Activity {
  /**
   * Departure boards and the station list come from API; pairing and saved journeys come from
   * SITE.
   */
  private static final String API =
      System.getProperty("caldarel.api", "https://rail-api.example");
  private static final String SITE =
      System.getProperty("caldarel.site", "https://journeys-site.example");
  /**
   * Opaque ARGB colours; BG also serves as the text colour on the light platform badge.
   */
  private static final int BG = 0xFF121416;
  private static final int CARD = 0xFF22262A;
  private static final int TEXT = 0xFFF2F0EB;
  private static final int DIM = 0xFFA9AFB4;
  private static final int ACCENT = 0xFF7FD4C1;
  private static final int OK = 0xFF6FCF97;
  private static final int WARN = 0xFFF2C14E;
  private static final int LATE = 0xFFFF8A80;

  private ScrollView scroll;
  /**
   * Holds every screen's content; its tag is null on home and "search", "link" or "trip" on those
   * screens, which onResume, onBackPressed and loadTrips read to tell whether home is showing.
   */
  private LinearLayout list;
  private SharedPreferences prefs;
  /**
   * One thread runs all fetches and file reads, so background tasks run one at a time in the order
   * they were submitted. It is shared by every instance, so reopening the app starts no new thread.
   */
  private static final java.util.concurrent.ExecutorService io =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  /**
   * Posts background results onto the UI thread and schedules the board refresh.
   */
  private final android.os.Handler main =
      new android.os.Handler(android.os.Looper.getMainLooper());

  // Saved journeys fetched from the server.
  private JSONArray trips;
  /**
   * Stops a second journey fetch while one is in flight; it is cleared on the main thread when the
   * result lands.
   */
  private boolean tripsLoading;
  // Station list, lazily loaded for the station search.
  private JSONArray stations;
  // The station the user is watching, so the board refreshes in place.
  private String boardCrs, boardName;
  // Minutes relative to now for the departure board window (0 = the next
  // two hours).
  private int boardOffset;
  // Set between onPause and onResume, so a board result landing then schedules no refresh.
  private boolean paused;
  // True while the station list download runs, so search shows it is loading, not failed.
  private boolean stationsLoading;

  /**
   * loadBoard removes any pending copy before fetching and posts a new one 60 seconds after each
   * draw, giving a one-minute reload cycle for the open board.
   */
  private final Runnable refresh = () -> {
    if (boardCrs != null) loadBoard();
  };

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // One private preferences file holds the pairing "token", the cached "trips" JSON and the
    // "stations" list.
    prefs = getSharedPreferences("caldarel", MODE_PRIVATE);
    scroll = new ScrollView(this);
    scroll.setBackgroundColor(BG);
    scroll.setFillViewport(true);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    // Round screens cut the corners: generous insets keep every line out
    // of the bezel.
    int w = getResources().getDisplayMetrics().widthPixels;
    // Insets scale with screen width, e.g. 400 px wide gives 50 px sides, 57 px top and 100 px
    // bottom.
    list.setPadding(w / 8, w / 7, w / 8, w / 4);
    scroll.addView(list);
    setContentView(scroll);
    showHome();
  }

  @Override protected void onResume() {
    super.onResume();
    scroll.requestFocus();
    paused = false;
    // Restarts the board cycle that onPause cancelled; otherwise refetches journeys, but only when
    // home is showing and a phone is linked.
    if (boardCrs != null) loadBoard();
    else if (list.getTag() == null && prefs.getString("token", null) != null)
      loadTrips();
  }

  @Override protected void onPause() {
    super.onPause();
    paused = true;
    main.removeCallbacks(refresh);
  }

  @Override public void onBackPressed() {
    // Back from a board or any sub-screen returns home; only from home does it leave the activity.
    if (boardCrs == null && list.getTag() == null) super.onBackPressed();
    else showHome();
  }

  // ---------- Home ----------

  private void showHome() {
    // Clearing boardCrs makes any board result still in flight drop itself and stops refresh from
    // reloading.
    boardCrs = null;
    main.removeCallbacks(refresh);
    list.setTag(null);
    list.removeAllViews();
    list.addView(title("Caldarel"));

    // A null token means no phone is linked, so the journey section becomes a link prompt.
    String token = prefs.getString("token", null);
    if (token != null) {
      list.addView(heading("Saved journeys"));
      // Only journeys that haven't arrived yet.
      long now = wallNow();
      int shown = 0;
      for (int i = 0; trips != null && i < trips.length(); i++) {
        JSONObject t = trips.optJSONObject(i);
        // Skips journeys that have already arrived; a missing arrW reads as 0 and is skipped too.
        if (t == null || t.optLong("arrW") < now) continue;
        list.addView(tripRow(t));
        shown++;
      }
      if (shown == 0)
        list.addView(note(tripsLoading || trips == null
            ? "Loading…"
            : "No saved journeys coming up. Save one on the phone."));
      // The first home visit after linking starts a fetch, and loadTrips redraws home when it
      // completes.
      if (trips == null && !tripsLoading) loadTrips();
    } else {
      TextView link = button("Link to phone");
      link.setTextColor(ACCENT);
      link.setOnClickListener(v -> showLink());
      list.addView(link);
      list.addView(note("See the journeys you save on the phone. "
          + "Get a code in My journeys on the phone."));
    }

    // The watch's own stations, used with or without any phone linked.
    list.addView(heading("Stations"));
    List<String[]> mine = myStations();
    if (mine.isEmpty())
      list.addView(note("Add a station to see its live departures."));
    for (String[] st : mine) {
      TextView row = button(st[1]);
      row.setOnClickListener(v -> showBoard(st[0], st[1]));
      // Long press removes the station and redraws home at once.
      row.setOnLongClickListener(v -> {
        removeStation(st[0]);
        showHome();
        return true;
      });
      list.addView(row);
    }
    TextView add = button("+ Add station");
    add.setTextColor(ACCENT);
    add.setOnClickListener(v -> showSearch());
    list.addView(add);
    if (!mine.isEmpty())
      list.addView(note("Press and hold a station to remove it."));

    if (token != null) {
      TextView unlink = button("Unlink phone");
      unlink.setTextColor(DIM);
      unlink.setOnClickListener(v -> {
        // Dropping the token and the in-memory list makes the next link start from a fresh fetch.
        prefs.edit().remove("token").apply();
        trips = null;
        showHome();
      });
      list.addView(unlink);
    }
    scroll.scrollTo(0, 0);
  }

  // ---------- Station search ----------

  private void showSearch() {
    // The tag lets the station-list callback tell whether search is still on screen.
    list.setTag("search");
    list.removeAllViews();
    list.addView(title("Add station"));
    final EditText q = new EditText(this);
    q.setHint("Station name");
    q.setSingleLine(true);
    q.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    q.setTextColor(TEXT);
    q.setHintTextColor(DIM);
    q.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    list.addView(q);
    final LinearLayout results = new LinearLayout(this);
    results.setOrientation(LinearLayout.VERTICAL);
    list.addView(results);
    // Every edit rebuilds the result list from scratch.
    q.addTextChangedListener(new android.text.TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      public void onTextChanged(CharSequence s, int a, int b, int c) {}
      public void afterTextChanged(android.text.Editable s) {
        fillMatches(results, s.toString());
      }
    });
    // stations stays null if the load fails, so the next visit to search tries again.
    if (stations == null) { // first use: load the station list
      results.addView(note("Loading stations…"));
      stationsLoading = true;
      io.execute(() -> {
        final JSONArray loaded = loadStations();
        main.post(() -> {
          stationsLoading = false;
          // Stored even if the user has left, so later searches reuse the list.
          stations = loaded;
          if (!"search".equals(list.getTag())) return;
          // Fill from what's typed now, not from when the fetch started.
          fillMatches(results, q.getText().toString());
        });
      });
    }
    q.requestFocus();
  }

  /**
   * Ranks code matches and name prefixes first, then names containing the text, each in list
   * order, and shows at most 8. Example: "ab" puts "Abbey" ahead of "Crabtree".
   */
  private void fillMatches(LinearLayout results, String raw) {
    results.removeAllViews();
    if (stations == null) {
      results.addView(note(stationsLoading ? "Loading stations…"
          : "Couldn't load the station list. Check your connection."));
      return;
    }
    String needle = raw.trim().toLowerCase(Locale.UK);
    // Fewer than two characters shows an empty result list.
    if (needle.length() < 2) return;
    List<JSONObject> starts = new ArrayList<>(), inside = new ArrayList<>();
    for (int i = 0; i < stations.length(); i++) {
      JSONObject s = stations.optJSONObject(i);
      if (s == null) continue;
      String name = s.optString("n").toLowerCase(Locale.UK);
      // Matches the station code (field "c") only exactly, ignoring case.
      if (s.optString("c").equalsIgnoreCase(needle) || name.startsWith(needle))
        starts.add(s);
      else if (name.contains(needle)) inside.add(s);
    }
    starts.addAll(inside);
    for (int i = 0; i < Math.min(8, starts.size()); i++) {
      JSONObject s = starts.get(i);
      TextView row = button(s.optString("n"));
      row.setOnClickListener(v -> {
        // Choosing a station saves it (duplicates are ignored) and opens its board.
        addStation(s.optString("c"), s.optString("n"));
        showBoard(s.optString("c"), s.optString("n"));
      });
      results.addView(row);
    }
    if (starts.isEmpty()) results.addView(note("No stations match."));
  }

  // ---------- Board (live departures for the station you're watching) ----------

  private void showBoard(String crs, String name) {
    boardCrs = crs;
    boardName = name;
    // A new board always opens on the current window.
    boardOffset = 0;
    list.removeAllViews();
    list.addView(title(name));
    list.addView(note("Loading departures…"));
    scroll.scrollTo(0, 0);
    loadBoard();
  }

  /**
   * Reads boardOffset on the background thread when the request is built, so the latest offset is
   * used.
   */
  private void loadBoard() {
    // Captures the station code so a reply can be checked against whatever board is open when it
    // arrives.
    final String crs = boardCrs;
    main.removeCallbacks(refresh);
    io.execute(() -> {
      JSONObject board = null;
      try {
        board = new JSONObject(get(API + "/api/ldb/" + crs
            + "?offset=" + boardOffset));
      } catch (Exception ignored) {}
      final JSONObject loaded = board;
      main.post(() -> {
        // Drops the result if the board was closed or changed to another station while the fetch
        // ran.
        if (!crs.equals(boardCrs)) return; // user left before this came back
        drawBoard(loaded);
        // While paused, onResume's loadBoard restarts the cycle instead.
        if (!paused) main.postDelayed(refresh, 60_000);
      });
    });
  }

  private void drawBoard(JSONObject board) {
    list.removeAllViews();
    list.addView(title(boardName));
    // Earlier also brings back departures that have already left.
    if (boardOffset > -120) {
      TextView earlier = button("Earlier");
      earlier.setGravity(Gravity.CENTER);
      earlier.setTextColor(ACCENT);
      earlier.setOnClickListener(v -> {
        boardOffset = Math.max(-120, boardOffset - 60);
        list.removeAllViews();
        list.addView(title(boardName));
        list.addView(note("Loading…"));
        loadBoard();
      });
      list.addView(earlier);
    }
    // Now appears whenever the window is shifted and jumps straight back to offset 0.
    if (boardOffset != 0) {
      TextView now = button("Now");
      now.setGravity(Gravity.CENTER);
      now.setOnClickListener(v -> {
        boardOffset = 0;
        list.removeAllViews();
        list.addView(title(boardName));
        list.addView(note("Loading…"));
        loadBoard();
      });
      list.addView(now);
    }
    // Navigation buttons are still drawn on failure so the window can change, and loadBoard still
    // schedules the next retry.
    if (board == null) {
      list.addView(note("Live departures aren't available right now. "
          + "Trying again in a minute."));
      return;
    }
    JSONArray services = board.optJSONArray("s");
    int shown = 0;
    // Shows at most 12 rows.
    for (int i = 0; services != null && i < services.length() && shown < 12; i++) {
      JSONObject s = services.optJSONObject(i);
      if (s == null) continue;
      // Unless looking back, skip trains that have already left.
      if (boardOffset >= 0 && !s.isNull("atd")) continue;
      list.addView(departure(s));
      shown++;
    }
    if (shown == 0)
      list.addView(note("No departures in these 2 hours."));
    // Later goes from -120 to -60, then 0, then 60; at 60 it is no longer offered.
    if (boardOffset < 60) {
      TextView next = button("Later");
      next.setGravity(Gravity.CENTER);
      next.setTextColor(ACCENT);
      next.setOnClickListener(v -> {
        boardOffset = Math.min(119, boardOffset + 60);
        list.removeAllViews();
        list.addView(title(boardName));
        list.addView(note("Loading…"));
        scroll.scrollTo(0, 0);
        loadBoard();
      });
      list.addView(next);
    }
    // Station messages carry the disruption prose; show a line or two.
    JSONArray msgs = board.optJSONArray("msgs");
    // Shows at most the first two messages, with their HTML markup stripped to plain text.
    for (int i = 0; msgs != null && i < msgs.length() && i < 2; i++) {
      TextView m = note(Html.fromHtml(msgs.optString(i),
          Html.FROM_HTML_MODE_LEGACY).toString().trim());
      m.setTextColor(WARN);
      list.addView(m);
    }
    list.addView(note("Live times: National Rail"));
  }

  /**
   * Builds one card for a board service: time and platform badge, destination, then a status line
   * and an optional reason.
   */
  private View departure(JSONObject s) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(dp(10), dp(8), dp(10), dp(8));
    row.setBackgroundColor(CARD);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(6);
    row.setLayoutParams(lp);

    // Cancelled trains get a struck-through time, a dimmed destination and a red status.
    boolean cancelled = s.optBoolean("x");
    String std = s.optString("std", "");
    // JSON null fields become empty strings, so the isEmpty checks below treat them as absent.
    String etd = s.isNull("etd") ? "" : s.optString("etd", "");
    String plat = s.isNull("plat") ? "" : s.optString("plat", "");

    LinearLayout head = new LinearLayout(this);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView time = text(std, 18, TEXT, true);
    if (cancelled) time.setPaintFlags(time.getPaintFlags()
        | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
    head.addView(time, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    if (!plat.isEmpty()) {
      TextView p = text("Pl. " + plat, 13, BG, true);
      p.setPadding(dp(6), dp(1), dp(6), dp(1));
      GradientDrawable pb = new GradientDrawable();
      pb.setColor(TEXT);
      p.setBackground(pb);
      head.addView(p);
    }
    row.addView(head);

    TextView dest = text(s.optString("d", ""), 15, cancelled ? DIM : TEXT, true);
    dest.setMaxLines(2);
    dest.setEllipsize(android.text.TextUtils.TruncateAt.END);
    row.addView(dest);

    String atd = s.isNull("atd") ? "" : s.optString("atd", "");
    String status; int statusColor;
    // Status priority: cancelled, then departed, then "On time", then "Delayed", then an expected
    // time; anything else shows no status line.
    if (cancelled) { status = "Cancelled"; statusColor = LATE; }
    else if (!atd.isEmpty()) {
      // A clock-time atd reads e.g. "Left 10:32"; any other value shows "Departed".
      status = atd.matches("\\d\\d:\\d\\d") ? "Left " + atd : "Departed";
      statusColor = DIM;
    } else if ("On time".equals(etd)) { status = "On time"; statusColor = OK; }
    else if ("Delayed".equals(etd)) { status = "Delayed"; statusColor = LATE; }
    else if (etd.matches("\\d\\d:\\d\\d")) {
      int late = minutes(etd) - minutes(std);
      // Handles midnight: std 23:58 and etd 00:03 give 3 − 1438 = −1435, which becomes 5 after
      // adding 1440, so the status shows red.
      if (late < -720) late += 1440;
      status = "Expected " + etd;
      // Five or more minutes late is red, one to four amber, and on time or early green; e.g. std
      // 10:00, etd 10:03 is amber.
      statusColor = late >= 5 ? LATE : late > 0 ? WARN : OK;
    } else { status = ""; statusColor = DIM; }
    if (!status.isEmpty()) row.addView(text(status, 13, statusColor, false));

    String reason = s.isNull("r") ? "" : s.optString("r", "");
    // A reason is shown only for cancelled or delayed trains.
    if ((cancelled || "Delayed".equals(etd)) && !reason.isEmpty()) {
      TextView r = text(reason, 12, DIM, false);
      r.setMaxLines(3);
      r.setEllipsize(android.text.TextUtils.TruncateAt.END);
      row.addView(r);
    }
    return row;
  }

  // ---------- Link to the phone ----------

  private void showLink() {
    list.setTag("link");
    list.removeAllViews();
    list.addView(title("Link to phone"));
    list.addView(note("On the phone, open Caldarel, go to My journeys and "
        + "tap Link a watch. Enter the code here."));
    final EditText code = new EditText(this);
    code.setHint("6-digit code");
    code.setSingleLine(true);
    code.setInputType(InputType.TYPE_CLASS_NUMBER);
    code.setImeOptions(EditorInfo.IME_ACTION_DONE);
    code.setTextColor(TEXT);
    code.setHintTextColor(DIM);
    code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    code.setGravity(Gravity.CENTER);
    list.addView(code);
    final TextView status = note("");
    TextView go = button("Link");
    go.setGravity(Gravity.CENTER);
    go.setTextColor(ACCENT);
    go.setOnClickListener(v -> {
      // Keeps digits only, so "123 456" becomes "123456".
      String c = code.getText().toString().replaceAll("\\D", "");
      if (c.length() != 6) { status.setText("Enter the 6 digits."); return; }
      status.setText("Linking…");
      io.execute(() -> {
        String token = null, err = "Couldn't link. Check the code and your connection.";
        try {
          JSONObject j = new JSONObject(post(SITE + "/api/watch/pair",
              new JSONObject().put("code", c).toString()));
          token = j.optString("token", null);
          // A server error message replaces the default text only when no token came back.
          if (token == null && j.has("error")) err = j.optString("error");
        } catch (Exception ignored) {}
        final String done = token, why = err;
        main.post(() -> {
          if (done == null) { status.setText(why); return; }
          // Saving the token and clearing trips makes showHome start a fresh journey fetch, now if
          // the link screen or home is still showing, else on the next visit home.
          prefs.edit().putString("token", done).apply();
          trips = null;
          if (boardCrs == null && (list.getTag() == null || "link".equals(list.getTag())))
            showHome();
        });
      });
    });
    list.addView(go);
    list.addView(status);
    code.requestFocus();
  }

  // ---------- Synced journeys ----------

  private void loadTrips() {
    final String token = prefs.getString("token", null);
    // A missing token or a fetch already running leaves the current list unchanged.
    if (token == null || tripsLoading) return;
    tripsLoading = true;
    io.execute(() -> {
      JSONArray found;
      try {
        JSONObject j = new JSONObject(post(SITE + "/api/watch/get",
            new JSONObject().put("token", token).toString()));
        found = j.getJSONArray("trips");
        // Cache the last good list so the watch still does its job in a dead spot.
        if (found != null)
          prefs.edit().putString("trips", found.toString()).apply();
      } catch (Exception e) {
        // On any failure, the last cached list is used, or an empty list if nothing usable is
        // cached.
        try { found = new JSONArray(prefs.getString("trips", "[]")); }
        catch (Exception ignored) { found = new JSONArray(); }
      }
      final JSONArray result = found;
      main.post(() -> {
        tripsLoading = false;
        // Departure order regardless of what the server sends, cached
        // copies included, so the first upcoming journey is always on top.
        trips = sortByDeparture(result);
        // Redraws only when home is showing; otherwise the sorted list waits for the next visit
        // home.
        if (boardCrs == null && list.getTag() == null) showHome();
      });
    });
  }

  /**
   * Drops entries that aren't objects and sorts the rest by depW ascending, so entries without
   * depW read as 0 and sort first.
   */
  private static JSONArray sortByDeparture(JSONArray a) {
    List<JSONObject> items = new ArrayList<>();
    for (int i = 0; a != null && i < a.length(); i++)
      if (a.optJSONObject(i) != null) items.add(a.optJSONObject(i));
    Collections.sort(items, (x, y) -> Long.compare(x.optLong("depW"), y.optLong("depW")));
    return new JSONArray(items);
  }

  /**
   * Card for one saved journey: departure–arrival times, first origin to last destination, and day
   * plus change count.
   */
  private View tripRow(JSONObject t) {
    JSONArray legs = t.optJSONArray("legs");
    JSONObject first = legs.optJSONObject(0);
    JSONObject last = legs.optJSONObject(legs.length() - 1);

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(dp(10), dp(8), dp(10), dp(8));
    row.setBackgroundColor(CARD);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(6);
    row.setLayoutParams(lp);

    row.addView(text(hhmm(t.optLong("depW")) + " – " + hhmm(t.optLong("arrW")),
        17, TEXT, true));
    row.addView(text(first.optString("fromName") + " → " + last.optString("toName"),
        14, TEXT, false));

    // Example: legs rail, tube, rail count one change, since tube legs never count.
    int changes = 0; // non-tube legs after the first = changes of service
    for (int i = 1; i < legs.length(); i++)
      if (!"tube".equals(legs.optJSONObject(i).optString("kind"))) changes++;
    String sub = dayWord(t.optLong("depW")) + " · "
        + (changes == 0 ? "Direct" : changes == 1 ? "1 change" : changes + " changes");
    row.addView(text(sub, 12, DIM, false));

    row.setClickable(true);
    row.setOnClickListener(v -> showTrip(t));
    return row;
  }

  // ---------- Trip detail ----------

  private void showTrip(JSONObject t) {
    // The tag makes back and onResume treat this as a sub-screen.
    list.setTag("trip");
    list.removeAllViews();
    JSONArray legs = t.optJSONArray("legs");
    list.addView(title(legs.optJSONObject(0).optString("fromName") + " → "
        + legs.optJSONObject(legs.length() - 1).optString("toName")));
    list.addView(note(dayWord(t.optLong("depW")) + " · "
        + hhmm(t.optLong("depW")) + " – " + hhmm(t.optLong("arrW"))));

    for (int i = 0; i < legs.length(); i++) {
      JSONObject leg = legs.optJSONObject(i);
      // Tube legs become a single note line, using "Across" when the leg has no line name.
      if ("tube".equals(leg.optString("kind"))) {
        String line = leg.optString("line");
        list.addView(note((line.isEmpty() ? "Across" : line)
            + " to " + leg.optString("toName")));
        continue;
      }
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(dp(10), dp(8), dp(10), dp(8));
      card.setBackgroundColor(CARD);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.topMargin = dp(6);
      card.setLayoutParams(lp);

      String op = leg.optString("op");
      card.addView(text((op.isEmpty() ? "" : op + " · ")
          + leg.optString("hc") + " to " + leg.optString("dest"), 12, DIM, false));
      card.addView(text(hhmm(leg.optLong("depW")) + "  "
          + leg.optString("fromName")
          + (leg.optString("plat").isEmpty() ? "" : "  Pl. " + leg.optString("plat")),
          15, TEXT, true));
      TextView live = text("", 13, DIM, false); // filled from the board, if it's within reach
      live.setVisibility(View.GONE);
      card.addView(live);
      card.addView(text(hhmm(leg.optLong("arrW")) + "  " + leg.optString("toName")
          + (leg.optString("arrPlat").isEmpty() ? "" : "  Pl. " + leg.optString("arrPlat")),
          15, TEXT, true));
      list.addView(card);
      // Fills the live line later, and only for legs near departure.
      liveFor(leg, live);
    }
    scroll.scrollTo(0, 0);
  }

  // For a leg about to leave, read its live departure off the origin board.
  private void liveFor(JSONObject leg, TextView out) {
    long now = wallNow();
    long depW = leg.optLong("depW");
    // Whole minutes until departure, truncated toward zero.
    long mins = (depW - now) / 60000L;
    if (mins > 119 || mins < -60) return; // beyond the boards, or long gone
    final String std = hhmm(depW);
    final String planPlat = leg.optString("plat");
    // Starts five minutes before the planned time, clamped to −120..119; e.g. 40 minutes ahead
    // requests offset 35.
    final int offset = (int) Math.max(-120, Math.min(119, mins - 5));
    io.execute(() -> {
      JSONObject hit = null;
      try {
        JSONObject b = new JSONObject(get(API + "/api/ldb/"
            + leg.optString("from") + "?offset=" + offset + "&window=30"));
        JSONArray s = b.optJSONArray("s");
        for (int i = 0; s != null && i < s.length(); i++) {
          JSONObject d = s.optJSONObject(i);
          // Matches on the scheduled time and the destination name; the first match wins.
          if (d != null && std.equals(d.optString("std"))
              && leg.optString("dest").equals(d.optString("d"))) { hit = d; break; }
        }
      } catch (Exception ignored) {}
      final JSONObject d = hit;
      main.post(() -> {
        // Nothing is shown if no train matched or the card has left the screen.
        if (d == null || !out.isAttachedToWindow()) return;
        String etd = d.isNull("etd") ? "" : d.optString("etd");
        String plat = d.isNull("plat") ? "" : d.optString("plat");
        String atd = d.isNull("atd") ? "" : d.optString("atd");
        String s; int c;
        if (d.optBoolean("x")) { s = "Cancelled"; c = LATE; }
        else if (!atd.isEmpty()) { s = "Left " + atd; c = DIM; }
        else if ("On time".equals(etd)) { s = "On time"; c = OK; }
        else if ("Delayed".equals(etd)) { s = "Delayed"; c = LATE; }
        else if (etd.matches("\\d\\d:\\d\\d")) {
          int late = minutes(etd) - minutes(std);
          if (late < -720) late += 1440;
          s = "Expected " + etd;
          c = late >= 5 ? LATE : late > 0 ? WARN : OK;
        } else return; // no numbers to show
        // Example: planned platform 3, live 4 gives "On time · now Pl. 4".
        if (!plat.isEmpty() && !plat.equals(planPlat)) s += " · now Pl. " + plat;
        out.setText(s);
        out.setTextColor(c);
        out.setVisibility(View.VISIBLE);
      });
    });
  }

  // ---------- Helpers ----------

  // Boards and trip times are wall-clock; compare like with like.
  private static long wallNow() {
    // UTC milliseconds plus the London offset, so dividing by minutes or days gives local clock
    // values.
    long now = System.currentTimeMillis();
    return now + java.util.TimeZone.getTimeZone("Europe/London").getOffset(now);
  }

  // Wall-clock millis to HH:MM.
  private static String hhmm(long wallMs) {
    // Minute of the day, kept in 0..1439 by floorMod; a wall time of 10:32 gives 632, which prints
    // as "10:32".
    long m = Math.floorMod(wallMs / 60000L, 1440);
    return String.format(Locale.UK, "%02d:%02d", m / 60, m % 60);
  }

  private static String dayWord(long wallMs) {
    // Day numbers in wall time, so "Today" and "Tomorrow" follow the London calendar.
    long today = Math.floorDiv(wallNow(), 86400000L);
    long day = Math.floorDiv(wallMs, 86400000L);
    if (day == today) return "Today";
    if (day == today + 1) return "Tomorrow";
    SimpleDateFormat f = new SimpleDateFormat("EEE d MMM", Locale.UK);
    // Formats in UTC because wallMs already includes the London offset, so the offset isn't
    // applied twice.
    f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    return f.format(new java.util.Date(wallMs));
  }

  private List<String[]> myStations() {
    List<String[]> out = new ArrayList<>();
    // Stored as "code|name" lines; blank lines and lines with no bar, or a bar first, are skipped.
    for (String line : prefs.getString("stations", "").split("\n")) {
      int bar = line.indexOf('|');
      // Splits at the first bar, so a name can itself contain bars.
      if (bar > 0) out.add(new String[]{line.substring(0, bar), line.substring(bar + 1)});
    }
    return out;
  }

  private void saveStations(List<String[]> out) {
    StringBuilder sb = new StringBuilder();
    for (String[] s : out) sb.append(s[0]).append('|').append(s[1]).append('\n');
    prefs.edit().putString("stations", sb.toString()).apply();
  }

  private void addStation(String crs, String name) {
    List<String[]> out = myStations();
    // An existing code keeps its first name and its place in the list.
    for (String[] s : out) if (s[0].equals(crs)) return;
    out.add(new String[]{crs, name});
    saveStations(out);
  }

  private void removeStation(String crs) {
    List<String[]> out = myStations();
    out.removeIf(s -> s[0].equals(crs));
    saveStations(out);
  }

  /**
   * Downloads the station list again when the cache is missing or over 7 days old; otherwise, or
   * if the download fails, it reads the file, and returns null when nothing can be parsed.
   */
  private JSONArray loadStations() {
    java.io.File cache = new java.io.File(getFilesDir(), "stations.json");
    try {
      if (!cache.exists()
          || System.currentTimeMillis() - cache.lastModified() > 7L * 86400_000L) {
        String fresh = get(API + "/data/stations.json");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(cache)) {
          o.write(fresh.getBytes(StandardCharsets.UTF_8));
        }
      }
    } catch (Exception ignored) {} // use the cached copy
    try (java.io.FileInputStream in = new java.io.FileInputStream(cache)) {
      return new JSONArray(read(in));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * GETs a URL and returns the body as UTF-8, throwing on a timeout or a status other than 200.
   */
  private static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(10_000);
    c.setReadTimeout(15_000);
    c.setRequestProperty("Accept", "application/json");
    try (InputStream in = c.getInputStream()) {
      if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
      return read(in);
    } finally {
      c.disconnect();
    }
  }

  /**
   * POSTs a JSON body and returns the response text for any status.
   */
  private static String post(String url, String json) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(10_000);
    c.setReadTimeout(15_000);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json");
    try {
      c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
      // Error bodies arrive on the error stream; return them for the status line.
      try (InputStream in = c.getResponseCode() < 400
          ? c.getInputStream() : c.getErrorStream()) {
        return read(in);
      }
    } finally {
      c.disconnect();
    }
  }

  private static String read(InputStream in) throws Exception {
    java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    // Reads until the stream reports no more bytes, then decodes everything as UTF-8.
    for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
    return o.toString("UTF-8");
  }

  /**
   * Expects "HH:MM"; e.g. "09:45" gives 585.
   */
  private static int minutes(String hhmm) {
    return Integer.parseInt(hhmm.substring(0, 2)) * 60
        + Integer.parseInt(hhmm.substring(3, 5));
  }

  private int dp(int value) {
    // Converts dp to pixels; at density 2.0, dp(6) is 12.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView text(String s, int sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  private TextView title(String s) {
    TextView t = text(s, 17, TEXT, true);
    t.setGravity(Gravity.CENTER);
    t.setPadding(0, 0, 0, dp(6));
    return t;
  }

  private TextView heading(String s) {
    TextView t = text(s.toUpperCase(Locale.UK), 11, DIM, true);
    t.setPadding(dp(4), dp(12), 0, 0);
    t.setLetterSpacing(0.06f);
    return t;
  }

  private TextView note(String s) {
    TextView t = text(s, 12, DIM, false);
    t.setGravity(Gravity.CENTER);
    t.setPadding(0, dp(8), 0, 0);
    return t;
  }

  /**
   * Full-width, tappable and focusable card row used for every button and list entry.
   */
  private TextView button(String s) {
    TextView t = text(s, 15, TEXT, true);
    t.setPadding(dp(12), dp(12), dp(12), dp(12));
    t.setBackgroundColor(CARD);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(6);
    t.setLayoutParams(lp);
    t.setClickable(true);
    t.setFocusable(true);
    return t;
  }
}
