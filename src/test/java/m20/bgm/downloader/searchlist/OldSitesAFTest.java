package m20.bgm.downloader.searchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import m20.bgm.downloader.AppHost;
import m20.bgm.downloader.BrowserActivity;
import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ContentPlayerActivity;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The other version's site screens, part 1: each list → details → player, then the branches each list and details screen handles. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OldSitesAFTest {
  static final String SYNOPSIS = "少女驾驶旧货船在星间送信。", VIDEO = "https://video.example/hoshi-no-tabibito/01.mp4";

  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  @Test public void ageFans() {
    AgeFansActivity list = start(AgeFansActivity.class, "keyword", "之", "page", "1");
    // Page 1 of 2 for this keyword holds the first two titles; the third title belongs to page 2,
    // which lastPage() checks.
    String t = shows(list, "页数：1 / 2 页");
    assertTrue(t, t.contains("星之旅人\n原版名称：Hoshi no Tabibito\n地区：日本") && t.contains("海之歌") && !t.contains("风之街"));
    nextPage(list, AgeFansActivity.class);
    row(list).performClick();
    AgeFansDetailsActivity details = next(list, AgeFansDetailsActivity.class);
    t = shows(details, "第12话 终章");
    assertTrue(t, t.contains(SYNOPSIS) && t.contains("线路1") && !t.contains("线路2"));
    button(details, "第1话 启程").performClick();
    Intent play = AppHost.nextStarted(details);
    assertEquals(ContentPlayerActivity.class.getName(), play.getComponent().getClassName());
    // Here the episode intent carries play_url and module_name for the shared player instead of a
    // url for a site player, and player() is handed that play_url.
    assertEquals("https://www.agemys.net/play/900101?playid=1_1", play.getStringExtra("play_url"));
    assertEquals("agefans", play.getStringExtra("module_name"));
    player(AgeFansViewActivity.class, play.getStringExtra("play_url"), true);
  }

  @Test public void ageFansBranches() {
    shows(start(AgeFansActivity.class, "keyword", "不存在", "page", "1"), "没有找到相关结果");
    lastPage(start(AgeFansActivity.class, "keyword", "之", "page", "2"));
    // broken makes a host answer with an error, which some details screens below report as HTTP
    // 503, while down makes it unreachable. In both cases the screen must show its load-failure
    // text.
    StandIn.broken("www.agemys.net");
    shows(start(AgeFansActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    shows(start(AgeFansDetailsActivity.class, "url", "https://www.agemys.net/detail/900101", "image", "https://www.agemys.net/pic/900101.jpg"), "加载失败：");
    StandIn.down("www.agemys.net");
    shows(start(AgeFansActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    shows(start(AgeFansDetailsActivity.class, "url", "https://www.agemys.net/detail/900101", "image", "https://www.agemys.net/pic/900101.jpg"), "加载失败：");
  }

  @Test public void buding520() {
    // This list is not paged, so only keyword is passed, and all three titles show at once.
    Buding520Activity list = start(Buding520Activity.class, "keyword", "之");
    String t = shows(list, "风之街");
    assertTrue(t, t.contains("星之旅人\n地区：日本  年代：2023\n演员/声优：Hoshi no Tabibito") && t.contains("海之歌"));
    row(list).performClick();
    Buding520DetailsActivity details = next(list, Buding520DetailsActivity.class);
    // The details URL comes from the search result, so this checks that the list built it on the
    // site's host.
    assertEquals("https://buding3.com/v/900101.html", details.getIntent().getStringExtra("url"));
    t = shows(details, "第12话 终章");
    assertTrue(t, t.contains(SYNOPSIS) && t.contains("剧集列表") && !t.contains("预告"));
    button(details, "第1话 启程").performClick();
    Intent play = AppHost.nextStarted(details);
    assertEquals(ContentPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("https://buding3.com/v/900101-1-1.html", play.getStringExtra("play_url"));
    assertEquals("buding520", play.getStringExtra("module_name"));
    player(Buding520ViewActivity.class, play.getStringExtra("play_url"), true);
  }

  @Test public void buding520Branches() {
    shows(start(Buding520Activity.class, "keyword", "不存在"), "没有找到相关条目");
    shows(start(Buding520DetailsActivity.class, "url", "https://buding3.com/v/900107.html", "image", "https://buding3.com/pic/900107.jpg"), "第2话 相遇");
    StandIn.broken("buding3.com");
    shows(start(Buding520DetailsActivity.class, "url", "https://buding3.com/v/900101.html", "image", "https://buding3.com/pic/900101.jpg"), "加载失败：");
    // Both hosts are taken down before the list's error is checked, while the details screen fails
    // with the site host alone.
    StandIn.down("search-api.example");
    StandIn.down("buding3.com");
    shows(start(Buding520Activity.class, "keyword", "之"), "加载错误：");
    shows(start(Buding520DetailsActivity.class, "url", "https://buding3.com/v/900101.html", "image", "https://buding3.com/pic/900101.jpg"), "加载失败：");
  }

  @Test public void dfys6() {
    Dfys6Activity list = start(Dfys6Activity.class, "keyword", "旅人");
    String t = shows(list, "星之旅人");
    // The narrower keyword matches only one of the titles.
    assertTrue(t, t.contains("地区：日本  年代：2023") && !t.contains("海之歌"));
    row(list).performClick();
    Dfys6DetailsActivity details = next(list, Dfys6DetailsActivity.class);
    assertEquals("http://dfys6.com/v/900101.html", details.getIntent().getStringExtra("url"));
    t = shows(details, "第12话 终章");
    assertTrue(t, t.contains(SYNOPSIS) && t.contains("剧集列表"));
    button(details, "第1话 启程").performClick();
    startedPlayer(details, Dfys6ViewActivity.class, "http://dfys6.com/v/900101-1-1.html", true);
  }

  @Test public void dfys6Branches() {
    shows(start(Dfys6Activity.class, "keyword", "不存在"), "没有找到相关条目");
    shows(start(Dfys6DetailsActivity.class, "url", "http://dfys6.com/v/900107.html", "image", "http://dfys6.com/pic/900107.jpg"), "第2话 相遇");
    StandIn.broken("dfys6.com");
    shows(start(Dfys6DetailsActivity.class, "url", "http://dfys6.com/v/900101.html", "image", "http://dfys6.com/pic/900101.jpg"), "加载失败：");
    // As with the previous site, a second host goes down along with the site before the list's
    // error is checked.
    StandIn.down("203.0.113.48");
    StandIn.down("dfys6.com");
    shows(start(Dfys6Activity.class, "keyword", "之"), "加载错误：");
    shows(start(Dfys6DetailsActivity.class, "url", "http://dfys6.com/v/900101.html", "image", "http://dfys6.com/pic/900101.jpg"), "加载失败：");
  }

  @Test public void dm233() {
    Dm233Activity list = start(Dm233Activity.class, "keyword", "之", "page", "1");
    String t = shows(list, "页数：1 / 2 页");
    assertTrue(t, t.contains("星之旅人\n更新至：第12集\n日期：2023-01-01") && t.contains("海之歌") && !t.contains("风之街"));
    nextPage(list, Dm233Activity.class);
    row(list).performClick();
    Dm233DetailsActivity details = next(list, Dm233DetailsActivity.class);
    t = shows(details, "第12话 终章");
    assertTrue(t, t.contains("星之旅人") && t.contains(SYNOPSIS) && t.contains("线路1") && t.contains("线路2"));
    button(details, "第1话 启程").performClick();
    Intent play = AppHost.nextStarted(details);
    // On this site an episode opens the in-app browser on the play page, not a site player.
    assertEquals(BrowserActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("https://www.dm233.cc/play/900101-1-1.html", play.getStringExtra("url"));
    // A long press offers a dialog whose item 0 hands the play page to another app with
    // ACTION_VIEW.
    button(details, "第1话 启程").performLongClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Intent browser = AppHost.nextStarted(details);
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse("https://www.dm233.cc/play/900101-1-1.html"), browser.getData());
  }

  @Test public void dm233Branches() {
    shows(start(Dm233Activity.class, "keyword", "不存在", "page", "1"), "没有搜索到相关条目");
    lastPage(start(Dm233Activity.class, "keyword", "之", "page", "2"));
    // A keyword with a single page of results shows the end marker right after its one title.
    assertTrue(shows(start(Dm233Activity.class, "keyword", "旅人", "page", "1"), "已经到底啦~").contains("星之旅人"));
    StandIn.broken("www.dm233.cc");
    shows(start(Dm233Activity.class, "keyword", "之", "page", "1"), "加载错误：");
    // With the host broken, this details screen shows the status code itself.
    shows(start(Dm233DetailsActivity.class, "url", "https://www.dm233.cc/a/900101.html", "image", "https://www.dm233.cc/pic/900101.jpg"), "加载失败：HTTP 503");
    StandIn.down("www.dm233.cc");
    shows(start(Dm233Activity.class, "keyword", "之", "page", "1"), "加载错误：");
    shows(start(Dm233DetailsActivity.class, "url", "https://www.dm233.cc/a/900101.html", "image", "https://www.dm233.cc/pic/900101.jpg"), "加载失败：");
  }

  @Test public void dmd55() {
    Dmd55Activity list = start(Dmd55Activity.class, "keyword", "之", "page", "1");
    String t = shows(list, "页数：1 / 2 页");
    // This list's subtitle is the synopsis, placed after a newline and one space.
    assertTrue(t, t.contains("星之旅人\n " + SYNOPSIS) && t.contains("海之歌") && !t.contains("风之街"));
    nextPage(list, Dmd55Activity.class);
    row(list).performClick();
    Dmd55DetailsActivity details = next(list, Dmd55DetailsActivity.class);
    t = shows(details, "第12话 终章");
    assertTrue(t, t.contains(SYNOPSIS) && t.contains("线路1") && t.contains("线路2"));
    button(details, "第1话 启程").performClick();
    startedPlayer(details, Dmd55ViewActivity.class, "http://www.dmd85.com/play/900101-1-1.html", true);
  }

  @Test public void dmd55Branches() {
    shows(start(Dmd55Activity.class, "keyword", "不存在", "page", "1"), "未找到相关条目");
    lastPage(start(Dmd55Activity.class, "keyword", "之", "page", "2"));
    StandIn.broken("www.dmd85.com");
    shows(start(Dmd55Activity.class, "keyword", "之", "page", "1"), "加载失败：");
    shows(start(Dmd55DetailsActivity.class, "url", "http://www.dmd85.com/view/900101.html", "image", "http://www.dmd85.com/pic/900101.jpg"), "加载失败：HTTP 503");
    StandIn.down("www.dmd85.com");
    shows(start(Dmd55Activity.class, "keyword", "之", "page", "1"), "加载失败：");
    shows(start(Dmd55DetailsActivity.class, "url", "http://www.dmd85.com/view/900101.html", "image", "http://www.dmd85.com/pic/900101.jpg"), "加载失败：");
  }

  @Test public void dmla() {
    DmlaActivity list = start(DmlaActivity.class, "keyword", "之", "page", "1");
    String t = shows(list, "页数：1 / 2 页");
    assertTrue(t, t.contains("星之旅人\n 地区：日本\n 年份：2023") && t.contains("海之歌") && !t.contains("风之街"));
    nextPage(list, DmlaActivity.class);
    row(list).performClick();
    DmlaDetailsActivity details = next(list, DmlaDetailsActivity.class);
    t = shows(details, "第12话 终章");
    assertTrue(t, t.contains(SYNOPSIS) && t.contains("线路一") && t.contains("线路二"));
    button(details, "第1话 启程").performClick();
    startedPlayer(details, DmlaViewActivity.class, "http://www.dmla.cc/play/900101-1-1.html", true);
  }

  @Test public void dmlaBranches() {
    shows(start(DmlaActivity.class, "keyword", "不存在", "page", "1"), "没有找到任何记录");
    lastPage(start(DmlaActivity.class, "keyword", "之", "page", "2"));
    // Only the down case is checked for this site.
    StandIn.down("www.dmla.cc");
    shows(start(DmlaActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    shows(start(DmlaDetailsActivity.class, "url", "http://www.dmla.cc/play/900101-1-1.html", "image", "http://www.dmla.cc/pic/900101.jpg"), "加载失败：");
  }

  @Test public void enliEnli() {
    EnliEnliActivity list = start(EnliEnliActivity.class, "keyword", "之", "page", "1");
    String t = shows(list, "页数：1 / 2 页");
    assertTrue(t, t.contains("星之旅人\n2023 / 日本\nHoshi no Tabibito") && t.contains("海之歌") && !t.contains("风之街"));
    nextPage(list, EnliEnliActivity.class);
    // This list has no details screen: a long press gives the open-elsewhere dialog, and a plain
    // click goes straight to the player for episode 1.
    row(list).performLongClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals(Uri.parse("https://enlienli.com/vodplay/900101-1-1.html"), AppHost.nextStarted(list).getData());
    row(list).performClick();
    // EnliEnliDetailsActivity acts as the player here and is started with the episode page as url.
    startedPlayer(list, EnliEnliDetailsActivity.class, "https://enlienli.com/vodplay/900101-1-1.html", true);
  }

  @Test public void enliEnliBranches() {
    shows(start(EnliEnliActivity.class, "keyword", "不存在", "page", "1"), "没有找到匹配数据");
    lastPage(start(EnliEnliActivity.class, "keyword", "之", "page", "2"));
    assertTrue(shows(start(EnliEnliActivity.class, "keyword", "旅人", "page", "1"), "已经到底啦~").contains("星之旅人"));
    StandIn.down("enlienli.com");
    shows(start(EnliEnliActivity.class, "keyword", "之", "page", "1"), "加载失败：");
  }

  /** Titles with brackets: the list drops the title from the subtitle literally (it was used as a regex). */
  @Test public void fengchedm() {
    FengchedmActivity list = start(FengchedmActivity.class, "keyword", "之", "page", "1");
    String t = shows(list, "页数：1 / 2 页");
    assertTrue(t, t.contains("星之旅人 (TV)\n 导演：未知 \n 地区：日本") && t.contains("海之歌 (TV)") && !t.contains("风之街"));
    nextPage(list, FengchedmActivity.class);
    row(list).performClick();
    FengchedmDetailsActivity details = next(list, FengchedmDetailsActivity.class);
    assertEquals("https://fengchedm.tv/detail/900101.html", details.getIntent().getStringExtra("url"));
    t = shows(details, "第12话 终章");
    assertTrue(t, t.contains(SYNOPSIS) && t.contains("线路1") && t.contains("线路2"));
    button(details, "第1话 启程").performClick();
    // With copyMenu false, only the page load is checked for this player.
    startedPlayer(details, FengchedmViewActivity.class, "https://www.fengchedm.tv/play/900101-1-1.html", false);
  }

  @Test public void fengchedmBranches() {
    shows(start(FengchedmActivity.class, "keyword", "不存在", "page", "1"), "没有找到任何记录");
    lastPage(start(FengchedmActivity.class, "keyword", "之", "page", "2"));
    StandIn.broken("fengchedm.tv");
    shows(start(FengchedmActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    shows(start(FengchedmDetailsActivity.class, "url", "https://fengchedm.tv/detail/900101.html", "image", "https://fengchedm.tv/pic/900101.jpg"), "加载失败：HTTP 503");
    StandIn.down("fengchedm.tv");
    shows(start(FengchedmActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    shows(start(FengchedmDetailsActivity.class, "url", "https://fengchedm.tv/detail/900101.html", "image", "https://fengchedm.tv/pic/900101.jpg"), "加载失败：");
  }

  /**
   * Extras are key and value pairs in order, so their count must be even, and every value is a
   * string. setup() takes the screen all the way to visible.
   */
  static <T extends Activity> T start(Class<T> type, String... extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** The screen the activity started, which must be of the given type, started with the same intent. */
  static <T extends Activity> T next(Activity from, Class<T> type) {
    Intent intent = AppHost.nextStarted(from);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /**
   * The wait's own result is ignored. The text is read again, so a timeout fails here with the
   * whole screen text as the message, and a pass returns that text for further checks.
   */
  static String shows(Activity activity, String text) {
    AppHost.waitFor(() -> AppHost.text(activity).contains(text), 20000);
    String now = AppHost.text(activity);
    assertTrue(now, now.contains(text));
    return now;
  }

  /** Page 2 of "之" holds only 风之街 and ends the list. */
  static void lastPage(Activity list) {
    String t = shows(list, "已经到底啦~");
    // The last page must offer no next-page button.
    assertTrue(t, t.contains("风之街") && !t.contains("星之旅人") && !t.contains("下一页"));
  }

  /** "下一页" starts the same screen with page 2 and closes this one. */
  static void nextPage(Activity list, Class<? extends Activity> type) {
    button(list, "下一页").performClick();
    Intent intent = AppHost.nextStarted(list);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    assertEquals("之", intent.getStringExtra("keyword"));
    assertEquals("2", intent.getStringExtra("page"));
    // The list closes itself when it moves on, so only the new page's screen stays open.
    assertTrue(list.isFinishing());
  }

  /**
   * Returns the inner widget of the first result, the view the tests click and long-press. On a
   * screen with no results, getChildAt(0) is null and this throws.
   */
  static View row(Activity list) {
    return ((ViewGroup) list.findViewById(R.id.search_result)).getChildAt(0).findViewById(R.id.common_image_title_subtitle_list_widget);
  }

  static Button button(Activity activity, String text) {
    Button b = find(activity.getWindow().getDecorView(), text);
    assertTrue(text, b != null);
    return b;
  }

  /**
   * Searches the view tree depth first for a Button whose text equals text exactly. The first
   * match in child order wins, and null means no view matched.
   */
  static Button find(View v, String text) {
    if (v instanceof Button && ((TextView) v).getText().toString().equals(text)) return (Button) v;
    // The instanceof check in the loop condition makes leaf views skip the loop.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      Button b = find(((ViewGroup) v).getChildAt(i), text);
      if (b != null) return b;
    }
    return null;
  }

  /** The screen started last is the player, with the episode page as "url". */
  static void startedPlayer(Activity from, Class<? extends Activity> type, String url, boolean copyMenu) {
    Intent intent = AppHost.nextStarted(from);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    assertEquals(url, intent.getStringExtra("url"));
    player(type, url, copyMenu);
  }

  /**
   * The player loads the episode page. Before the page has run (its menu made as the first frame makes it), the copy menu
   * asks to play first; once the page has loaded, it copies the last request, the video in the page's player frame.
   */
  static void player(Class<? extends Activity> type, String url, boolean copyMenu) {
    // The lifecycle is driven by hand and stops before visible(), so the first frame has not been
    // drawn when the menu is first tried.
    ActivityController<? extends Activity> c = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("url", url))
        .create().start().postCreate(null).resume();
    Activity player = c.get();
    WebView web = (WebView) ((LinearLayout) player.findViewById(R.id.view_agentweb)).getChildAt(0);
    // The WebView is the first child of the web container, and its shadow records the URL it was
    // last told to load.
    assertEquals(url, shadowOf(web).getLastLoadedUrl());
    // Some players have no copy menu to check, so their test ends at the page load.
    if (!copyMenu) return;
    Menu menu = ((Toolbar) player.findViewById(R.id.main_toolbar)).getMenu();
    // The toolbar menu is filled by calling onCreateOptionsMenu directly, and its item 0 is used
    // as the copy action.
    player.onCreateOptionsMenu(menu);
    menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
    // Before the page has run, copying asks the user to play the video first.
    assertEquals("请先播放视频后再试", ShadowToast.getTextOfLatestToast());
    // Making the screen visible and then idling the main looper lets the page load and its player
    // frame request the video.
    c.visible();
    shadowOf(Looper.getMainLooper()).idle();
    menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
    assertEquals("已复制视频链接到剪贴板", ShadowToast.getTextOfLatestToast());
    ClipboardManager clip = (ClipboardManager) player.getSystemService(Context.CLIPBOARD_SERVICE);
    // The clipboard now holds VIDEO, the last request the page made.
    assertEquals(VIDEO, clip.getPrimaryClip().getItemAt(0).getText().toString());
  }
}
