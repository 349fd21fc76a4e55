/*
 * Robolectric tests for SearchActivity, HistorySearchActivity and CollectionActivity. search()
 * builds the search page with an optional keyword. row() finds the clickable row behind a visible
 * text so taps and long presses hit what a user would. history() reads the stored search entries
 * straight from the database. State shared across tests includes SearchActivity.searchlistStatus,
 * a static array that holds probe results for the whole process. The probe test therefore waits
 * for earlier probes to land and replaces the array before probing again.
 */
package m20.bgm.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import m20.bgm.downloader.activities.HistorySearchActivity;
import m20.bgm.downloader.searchlist.AcgRipActivity;
import m20.bgm.downloader.searchlist.MikanActivity;
import m20.bgm.downloader.settings.MainSettingsActivity;
import m20.bgm.downloader.utils.SearchHistoryUtils;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The search page (source rows, probes, collect), the search history screen and the collection screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SearchPageTest {
  /**
   * One keyword is used throughout, so history and collection entries can be matched against it.
   */
  static final String KW = "星之旅人";

  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  /**
   * setup() runs the lifecycle up to resume, so views can be clicked as soon as this returns.
   */
  static <T extends Activity> T start(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /**
   * A null keyword adds no "keyword" extra, which leaves the page with empty input.
   */
  static SearchActivity search(String keyword) {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
    if (keyword != null) i.putExtra("keyword", keyword);
    return start(SearchActivity.class, i);
  }

  /** The clickable row holding a TextView with exactly this text, or null. */
  static View row(Activity a, String text) {
    // Searches the visible views depth-first from the decor view. The first TextView whose whole
    // text equals the argument wins. The code then climbs parents until it reaches a clickable
    // view, so the caller gets the row and not the label.
    List<View> all = new ArrayList<>();
    collect(a.getWindow().getDecorView(), all);
    for (View v : all) {
      if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
      }
    }
    return null;
  }

  static void collect(View v, List<View> out) {
    // Views that are not VISIBLE, together with their children, are skipped, so a hidden row can
    // never be returned.
    if (v.getVisibility() != View.VISIBLE) return;
    out.add(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }

  /**
   * Returns the raw stored strings in the cursor's order. The newest entry comes first, as the
   * asserts below show.
   */
  static List<String> history() {
    List<String> out = new ArrayList<>();
    Cursor c = new SearchHistoryUtils().queryKeyword(RuntimeEnvironment.getApplication());
    while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("KEYWORD")));
    return out;
  }

  /** Every row is probed once per process: an answering host turns green, one the stand-in drops turns red. */
  @Test public void probesColourTheRowsOncePerProcess() {
    // Earlier tests of this process may have probed already: let their answers land, then start afresh.
    int[] old = SearchActivity.searchlistStatus;
    // If a previous page left the array, this waits up to 5 s until exactly two entries are still
    // 0, so that late answers do not land in the new array.
    if (old != null) AppHost.waitFor(() -> java.util.Arrays.stream(old).filter(x -> x == 0).count() == 2, 5000);
    // A new 27-entry array makes the next page probe every row again.
    SearchActivity.searchlistStatus = new int[27];
    StandIn.down("acg.rip");
    SearchActivity a = search(KW);
    TextView mikan = a.findViewById(R.id.search_mikan_text), acgrip = a.findViewById(R.id.search_acgrip_text);
    int green = a.getResources().getColor(R.color.green_A700), red = a.getResources().getColor(R.color.red_A400);
    // Mikan's host answers, so its row turns green_A700. The dropped acg.rip host turns its row
    // red_A400. Both are polled for up to 20 s.
    assertTrue(AppHost.waitFor(() -> mikan.getCurrentTextColor() == green && acgrip.getCurrentTextColor() == red, 20000));
    assertEquals(green, ((TextView) a.findViewById(R.id.search_bumimi_anime_text)).getCurrentTextColor());
    // A later page takes the stored results at once, without probing again.
    StandIn.up("acg.rip");
    SearchActivity b = search(KW);
    assertEquals(red, ((TextView) b.findViewById(R.id.search_acgrip_text)).getCurrentTextColor());
    assertEquals(green, ((TextView) b.findViewById(R.id.search_mikan_text)).getCurrentTextColor());
  }

  @Test public void emptyKeywordOnlyToasts() {
    SearchActivity a = search(null);
    // Without a keyword, a source tap only toasts. Collect starts nothing and opens no dialog, and
    // nothing reaches history or the collection.
    a.findViewById(R.id.search_mikan).performClick();
    assertEquals("您当前没有输入内容", ShadowToast.getTextOfLatestToast());
    a.findViewById(R.id.search_addcollection).performClick();
    assertNull(AppHost.nextStarted(a));
    assertNull(ShadowDialog.getLatestDialog());
    assertTrue(history().isEmpty());
    assertTrue(AppHost.text(start(CollectionActivity.class, new Intent())).contains("暂无收藏"));
  }

  /** The first tap only shows the network hint; later taps start the source and record the search. */
  @Test public void searchStartsTheSourceAndRecordsHistory() {
    SearchActivity a = search(KW);
    // The first source tap on a page shows the network hint instead of searching. The second
    // starts the source screen and records the search.
    a.findViewById(R.id.search_mikan).performClick();
    assertTrue(AppHost.text(a).contains("网络提示"));
    assertNull(AppHost.nextStarted(a));
    assertTrue(history().isEmpty());

    a.findViewById(R.id.search_mikan).performClick();
    Intent mikan = AppHost.nextStarted(a);
    assertEquals(MikanActivity.class.getName(), mikan.getComponent().getClassName());
    assertEquals(KW, mikan.getStringExtra("keyword"));
    a.findViewById(R.id.search_acgrip).performClick();
    Intent acgrip = AppHost.nextStarted(a);
    assertEquals(AcgRipActivity.class.getName(), acgrip.getComponent().getClassName());
    assertEquals(KW, acgrip.getStringExtra("keyword"));
    // The ACG.RIP screen also gets "page" = "1".
    assertEquals("1", acgrip.getStringExtra("page"));
    List<String> h = history();
    assertEquals(2, h.size());
    // The newest entry is first. Its time part must match the pattern MM月dd日 HH时mm分ss秒, two digits
    // each.
    assertTrue(h.get(0), h.get(0).matches(KW + "m20bdown_sindeACG\\.RIPm20bdown_stime\\d\\d月\\d\\d日 \\d\\d时\\d\\d分\\d\\d秒"));
    assertTrue(h.get(1).startsWith(KW + "m20bdown_sinde蜜柑计划m20bdown_stime"));
  }

  /** History rows show keyword, source and time; a tap searches again, a long press deletes, the bin clears all. */
  @Test public void historyScreenSearchesDeletesAndClears() {
    SearchActivity a = search(KW);
    // The first tap only dismisses into the hint, so two taps are needed before a search is
    // recorded.
    a.findViewById(R.id.search_mikan).performClick(); // the first-search hint
    a.findViewById(R.id.search_mikan).performClick();
    a.findViewById(R.id.search_acgrip).performClick();
    // The time is cut from the stored string after the m20bdown_stime marker, so the expected row
    // text matches to the second.
    String acgripTime = history().get(0).split("m20bdown_stime")[1];

    HistorySearchActivity h = start(HistorySearchActivity.class, new Intent());
    String text = AppHost.text(h);
    assertTrue(text, text.contains("ACG.RIP  搜索时间：" + acgripTime));
    assertTrue(text.contains("蜜柑计划  搜索时间："));
    row(h, "ACG.RIP  搜索时间：" + acgripTime).performClick();
    Intent again = AppHost.nextStarted(h);
    assertEquals(SearchActivity.class.getName(), again.getComponent().getClassName());
    assertEquals(KW, again.getStringExtra("keyword"));
    // A page started from the history intent fills the search field with that keyword.
    assertEquals(KW, ((TextView) start(SearchActivity.class, again).findViewById(R.id.search_keyword)).getText().toString());

    // A long press deletes only that entry and leaves the 蜜柑计划 one. A freshly built screen no
    // longer lists ACG.RIP.
    row(h, "ACG.RIP  搜索时间：" + acgripTime).performLongClick();
    assertEquals("删除历史记录成功", ShadowToast.getTextOfLatestToast());
    assertEquals(1, history().size());
    assertFalse(AppHost.text(start(HistorySearchActivity.class, new Intent())).contains("ACG.RIP"));

    // The bin asks for confirmation first. After the positive button, the clear is polled for up
    // to 2 s before the empty-history text is checked.
    h.findViewById(R.id.main_toolbar_delete).performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(AppHost.text(h).contains("确定要删除所有搜索历史记录吗？"));
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(AppHost.waitFor(() -> history().isEmpty(), 2000));
    assertTrue(AppHost.text(start(HistorySearchActivity.class, new Intent())).contains("暂无搜索历史"));
  }

  /** With recording off a search writes nothing and the history screen links to the settings row. */
  @Test public void historyOffRecordsNothingAndLinksToSettings() {
    // The setting is committed before the page is built, so the page reads "off" from the start.
    RuntimeEnvironment.getApplication().getSharedPreferences(MainSettingsActivity.settings_sharedPreferences, Context.MODE_PRIVATE)
        .edit().putBoolean(MainSettingsActivity.settings_search_history, false).commit();
    SearchActivity a = search(KW);
    // The first tap is the network hint, and the second starts ACG.RIP. Even so, nothing is
    // recorded.
    a.findViewById(R.id.search_acgrip).performClick();
    a.findViewById(R.id.search_acgrip).performClick();
    assertEquals(AcgRipActivity.class.getName(), AppHost.nextStarted(a).getComponent().getClassName());
    assertTrue(history().isEmpty());

    HistorySearchActivity h = start(HistorySearchActivity.class, new Intent());
    // With recording off, the history screen shows a link row. It opens the settings screen with
    // highlight "search_history", which tints that setting's row.
    row(h, "搜索历史功能已关闭，点击设置").performClick();
    Intent settings = AppHost.nextStarted(h);
    assertEquals(MainSettingsActivity.class.getName(), settings.getComponent().getClassName());
    assertEquals("search_history", settings.getStringExtra("highlight"));
  }

  /** "收藏" stores the keyword; the collection lists it, a tap searches it, a long press removes it. */
  @Test public void collectedKeywordIsListedSearchedAndRemoved() {
    // 海之歌 is collected first and the main keyword second. The list shows the newer entry first, so
    // the keyword comes before 海之歌 but not at the very start of the text.
    search("海之歌").findViewById(R.id.search_addcollection).performClick();
    SearchActivity a = search(KW);
    a.findViewById(R.id.search_addcollection).performClick();
    assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

    CollectionActivity c = start(CollectionActivity.class, new Intent());
    String text = AppHost.text(c);
    assertTrue(text, text.indexOf(KW) > 0 && text.indexOf(KW) < text.indexOf("海之歌"));
    row(c, KW).performClick();
    Intent again = AppHost.nextStarted(c);
    assertEquals(SearchActivity.class.getName(), again.getComponent().getClassName());
    assertEquals(KW, again.getStringExtra("keyword"));

    // A long press removes only the tapped keyword. A fresh collection screen still lists 海之歌.
    row(c, KW).performLongClick();
    text = AppHost.text(start(CollectionActivity.class, new Intent()));
    assertFalse(text.contains(KW));
    assertTrue(text.contains("海之歌"));
  }
}
