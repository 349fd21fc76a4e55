package m20.bgm.downloader.searchlist.module_scriptor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import m20.bgm.downloader.AppHost;
import m20.bgm.downloader.R;
import m20.bgm.downloader.SearchActivity;

import org.robolectric.Robolectric;

/** Steps the module tests share: a search row tapped as a user does, a result row, the page's script, the player's copy menu. */
final class ModuleScreens {
  /** SearchActivity with the keyword; taps the source's row twice (the first search only shows the network hint). */
  static SearchActivity tapRow(String row, String keyword) {
    SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("keyword", keyword)).setup().get();
    View v = search.findViewById(search.getResources().getIdentifier(row, "id", search.getPackageName()));
    v.performClick();
    v.performClick();
    return search;
  }

  static <T extends Activity> T start(Class<T> type, Intent intent) {
    assertNotNull("no screen started", intent);
    assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Taps the result row whose title is the given text. */
  static void tapResult(Activity list, String title) {
    ViewGroup rows = list.findViewById(R.id.search_result);
    for (int i = 0; i < rows.getChildCount(); i++) {
      View row = rows.getChildAt(i).findViewById(R.id.common_image_title_subtitle_list_widget);
      if (row != null && AppHost.text(list).contains(title) && title.equals(((android.widget.TextView) row.findViewById(R.id.common_itst_list_title)).getText().toString())) {
        row.performClick();
        return;
      }
    }
    throw new AssertionError("no result " + title + " in\n" + AppHost.text(list));
  }

  static WebView webView(View v) {
    if (v instanceof WebView) return (WebView) v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { WebView w = webView(((ViewGroup) v).getChildAt(i)); if (w != null) return w; }
    return null;
  }

  /** Runs a script on the screen's page and returns evaluateJavascript's JSON value. */
  static String js(Activity a, String script) {
    String[] value = {null};
    webView(a.getWindow().getDecorView()).evaluateJavascript(script, v -> value[0] = v);
    AppHost.waitFor(() -> value[0] != null, 5000);
    return value[0];
  }

  /** Waits until the script's value is the expected one. */
  static boolean jsUntil(Activity a, String script, String expected) {
    return AppHost.waitFor(() -> expected.equals(js(a, script)), 15000);
  }

  /** Taps the player's copy menu until the clipboard holds the expected link (the page may still be navigating). */
  static boolean copiesVideo(Activity player, int item, String expected) {
    Toolbar toolbar = player.findViewById(R.id.main_toolbar);
    ClipboardManager cm = (ClipboardManager) player.getSystemService(Context.CLIPBOARD_SERVICE);
    return AppHost.waitFor(() -> {
      if (toolbar.getMenu().findItem(item) == null) return false;
      toolbar.getMenu().performIdentifierAction(item, 0);
      return cm.hasPrimaryClip() && expected.equals(cm.getPrimaryClip().getItemAt(0).getText().toString());
    }, 15000);
  }

  /** The first view under root showing exactly this text. */
  static View withText(View root, String text) {
    if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) return root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { View v = withText(((ViewGroup) root).getChildAt(i), text); if (v != null) return v; }
    return null;
  }

  /** Waits until the screen's WebView was last told to load the given URL (a script moved the page there). */
  static boolean loads(Activity a, String url) {
    return AppHost.waitFor(() -> url.equals(org.robolectric.Shadows.shadowOf(webView(a.getWindow().getDecorView())).getLastLoadedUrl()), 15000);
  }
}
