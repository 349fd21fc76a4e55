/*
 * Launches one of the app's activities inside Robolectric and reports what it shows. It runs as a
 * JUnit test so that the runner supplies the Android environment. start() reads the target and its
 * extras from the start system property, and resolve() turns a bare class name into a full one.
 * The activity is then built through its start-up lifecycle, left to settle, and its text is
 * printed. The class annotations give native graphics and a 360x640dp xhdpi screen, so the final
 * draw produces real pixels.
 */
package m20.bgm.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import m20.bgm.stubs.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): like `adb shell am start`, starts the manifest's launcher activity, or the
 * activity named in -Dstart ("SearchActivity keyword=abc"), under Robolectric with the stand-in servers up,
 * runs the main looper until the screen settles, prints its visible text and writes a PNG (-Dshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartCommand {
  @Test public void start() throws Exception {
    StandIn.start();
    Context context = RuntimeEnvironment.getApplication();
    // An unset property gives the array [""], which the next check treats as naming no activity;
    // "SearchActivity keyword=abc" gives ["SearchActivity", "keyword=abc"].
    String[] args = System.getProperty("start", "").trim().split("\\s+");
    Intent intent;
    int first = 0;
    // A first word holding '=' is an extra rather than a class, so the launcher activity is used
    // and extras are read from index 0.
    if (args[0].isEmpty() || args[0].contains("=")) {
      intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    } else {
      // A leading dot is expanded with the package name. A name with no dot at all is looked up by
      // resolve(), and any other dotted name is taken as complete.
      String name = args[0].startsWith(".") ? context.getPackageName() + args[0] : args[0];
      intent = new Intent().setClassName(context, name.contains(".") ? name : resolve(context, name));
      first = 1;
    }
    for (int i = first; i < args.length; i++) {
      if (args[i].isEmpty()) continue;
      int eq = args[i].indexOf('=');
      // Each extra splits at its first '=', so "q=a=b" gives key "q" and value "a=b"; every value
      // is put as a string.
      intent.putExtra(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    // The component's class must be an Activity, or asSubclass throws.
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    // The settle limit comes from start.millis and is 20000 when that property is unset.
    AppHost.settle(activity, Long.getLong("start.millis", 20000));
    System.out.println("=== " + type.getName() + " ===\n" + AppHost.text(activity) + "\n=== end ===");
    View v = activity.getWindow().getDecorView();
    // 720x1280 pixels is the configured 360x640dp screen at xhdpi's 2x density. Measuring and
    // laying out by hand fixes the decor view's size before it is drawn into the bitmap.
    v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 720, 1280);
    Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    String shot = System.getProperty("shot", "target/start.png");
    try (FileOutputStream o = new FileOutputStream(shot)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    System.out.println("screenshot: " + shot);
  }

  /** A short class name, looked up among the manifest's activities. */
  static String resolve(Context context, String simple) throws Exception {
    for (android.content.pm.ActivityInfo a : context.getPackageManager().getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
      // Matching on "." plus the simple name keeps SearchActivity from matching a name such as
      // XSearchActivity. If two packages hold the same simple name, the first one listed wins.
      if (a.name.endsWith("." + simple)) return a.name;
    }
    throw new IllegalArgumentException("no activity " + simple + " in the manifest");
  }
}
