/*
 * The start (README): runs MainActivity in Robolectric against the stubs of stubs/, carries out
 * the steps given in -Dsteps (";" between them) and prints the screen after each one. The tests
 * drive the app through the same steps. It holds no screen, data or logic of the app.
 */
package app.caldarel.journeys.watch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.JourneysSite;
import stubs.RailApi;

@RunWith(RobolectricTestRunner.class)
public class Start {
  static {
    try {
      RailApi.start();
      JourneysSite.start();
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Test public void run() throws Exception {
    ActivityController<MainActivity> app = launch();
    System.out.println(screen(app.get()));
    for (String step : System.getProperty("steps", "").split(";")) {
      if (step.isBlank()) continue;
      System.out.println("> " + step.trim());
      step(app, step.trim());
      System.out.println(screen(app.get()));
    }
  }

  /** Builds MainActivity the way Android does, visible, and lets its first fetches land. */
  static ActivityController<MainActivity> launch() throws Exception {
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    settle(app.get());
    return app;
  }

  static void step(ActivityController<MainActivity> app, String step) throws Exception {
    MainActivity a = app.get();
    String arg = step.substring(step.indexOf(':') + 1);
    if (step.startsWith("tap:")) {
      View v = find(a, arg);
      while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
      v.performClick();
    } else if (step.startsWith("hold:")) {
      View v = find(a, arg);
      while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
      v.performLongClick();
    } else if (step.startsWith("type:")) {
      EditText edit = (EditText) shown(a).stream().filter(v -> v instanceof EditText)
          .findFirst().orElseThrow(() -> fail("No text field shows."));
      edit.setText(arg);
    } else if (step.equals("back")) {
      a.onBackPressed();
    } else if (step.equals("resume")) {
      app.pause().resume();
    } else if (step.startsWith("wait:")) {
      settle(a);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
    } else {
      throw fail("Unknown step: " + step);
    }
    settle(a);
  }

  /** Lets the app's background thread finish its work and the main thread take the results. */
  static void settle(MainActivity a) throws Exception {
    for (int i = 0; i < 4; i++) {
      io().submit(() -> {}).get(30, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The app's background thread. */
  static ExecutorService io() throws Exception {
    Field field = MainActivity.class.getDeclaredField("io");
    field.setAccessible(true);
    return (ExecutorService) field.get(null);
  }

  /** Every visible TextView's text (an empty EditText's hint) and colour, one a line. */
  static String screen(MainActivity a) {
    StringBuilder out = new StringBuilder();
    for (TextView t : shown(a)) {
      boolean hint = t instanceof EditText && t.getText().length() == 0;
      out.append(hint ? t.getHint() : t.getText()).append(String.format("  #%06X%n",
          0xFFFFFF & (hint ? t.getCurrentHintTextColor() : t.getCurrentTextColor())));
    }
    return out.toString();
  }

  private static TextView find(MainActivity a, String text) {
    return shown(a).stream().filter(t -> t.getText().toString().equals(text)).findFirst()
        .orElseThrow(() -> fail("No view shows \"" + text + "\"."));
  }

  private static AssertionError fail(String why) {
    System.out.println(why);
    return new AssertionError(why);
  }

  private static List<TextView> shown(MainActivity a) {
    List<TextView> out = new ArrayList<>();
    List<View> todo = new ArrayList<>(List.of(a.getWindow().getDecorView()));
    while (!todo.isEmpty()) {
      View v = todo.remove(0);
      if (!v.isShown()) continue;
      if (v instanceof TextView) out.add((TextView) v);
      if (v instanceof ViewGroup)
        for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--)
          todo.add(0, ((ViewGroup) v).getChildAt(i));
    }
    return out;
  }
}
