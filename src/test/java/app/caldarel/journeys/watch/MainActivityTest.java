/*
 * Drives MainActivity through Robolectric against the in-process rail and journeys stubs, one test
 * per user-visible behaviour, then the rules behind them. Each test feeds ";"-separated steps to
 * Start.step, which settles the background work after each one. The screen is then read as
 * Start.screen text, one "text  #RRGGBB" line per visible TextView, and checked with shows or
 * hides. Tests share the stubs' static clock and servers and the app's "caldarel" preferences, so
 * restoreStubs puts the stubs back after every test.
 */
package app.caldarel.journeys.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import java.io.File;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.JourneysSite;
import stubs.RailApi;

/** One test a job of ../shared/JOBS.md, then the rules the jobs rest on; against stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final ZoneId LONDON = ZoneId.of("Europe/London");
  /**
   * Opens the link form, types a pairing code and submits it; link() shows the journeys stub
   * accepts this code and returns a token.
   */
  private static final String LINK = "tap:Link to phone;type:482913;tap:Link";
  private static final String NO_BOARD = "Live departures aren't available right now.";

  /**
   * A test may stop a server or move the clock. Start is a no-op while a server runs and otherwise
   * reopens it on its old port, so the URL the app was given stays valid.
   */
  @After public void restoreStubs() throws Exception {
    RailApi.clock = Clock.system(LONDON);
    RailApi.start();
    JourneysSite.start();
  }

  @Test public void home() throws Exception {
    MainActivity a = Start.launch().get();
    assertEquals("Caldarel", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
    // The "  #" suffix pins a part to the end of a line, right before its colour, so "Caldarel  #"
    // cannot match a longer line.
    shows(a, a.getString(R.string.app_name) + "  #", "Link to phone  #7FD4C1", "STATIONS",
        "+ Add station");
    hides(a, "Unlink phone");
  }

  @Test public void link() throws Exception {
    MainActivity a = run(Start.launch(), LINK);
    shows(a, "SAVED JOURNEYS", "Unlink phone");
    assertNotNull(prefs().getString("token", null));
  }

  @Test public void linkNeedsSixDigitsAndShowsTheSiteError() throws Exception {
    ActivityController<MainActivity> app = Start.launch();
    shows(run(app, "tap:Link to phone;type:12345;tap:Link"), "Enter the 6 digits.");
    // "123 456" passes the app's six-digit check, so the code reaches the journeys stub, and its
    // 404 error text must appear as sent.
    shows(run(app, "type:123 456;tap:Link"), "That code isn't valid. Get a new one on the phone.");
  }

  @Test public void savedJourneys() throws Exception {
    shows(run(Start.launch(), LINK), "SAVED JOURNEYS", "Cambridge → Southend Victoria");
  }

  @Test public void journeysSortedUpcomingCountedAndCached() throws Exception {
    String[] rows = {"Cambridge → Southend Victoria", "· 1 change", "London Kings Cross → Ely",
        "· Direct", "Cambridge → London Liverpool Street", "· Direct", "STATIONS"};
    MainActivity a = run(Start.launch(), LINK);
    shows(a, rows);
    // Ely → Cambridge must stay off the list while the other journeys show sorted with their
    // change counts.
    hides(a, "Ely → Cambridge");
    // With the site down, a fresh launch can only show these rows from what the first launch
    // cached.
    JourneysSite.stop();
    shows(Start.launch().get(), rows);
  }

  @Test public void journeyDetail() throws Exception {
    MainActivity a = run(Start.launch(), LINK + ";tap:Cambridge → Southend Victoria");
    shows(a, "Great Northern · 1P05 to London Kings Cross", "Cambridge  Pl. 2",
        "On time · now Pl. 1  #6FCF97", "Circle to Liverpool Street",
        "Across to London Liverpool Street", "London Liverpool Street  Pl. 15");
  }

  @Test public void addStation() throws Exception {
    ActivityController<MainActivity> app = Start.launch();
    shows(run(app, "tap:+ Add station;type:cam;tap:Cambridge"), "Cambridge  #", "Earlier",
        "Live times: National Rail");
    shows(run(app, "back"), "STATIONS", "Cambridge  #", "+ Add station");
    // Saved stations persist as one "CODE|Name" line each, newline-terminated.
    assertEquals("CBG|Cambridge\n", prefs().getString("stations", null));
  }

  @Test public void searchRanksLimitsAndCaches() throws Exception {
    ActivityController<MainActivity> app = Start.launch();
    shows(run(app, "tap:+ Add station;type:wat"), "London Waterloo", "Waterbeach",
        "Watford Junction", "Bridgwater");
    // Two lines on the search screen are not results. "on" fills the other 8, which is the most
    // results shown.
    assertEquals(2 + 8, Start.screen(run(app, "type:on")).split("\n").length);
    // A single letter yields only the two fixed lines, so no results are listed.
    assertEquals(2, Start.screen(run(app, "type:w")).split("\n").length);
    shows(run(app, "type:zzz"), "No stations match.");

    File cache = new File(app.get().getFilesDir(), "stations.json");
    // A fresh file here wins over the rail stub's list, so "zed" finds the entry that exists only
    // in this cache.
    Files.writeString(cache.toPath(), "[{\"c\": \"ZED\", \"n\": \"Zedland\"}]");
    shows(run(Start.launch(), "tap:+ Add station;type:zed"), "Zedland");
    // Eight days old is past the cache's age limit, so the list is fetched again and Zedland
    // disappears.
    cache.setLastModified(System.currentTimeMillis() - Duration.ofDays(8).toMillis());
    shows(run(Start.launch(), "tap:+ Add station;type:zed"), "No stations match.");
  }

  @Test public void departureBoard() throws Exception {
    saveStations("CBG|Cambridge\n");
    shows(run(Start.launch(), "tap:Cambridge"), "Cambridge  #", "Earlier", "Pl. ", "On time",
        "Later", "Live times: National Rail");
  }

  @Test public void boardStatusesColoursAndMessages() throws Exception {
    // The rail stub computes departures from this clock, so fixing it makes the exact times and
    // statuses below repeatable.
    clockAt(10, 26, 30);
    saveStations("CBG|Cambridge\n");
    ActivityController<MainActivity> app = Start.launch();
    MainActivity a = run(app, "tap:Cambridge");
    // Parts joined by "\n" must sit on consecutive lines: time, destination, then status, each
    // with its colour.
    shows(a, "10:35", "Delayed  #FF8A80", "A signalling fault near Waterbeach",
        "10:42", "Cancelled  #FF8A80", "A shortage of train crew",
        "10:50  #F2F0EB\nRoyston  #F2F0EB\nOn time  #6FCF97",
        "Expected 11:14  #F2C14E", "Expected 11:27  #FF8A80", "Expected 11:26  #6FCF97",
        "12:12", "Later", "The lifts to platforms 7 and 8 are out of use.  #F2C14E",
        "Buses replace trains to Ely after 23:00 on Sunday.");
    hides(a, "10:27", "12:20", "Cycle racks", "<");
    // The earlier window lists departed trains as "Left HH:MM" in grey.
    shows(run(app, "tap:Earlier"), "Left 09:26  #A9AFB4", "Delayed", "Left 10:14", "Left 10:26");
  }

  @Test public void boardWindowsFailureAndReload() throws Exception {
    saveStations("CBG|Cambridge\n");
    ActivityController<MainActivity> app = Start.launch();
    // In the current window the Now button is hidden. Each tap below shows that only one step
    // either side of now is offered.
    hides(run(app, "tap:Cambridge"), "Now  #");
    shows(run(app, "tap:Earlier"), "Earlier  #", "Now  #", "Later  #");
    hides(run(app, "tap:Earlier"), "Earlier  #");
    hides(run(app, "tap:Now"), "Now  #");
    MainActivity a = run(app, "tap:Later");
    shows(a, "Earlier  #", "Now  #");
    hides(a, "Later  #");

    RailApi.stop();
    // On failure the message replaces the board but the window buttons stay.
    shows(run(app, "tap:Now"), "Earlier  #", NO_BOARD);
    RailApi.start();
    // Sixty seconds of main-looper time is enough for the board to reload by itself once the API
    // is back.
    shows(run(app, "wait:60"), "Live times: National Rail");
    RailApi.stop();
    // After leaving the board, further reload failures must not reach the home screen.
    a = run(app, "back;wait:60");
    shows(a, "+ Add station");
    hides(a, NO_BOARD);

    RailApi.start();
    run(app, "tap:Cambridge");
    CountDownLatch busy = new CountDownLatch(1);
    // This blocks the app's io executor, so the reload that resume starts cannot finish until
    // after the second pause.
    Start.io().execute(() -> { try { busy.await(); } catch (InterruptedException e) {} });
    app.pause().resume().pause(); // the reload that resume starts lands while paused
    busy.countDown();
    Start.settle(a);
    RailApi.stop();
    // While paused, no reload runs, so the stopped API produces no message.
    hides(run(app, "wait:60"), NO_BOARD);
    app.resume();
    Start.settle(a);
    // Resuming reloads at once and now fails.
    shows(a, NO_BOARD);
  }

  @Test public void removeStation() throws Exception {
    saveStations("CBG|Cambridge\nELY|Ely\n");
    MainActivity a = run(Start.launch(), "hold:Cambridge");
    shows(a, "Ely  #");
    hides(a, "Cambridge");
    assertEquals("ELY|Ely\n", prefs().getString("stations", null));
  }

  @Test public void stationAddedTwiceIsKeptOnce() throws Exception {
    run(Start.launch(), "tap:+ Add station;type:ely;tap:Ely;back;tap:+ Add station;type:ely;"
        + "tap:Ely;back");
    assertEquals("ELY|Ely\n", prefs().getString("stations", null));
  }

  @Test public void unlinkPhone() throws Exception {
    MainActivity a = run(Start.launch(), LINK + ";tap:Unlink phone");
    shows(a, "Link to phone  #7FD4C1");
    hides(a, "SAVED JOURNEYS");
    assertNull(prefs().getString("token", null));
  }

  @Test public void backAndResume() throws Exception {
    saveStations("CBG|Cambridge\n");
    ActivityController<MainActivity> app = Start.launch();
    shows(run(app, "tap:Cambridge;back"), "+ Add station");
    RailApi.stop();
    shows(run(app, "tap:Cambridge;resume"), NO_BOARD);
    shows(run(app, "back;" + LINK), "Cambridge → Southend Victoria");
    // The journeys stub builds trips from this clock, so every trip now lies two days in the past
    // for the app.
    RailApi.clock = Clock.offset(Clock.system(LONDON), Duration.ofDays(-2));
    // Resume fetches the journeys again and finds none upcoming.
    shows(run(app, "resume"), "No saved journeys coming up.");
    assertFalse(app.get().isFinishing());
    // Back on the home screen closes the app rather than navigating.
    assertTrue(run(app, "back").isFinishing());
  }

  private static MainActivity run(ActivityController<MainActivity> app, String steps)
      throws Exception {
    // Step text cannot contain ";" since it splits the steps. Start.step settles the background
    // work after each one, so results are on screen before the next step.
    for (String step : steps.split(";")) Start.step(app, step);
    return app.get();
  }

  private static void shows(MainActivity a, String... parts) {
    String screen = Start.screen(a);
    int at = 0;
    for (String part : parts) {
      // Each search starts where the previous match ended, so order is enforced, and one part may
      // span several lines.
      int i = screen.indexOf(part, at);
      assertTrue("\"" + part + "\" missing or out of order in:\n" + screen, i >= 0);
      at = i + part.length();
    }
  }

  private static void hides(MainActivity a, String... parts) {
    String screen = Start.screen(a);
    // This is a plain substring test over the whole screen, so a hidden word must not appear
    // inside any other line either.
    for (String part : parts)
      assertFalse("\"" + part + "\" shown in:\n" + screen, screen.contains(part));
  }

  private static SharedPreferences prefs() {
    // Mode 0 is MODE_PRIVATE. The file name must match the one the app writes, since tests read
    // the token and stations from it.
    return RuntimeEnvironment.getApplication().getSharedPreferences("caldarel", 0);
  }

  private static void saveStations(String stations) {
    // Commit writes before returning, so the next launch already sees these stations.
    prefs().edit().putString("stations", stations).commit();
  }

  private static void clockAt(int hour, int minute, int second) {
    // Today's London date at the given time, frozen. Only the stubs read this clock, not the app.
    RailApi.clock = Clock.fixed(LocalDate.now(LONDON).atTime(hour, minute, second)
        .atZone(LONDON).toInstant(), LONDON);
  }
}
