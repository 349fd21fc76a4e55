/*
 * Drives one custom search source through its whole life: it is added in
 * AddCustomSearchIndexActivity, appears as a row on SearchActivity, opens in
 * CustomSearchIndexViewActivity with the stored source as the "data" extra, is edited in
 * EditCustomSearchIndexActivity and is deleted by a long press. SearchActivity stays in one
 * ActivityController for the whole test. Each return to it goes through back(), which cycles the
 * lifecycle so the list is rebuilt from what the other screens stored. Every field is read back
 * through CustomSIParser and compared whole, so a character lost or altered in storage fails the
 * test.
 */
package m20.bgm.downloader;

import static m20.bgm.downloader.SearchPageTest.history;
import static m20.bgm.downloader.SearchPageTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;


import m20.bgm.downloader.customsi.AddCustomSearchIndexActivity;
import m20.bgm.downloader.customsi.CustomSearchIndexViewActivity;
import m20.bgm.downloader.customsi.EditCustomSearchIndexActivity;
import m20.bgm.downloader.utils.CustomSIParser;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** Custom search sources: add, list on the search page, view (link, script, menu), edit, delete. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CustomSourceTest {
  // Name, link and script hold quotes, backslashes, JSON and list separators and line breaks.
  static final String NAME = "番\"源\\{,:}|;", LINK = "https://custom.example/s?a=\"1\"&b=\\,{}", SCRIPT = "var k=bgmdown_cusi_search_keyword;\n// \"}{,:|\\";
  /**
   * Values written by the edit step. Each differs from NAME, LINK and SCRIPT, so the later null
   * row for NAME shows that the edit replaced the source rather than adding a second one.
   */
  static final String NAME2 = "改名\"后\\]", LINK2 = "https://custom.example/t?x=}\"", SCRIPT2 = "go(bgmdown_cusi_search_keyword,\"\\n\")";
  /**
   * Keyword given to SearchActivity and passed on in the view intent. Its embedded quote and
   * trailing backslash are what the evaluated-script assertion checks for escaping.
   */
  static final String KW = "星之\"旅人\\";

  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  /**
   * Shared by the add and edit screens, which both use the add_customsi_* ids. The caller reads
   * the outcome afterwards, from the latest toast or from isFinishing().
   */
  static void fill(android.app.Activity a, String name, String link, String script) {
    ((EditText) a.findViewById(R.id.add_customsi_name)).setText(name);
    ((EditText) a.findViewById(R.id.add_customsi_link)).setText(link);
    ((EditText) a.findViewById(R.id.add_customsi_script)).setText(script);
    // The click comes last so the screen reads the three texts just set.
    a.findViewById(R.id.add_customsi_ok).performClick();
  }

  /** Back on the search page after another screen changed the sources: onRestart rebuilds the list. */
  static SearchActivity back(ActivityController<SearchActivity> c) {
    // This is the order Android uses when the user returns to a stopped screen. The restart step
    // is what reaches onRestart, where the list is rebuilt.
    c.pause().stop().restart().start().resume();
    // Runs work posted to the main thread during the cycle before the caller reads the rows.
    shadowOf(Looper.getMainLooper()).idle();
    return c.get();
  }

  /**
   * Idles first so work posted while the view screen was set up has run before the menu item is
   * invoked by id.
   */
  static void menu(CustomSearchIndexViewActivity v, int id) {
    shadowOf(Looper.getMainLooper()).idle();
    ((Toolbar) v.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(id, 0);
  }

  @Test public void addViewEditAndDeleteACustomSource() {
    ActivityController<SearchActivity> sc = Robolectric.buildActivity(SearchActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("keyword", KW)).setup();
    SearchActivity s = sc.get();
    // Before anything is added, the page shows the empty-list text.
    assertTrue(AppHost.text(s).contains("暂无自定义搜索源"));
    s.findViewById(R.id.add_custom_searchindex).performClick();
    Intent addIntent = AppHost.nextStarted(s);
    assertEquals(AddCustomSearchIndexActivity.class.getName(), addIntent.getComponent().getClassName());
    AddCustomSearchIndexActivity add = Robolectric.buildActivity(AddCustomSearchIndexActivity.class, addIntent).setup().get();
    // An empty name is refused with a toast. The same add screen is then reused for the valid
    // entry.
    fill(add, "", LINK, SCRIPT);
    assertEquals("搜索源名称不能为空", ShadowToast.getTextOfLatestToast());
    fill(add, NAME, LINK, SCRIPT);
    assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

    s = back(sc);
    assertFalse(AppHost.text(s).contains("暂无自定义搜索源"));
    // row() comes from SearchPageTest and finds the row by its label. Here it returns the row
    // added above.
    row(s, NAME).performClick();
    Intent viewIntent = AppHost.nextStarted(s);
    assertEquals(CustomSearchIndexViewActivity.class.getName(), viewIntent.getComponent().getClassName());
    assertEquals(KW, viewIntent.getStringExtra("keyword"));
    // The whole source travels as one string, and CustomSIParser pulls each field back out of it.
    String data = viewIntent.getStringExtra("data");
    assertEquals(NAME, CustomSIParser.getSIName(data));
    assertEquals(LINK, CustomSIParser.getSILink(data));
    assertEquals(SCRIPT, CustomSIParser.getSIScript(data));
    // Opening a source writes a history entry of the form keyword, marker, source label, marker.
    // Only a prefix is compared because a time follows the m20bdown_stime marker.
    assertTrue(history().get(0).startsWith(KW + "m20bdown_sinde自定义搜索源：" + NAME + "m20bdown_stime"));

    // The view loads the link and runs the script with the keyword as a quoted JS string.
    CustomSearchIndexViewActivity v = Robolectric.buildActivity(CustomSearchIndexViewActivity.class, viewIntent).setup().get();
    assertEquals(NAME, ((Toolbar) v.findViewById(R.id.main_toolbar)).getTitle().toString());
    // The page's WebView is the first child of the view_agentweb container.
    WebView web = (WebView) ((LinearLayout) v.findViewById(R.id.view_agentweb)).getChildAt(0);
    assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
    menu(v, R.id.run_cusi_task);
    // Worked example: bgmdown_cusi_search_keyword in SCRIPT becomes KW as a quoted JS string. The
    // quote becomes \" and the trailing backslash becomes \\, giving "星之\"旅人\\". The rest of the
    // script, including the comment line, is unchanged.
    assertEquals("var k=\"星之\\\"旅人\\\\\";\n// \"}{,:|\\", shadowOf(web).getLastEvaluatedJavascript());
    // Feeds the client a request for a video file. The run_cusi_video menu item then copies that
    // address to the clipboard.
    shadowOf(web).getWebViewClient().shouldInterceptRequest(web, AppHost.request("https://video.example/hoshi-no-tabibito/01.mp4"));
    menu(v, R.id.run_cusi_video);
    ClipboardManager cm = (ClipboardManager) v.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("https://video.example/hoshi-no-tabibito/01.mp4", cm.getPrimaryClip().getItemAt(0).getText().toString());
    menu(v, R.id.run_cusi_edit);
    Intent editIntent = AppHost.nextStarted(v);
    assertEquals(EditCustomSearchIndexActivity.class.getName(), editIntent.getComponent().getClassName());
    // The edit screen receives exactly the string the view screen got.
    assertEquals(data, editIntent.getStringExtra("data"));

    // Edit shows the stored fields whole and saves all three, the name included.
    EditCustomSearchIndexActivity edit = Robolectric.buildActivity(EditCustomSearchIndexActivity.class, editIntent).setup().get();
    assertEquals(NAME, ((EditText) edit.findViewById(R.id.add_customsi_name)).getText().toString());
    assertEquals(SCRIPT, ((EditText) edit.findViewById(R.id.add_customsi_script)).getText().toString());
    fill(edit, NAME2, LINK2, SCRIPT2);
    // A successful save closes the edit screen.
    assertTrue(edit.isFinishing());

    s = back(sc);
    // After the rename, no row carries the old name.
    assertNull(row(s, NAME));
    row(s, NAME2).performClick();
    String edited = AppHost.nextStarted(s).getStringExtra("data");
    assertEquals(NAME2, CustomSIParser.getSIName(edited));
    assertEquals(LINK2, CustomSIParser.getSILink(edited));
    assertEquals(SCRIPT2, CustomSIParser.getSIScript(edited));

    // A long press deletes the source at once.
    row(s, NAME2).performLongClick();
    assertEquals("删除自定义条目成功", ShadowToast.getTextOfLatestToast());
    // Lets the list refresh that follows the deletion run before the empty text is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(AppHost.text(sc.get()).contains("暂无自定义搜索源"));
  }
}
