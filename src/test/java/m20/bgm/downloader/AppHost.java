package m20.bgm.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test and start-command helpers: run the main looper while network answers arrive, read what a screen shows. */
public class AppHost {

  /** Idles the main looper between short waits until the condition holds or the time runs out. */
  public static boolean waitFor(BooleanSupplier done, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
      if (done.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
    }
  }

  /** Idles until the window's text has stayed the same for a while (or the time runs out). */
  public static void settle(Activity activity, long millis) {
    String[] last = {null};
    long[] since = {System.currentTimeMillis()};
    waitFor(() -> {
      String now = text(activity);
      if (!now.equals(last[0])) { last[0] = now; since[0] = System.currentTimeMillis(); }
      return System.currentTimeMillis() - since[0] > 1500;
    }, millis);
  }

  /** The text of the activity's window (views not GONE: a closed drawer's entries too), one line per view, then the latest dialog and toast. */
  public static String text(Activity activity) {
    List<String> lines = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), lines);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      lines.add("[dialog]");
      collect(dialog.getWindow().getDecorView(), lines);
    }
    String toast = ShadowToast.getTextOfLatestToast();
    if (toast != null) lines.add("[toast] " + toast);
    return String.join("\n", lines);
  }

  static void collect(View view, List<String> lines) {
    if (view.getVisibility() == View.GONE) return;
    if (view instanceof TextView) {
      CharSequence t = ((TextView) view).getText();
      if (t != null && t.length() > 0) lines.add(t.toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
    }
  }

  /** A GET request for the url, as a WebView hands it to its client's shouldInterceptRequest / shouldOverrideUrlLoading. */
  public static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** The activity that the last one started, or null. */
  public static Intent nextStarted(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }
}
