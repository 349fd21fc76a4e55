/*
 * Opens each built-in search screen, either from its SearchActivity row or directly by intent,
 * waits for it to load from the sites StandIn serves, and then checks the listed text. It also
 * checks what taps and long presses on rows start or copy, how "下一页" pages, and the failure texts
 * shown after StandIn.broken or StandIn.down on a host. search() and start() build the intent and
 * open() creates the activity and polls until the loading text is gone. rows() and find() walk the
 * view tree, while clip(), web(), loaded(), js() and intercept() read the clipboard and the
 * WebView shadow. Many list screens reuse the mikan_item or
 * common_image_title_subtitle_list_widget ids, so the same helpers serve them all.
 */
package m20.bgm.downloader;

import static m20.bgm.downloader.AppHost.nextStarted;
import static m20.bgm.downloader.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import m20.bgm.downloader.searchlist.AcgRipActivity;
import m20.bgm.downloader.searchlist.AcgnxActivity;
import m20.bgm.downloader.searchlist.HaliHaliViewActivity;
import m20.bgm.downloader.searchlist.MikanActivity;
import m20.bgm.downloader.searchlist.MioBTActivity;
import m20.bgm.downloader.searchlist.MyselfActivity;
import m20.bgm.downloader.searchlist.edd_anime.EddSearchActivity;
import m20.bgm.downloader.searchlist.halihali.HaliHaliActivity;
import m20.bgm.downloader.searchlist.halihali.HaliHaliDetailsActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ContentPlayerActivity;
import m20.bgm.downloader.utils.WaitingWatchUtils;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search sources SearchActivity opens itself (issue 6), started from its rows, against the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DirectSearchTest {
  /**
   * Runs before every test. Several tests call StandIn.broken or StandIn.down, which alter how
   * hosts answer.
   */
  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  /** Types the keyword into SearchActivity, taps the row (the first tap only shows the network hint) and opens what it starts. */
  static Activity search(int row, String keyword) throws Exception {
    Activity s = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("keyword", keyword)).setup().get();
    s.findViewById(row).performClick();
    s.findViewById(row).performClick();
    return open(nextStarted(s));
  }

  /**
   * extras are name/value pairs. For example, start(X, "keyword", "之", "page", "1") puts two
   * string extras; an odd count throws ArrayIndexOutOfBoundsException at extras[k + 1].
   */
  static Activity start(Class<? extends Activity> screen, String... extras) throws Exception {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
    for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
    return open(i);
  }

  /** Starts the intent's screen and runs the looper until its loading text is replaced. */
  static Activity open(Intent i) throws Exception {
    // The class is looked up from the intent's component name, so open() works for any started
    // intent naming an Activity subclass, including ones the test does not import.
    Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    // The boolean from waitFor is not checked here. A screen still loading after 20 seconds is
    // returned as it is, and the caller's text assertions then fail.
    AppHost.waitFor(() -> !text(a).contains("正在加载中..."), 20000);
    return a;
  }

  /**
   * Depth-first and pre-order, the root included, so the list keeps layout order. That is why
   * get(0) is the first listed result.
   */
  static List<View> all(View v, int id, List<View> out) {
    if (v.getId() == id) out.add(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), id, out);
    return out;
  }

  static List<View> rows(Activity a, int id) { return all(a.getWindow().getDecorView(), id, new ArrayList<>()); }

  /**
   * Returns the first TextView, in depth-first order, whose whole text equals label, or null.
   * tap() then throws NullPointerException when nothing matches.
   */
  static View find(View v, String label) {
    if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), label); if (f != null) return f; }
    return null;
  }

  static void tap(Activity a, String label) { find(a.getWindow().getDecorView(), label).performClick(); }

  /**
   * Reads item 0 of the primary clip. This throws if nothing has been copied yet, so a copy that
   * did not happen fails the test.
   */
  static String clip() {
    ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    return cm.getPrimaryClip().getItemAt(0).getText().toString();
  }

  /**
   * Assumes the screen puts its WebView as the first child of the given container.
   */
  static WebView web(Activity a, int parent) { return (WebView) ((ViewGroup) a.findViewById(parent)).getChildAt(0); }

  static String loaded(Activity a, int parent) { return shadowOf(web(a, parent)).getLastLoadedUrl(); }

  /**
   * On failure, the message names the missing part and prints the whole text.
   */
  static void assertHas(String text, String... parts) { for (String p : parts) assertTrue(p + " not in:\n" + text, text.contains(p)); }

  @Test public void mikanListsTorrentsAndOpensBangumi() throws Exception {
    // "之" matches several shows. The later check that "守林人" is absent shows that non-matching
    // entries are left out.
    Activity a = search(R.id.search_mikan, "之");
    assertHas(text(a), "星之旅人", "风之街", "[StandIn] 海之歌 - 03", "大小：350MB 发布日期：2024/01/03 10:00");
    assertTrue(!text(a).contains("守林人"));
    // the header's title and back arrow lie whole below its top padding (the status bar)
    int headerTop = a.findViewById(R.id.main_headerbar).getPaddingTop();
    // Both views must start at or below the header's top padding, so neither is drawn under the
    // status bar.
    assertTrue(a.findViewById(R.id.main_headerbar_title).getTop() >= headerTop && a.findViewById(R.id.main_toolbar_back).getTop() >= headerTop);
    assertEquals(21, rows(a, R.id.mikan_item).size());
    // On Mikan, a tap copies the torrent link and a long press opens the episode page as a view
    // intent.
    rows(a, R.id.mikan_item).get(0).performClick();
    assertEquals("https://mikanani.me/Download/900101-01.torrent", clip());
    rows(a, R.id.mikan_item).get(0).performLongClick();
    assertEquals("https://mikanani.me/Home/Episode/900101-01", nextStarted(a).getDataString());
    // The third recommend widget opens that show's details screen.
    rows(a, R.id.mikan_recommend_widget).get(2).performClick();
    Activity d = open(nextStarted(a));
    assertEquals("https://mikanani.me/Home/Bangumi/900103", loaded(d, R.id.mikan_details_agentweb));
    // every link in the page leaves the app
    WebView w = web(d, R.id.mikan_details_agentweb);
    // Returning true means the WebView does not load the link itself; it is sent out as a view
    // intent instead, checked next.
    assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://mikanani.me/Download/900103-01.torrent"));
    assertEquals("https://mikanani.me/Download/900103-01.torrent", nextStarted(d).getDataString());
  }

  @Test public void mikanNoResultAndFailure() throws Exception {
    // A keyword with no matches shows the mikan_noresult view instead of a failure.
    assertEquals(View.VISIBLE, start(MikanActivity.class, "keyword", "不存在").findViewById(R.id.mikan_noresult).getVisibility());
    StandIn.broken("mikanani.me");
    // A broken host and an unreachable one both end in the same "加载失败：" prefix.
    assertHas(text(start(MikanActivity.class, "keyword", "之")), "加载失败：");
    StandIn.down("mikanani.me");
    assertHas(text(start(MikanActivity.class, "keyword", "之")), "加载失败：");
  }

  @Test public void acgRipPagesCopiesAndOpensDetails() throws Exception {
    Activity a = search(R.id.search_acgrip, "之");
    assertHas(text(a), "[StandIn] 星之旅人 Hoshi no Tabibito [01-12]", "发布者：StandIn字幕组 发布时间：1 天前 大小：4.2 GB", "[StandIn] 海之歌 Umi no Uta [01-03]", "页数：1 / 2 页");
    rows(a, R.id.mikan_item).get(0).performClick();
    assertEquals("https://acg.rip/t/900101.torrent", clip());
    rows(a, R.id.mikan_item).get(0).performLongClick();
    Intent b = nextStarted(a);
    assertEquals("资源详情", b.getStringExtra("title"));
    assertEquals("https://acg.rip/t/900101", loaded(open(b), R.id.agentweb));
    // "下一页" finishes the current page and starts a new screen for page 2, rather than refilling
    // this one.
    tap(a, "下一页");
    assertTrue(a.isFinishing());
    Activity p2 = open(nextStarted(a));
    assertHas(text(p2), "[StandIn] 风之街 Kaze no Machi [01-06]", "已经到底啦~");
    // Page 2 holds exactly one row, the last result.
    assertEquals(1, rows(p2, R.id.mikan_item).size());
  }

  @Test public void acgRipSinglePageNoResultAndFailure() throws Exception {
    // "旅人" matches one item, so the single page already shows the end text.
    Activity one = start(AcgRipActivity.class, "keyword", "旅人", "page", "1");
    assertEquals(1, rows(one, R.id.mikan_item).size());
    assertHas(text(one), "已经到底啦~");
    assertHas(text(start(AcgRipActivity.class, "keyword", "不存在", "page", "1")), "没有找到搜索结果");
    StandIn.broken("acg.rip");
    assertHas(text(start(AcgRipActivity.class, "keyword", "之", "page", "1")), "加载失败：");
    StandIn.down("acg.rip");
    assertHas(text(start(AcgRipActivity.class, "keyword", "之", "page", "1")), "加载失败：");
  }

  /** MioBT and ACGNX: rows, tap opens the resource page in BrowserActivity, long-press hands it out, next page ends. */
  static void torrentPages(int row, String link) throws Exception {
    Activity a = search(row, "之");
    assertHas(text(a), "[StandIn] 星之旅人 Hoshi no Tabibito [01-12]", "类型：动画 发布者：StandIn字幕组 发布时间：2024/01/01 10:00 大小：4.2 GB", "[StandIn] 海之歌 Umi no Uta [01-03]", "页数：1 / 2 页");
    rows(a, R.id.mikan_item).get(0).performClick();
    Intent b = nextStarted(a);
    assertEquals("资源详情", b.getStringExtra("title"));
    assertEquals(link, loaded(open(b), R.id.agentweb));
    rows(a, R.id.mikan_item).get(0).performLongClick();
    assertEquals(link, nextStarted(a).getDataString());
    tap(a, "下一页");
    Activity p2 = open(nextStarted(a));
    assertHas(text(p2), "[StandIn] 风之街 Kaze no Machi [01-06]", "已经到底啦~");
  }

  /**
   * Example: "no" has 2 characters, fewer than the 3 the message asks for. "不存在" matches nothing,
   * and a down host yields "加载失败：".
   */
  static void torrentBranches(Class<? extends Activity> screen, String host) throws Exception {
    assertHas(text(start(screen, "keyword", "不存在", "page", "1")), "没有找到资源");
    assertHas(text(start(screen, "keyword", "no", "page", "1")), "搜索关键字长度不能少于 3 个字符");
    StandIn.down(host);
    assertHas(text(start(screen, "keyword", "之", "page", "1")), "加载失败：");
  }

  @Test public void mioBTPagesAndOpensResource() throws Exception { torrentPages(R.id.search_miobt, "http://miobt.com/show-900101.html"); }

  @Test public void mioBTNoResultShortKeywordAndFailure() throws Exception { torrentBranches(MioBTActivity.class, "www.miobt.com"); }

  @Test public void acgnxPagesAndOpensResource() throws Exception { torrentPages(R.id.search_acgnx, "https://share.acgnx.se/show-900101.html"); }

  @Test public void acgnxNoResultShortKeywordAndFailure() throws Exception { torrentBranches(AcgnxActivity.class, "share.acgnx.se"); }

  /**
   * A long press opens a three-item dialog. Item 0 opens the thread as a view intent, item 1 adds
   * it to the watch-later list and item 2 copies its link.
   */
  @Test public void myselfPostsPagesAndOffersActions() throws Exception {
    Activity a = search(R.id.search_myself, "之");
    assertHas(text(a), "星之旅人 Hoshi no Tabibito [12]", "12 個回復 - 1200 次查看\n少女驾驶旧货船在星间送信。", "海之歌 Umi no Uta [3]", "页数：1 / 2 页");
    rows(a, R.id.mikan_item).get(0).performClick();
    Intent b = nextStarted(a);
    assertEquals("在线观看", b.getStringExtra("title"));
    assertEquals("https://myself-bbs.com/thread-900101-1-1.html", loaded(open(b), R.id.agentweb));
    rows(a, R.id.mikan_item).get(1).performLongClick();
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
    assertEquals("https://myself-bbs.com/thread-900102-1-1.html", clip());
    rows(a, R.id.mikan_item).get(1).performLongClick();
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
    assertHas(text(a), "添加到稍后再看成功");
    // Exactly one watch-later entry exists after the add. The cursor is closed by
    // try-with-resources.
    try (Cursor c = new WaitingWatchUtils().queryKeyword(a)) { assertEquals(1, c.getCount()); }
    rows(a, R.id.mikan_item).get(1).performLongClick();
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
    assertEquals("https://myself-bbs.com/thread-900102-1-1.html", nextStarted(a).getDataString());
    tap(a, "下一页");
    Intent n = nextStarted(a);
    // The page-2 address carries the searchid from the first answer, so the regex accepts any
    // digits there.
    assertTrue(n.getStringExtra("requrl"), n.getStringExtra("requrl").matches("https://myself-bbs\\.com/search\\.php\\?mod=forum&searchid=\\d+&page=2"));
    Activity p2 = open(n);
    assertHas(text(p2), "风之街 Kaze no Machi [6]", "已经到底啦~");
  }

  @Test public void myselfRemovedNoticeAndFailure() throws Exception {
    // Page 1 is requested from this address; later pages use the searchid form checked above.
    String first = "https://myself-bbs.com/search.php?searchsubmit=yes";
    assertHas(text(start(MyselfActivity.class, "keyword", "不存在", "page", "1", "requrl", first)), "搜尋結果可能因版權因素已下架，未予顯示。");
    StandIn.broken("myself-bbs.com");
    assertHas(text(start(MyselfActivity.class, "keyword", "之", "page", "1", "requrl", first)), "加载失败：");
    StandIn.down("myself-bbs.com");
    assertHas(text(start(MyselfActivity.class, "keyword", "之", "page", "1", "requrl", first)), "加载失败：");
  }

  @Test public void haliHaliListsShowsDetailsAndEpisodes() throws Exception {
    Activity a = search(R.id.search_halihali, "之");
    assertHas(text(a), "星之旅人", "海之歌", "风之街", "地区：日本  年代：2024\n演员/声优：StandIn 声优 1");
    rows(a, R.id.common_image_title_subtitle_list_widget).get(0).performClick();
    Intent i = nextStarted(a);
    // The list row passes the details page and cover image addresses to the details screen as
    // extras.
    assertEquals("http://halihali1.com/v/900101.html", i.getStringExtra("url"));
    assertEquals("https://lain.bgm.tv/pic/cover/m/900101.jpg", i.getStringExtra("image"));
    Activity d = open(i);
    // These screens use a RelativeLayout as main_toolbar, unlike the searchlist classes in the
    // next test.
    assertTrue(a.findViewById(R.id.main_toolbar) instanceof RelativeLayout && d.findViewById(R.id.main_toolbar) instanceof RelativeLayout);
    assertHas(text(d), "星之旅人", "少女驾驶旧货船在星间送信。", "剧集列表", "第1话 启程", "第12话 终章");
    tap(d, "第2话 相遇");
    Intent b = nextStarted(d);
    assertEquals("在线观看", b.getStringExtra("title"));
    assertEquals("http://halihali1.com/v/900101-2.html", loaded(open(b), R.id.agentweb));
  }

  /** The other version's HaliHali screens take the androidx Toolbar from AppTheme.OldToolbar: list → details → player, whose menu copies the video link. */
  @Test public void oldHaliHaliListDetailsAndPlayer() throws Exception {
    // Named in full to pick the searchlist class, not the imported searchlist.halihali one of the
    // same simple name.
    Activity a = start(m20.bgm.downloader.searchlist.HaliHaliActivity.class, "keyword", "之");
    assertHas(text(a), "哈哩哈哩", "星之旅人", "风之街", "地区：日本  年代：2024\n演员/声优：StandIn 声优 1");
    rows(a, R.id.common_image_title_subtitle_list_widget).get(0).performClick();
    Activity d = open(nextStarted(a));
    assertTrue(a.findViewById(R.id.main_toolbar) instanceof Toolbar && d.findViewById(R.id.main_toolbar) instanceof Toolbar);
    assertHas(text(d), "星之旅人", "地区：日本  年代：2024", "少女驾驶旧货船在星间送信。", "剧集列表", "第1话 启程", "第12话 终章");
    tap(d, "第2话 相遇");
    Intent v = nextStarted(d);
    assertEquals(HaliHaliViewActivity.class.getName(), v.getComponent().getClassName());
    Activity p = open(v);
    assertEquals("http://halihali1.com/v/900101-2.html", loaded(p, R.id.view_agentweb));
    Toolbar bar = p.findViewById(R.id.main_toolbar);
    // Waits up to 10 seconds for the copy item to be added to the menu and for the WebView to be
    // shown, before invoking the item.
    assertTrue(AppHost.waitFor(() -> bar.getMenu().findItem(R.id.halihali_dump_video_copy) != null && p.findViewById(R.id.view_agentweb).isShown(), 10000));
    bar.getMenu().performIdentifierAction(R.id.halihali_dump_video_copy, 0);
    assertEquals("https://video.example/hoshi-no-tabibito/02.mp4", clip());
  }

  @Test public void haliHaliNoResultAndFailures() throws Exception {
    // snow and details are name/value pairs for start(). The fully qualified class is the
    // searchlist one and the imported one is from searchlist.halihali.
    assertHas(text(start(HaliHaliActivity.class, "keyword", "不存在")), "没有找到相关条目");
    // both versions' details: a show with one play source (no stab12 block) still lists its episodes; then an error page
    String[] snow = {"url", "http://halihali1.com/v/900107.html", "name", "雪原", "image", "https://lain.bgm.tv/pic/cover/m/900107.jpg", "info", "地区：日本"};
    String[] details = {"url", "http://halihali1.com/v/900101.html", "name", "星之旅人", "image", "https://lain.bgm.tv/pic/cover/m/900101.jpg", "info", "地区：日本"};
    assertHas(text(start(m20.bgm.downloader.searchlist.HaliHaliDetailsActivity.class, snow)), "剧集列表", "第1话 启程", "第2话 相遇");
    assertHas(text(start(HaliHaliDetailsActivity.class, snow)), "剧集列表", "第1话 启程", "第2话 相遇");
    StandIn.broken("halihali1.com");
    assertHas(text(start(m20.bgm.downloader.searchlist.HaliHaliDetailsActivity.class, snow)), "加载失败：");
    assertHas(text(start(HaliHaliDetailsActivity.class, details)), "加载失败：");
    StandIn.down("halihali1.com");
    assertHas(text(start(HaliHaliDetailsActivity.class, details)), "加载失败：");
    // With this address down, the list screen reports the different prefix "加载错误：".
    StandIn.down("203.0.113.1");
    assertHas(text(start(HaliHaliActivity.class, "keyword", "之")), "加载错误：");
  }

  @Test public void eddPagesAndOpensDetailsBrowse() throws Exception {
    Activity a = search(R.id.search_edd_anime, "之");
    assertHas(text(a), "星之旅人", "状态： 全12集\n类型：TV 原创 \n详细介绍：少女驾驶旧货船在星间送信。", "海之歌", "页数：1 / 2 页");
    rows(a, R.id.common_image_title_subtitle_list_widget).get(0).performClick();
    Intent d = nextStarted(a);
    // The class is compared by name string because it is not imported.
    assertEquals("m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.DetailsBrowseActivity", d.getComponent().getClassName());
    // All six extras are compared in one assertion. Map.of throws NullPointerException on a null
    // value, so a missing extra also fails the test.
    assertEquals(Map.of("info_link", "http://edddh3.com/detail/900101.html", "item_name", "星之旅人", "item_image", "https://lain.bgm.tv/pic/cover/l/900101.jpg",
        "path", "eddanime", "domain", "edddh3.com", "protocol", "http"), Map.of("info_link", d.getStringExtra("info_link"), "item_name", d.getStringExtra("item_name"),
        "item_image", d.getStringExtra("item_image"), "path", d.getStringExtra("path"), "domain", d.getStringExtra("domain"), "protocol", d.getStringExtra("protocol")));
    // The introduction is sent as a CharSequence extra, so it is read with getCharSequenceExtra.
    assertTrue(d.getCharSequenceExtra("item_introduce").toString().startsWith("状态： 全12集\n类型：TV 原创"));
    tap(a, "下一页");
    Intent n = nextStarted(a);
    // The page number is an int extra, 2 for the next page; 0 is returned when it is missing.
    assertEquals(2, n.getIntExtra("page", 0));
    Activity p2 = open(n);
    assertHas(text(p2), "风之街", "已经到底啦~");
  }

  /**
   * The one-element array lets the callback hand back its result. evaluateJavascript returns a
   * JSON-encoded value, and null is returned if no answer comes within 5 seconds.
   */
  static String js(WebView w, String script) {
    String[] v = {null};
    w.evaluateJavascript(script, r -> v[0] = r);
    AppHost.waitFor(() -> v[0] != null, 5000);
    return v[0];
  }

  /** EDD details show in the eddanime module page (intro, the line with episodes); an episode plays its video in ContentPlayerActivity. */
  @Test public void eddDetailsShowEpisodesAndPlay() throws Exception {
    Activity a = search(R.id.search_edd_anime, "旅人");
    rows(a, R.id.common_image_title_subtitle_list_widget).get(0).performClick();
    Activity d = open(nextStarted(a));
    WebView w = web(d, R.id.agentweb);
    // Polls until the page has built all 12 episode links, which happens after the page first
    // loads.
    assertTrue(AppHost.waitFor(() -> "12".equals(js(w, "document.querySelectorAll('a.ep').length")), 15000));
    // The outer quotes are there because the result comes back as a JSON string.
    assertEquals("\"星之旅人|少女驾驶旧货船在星间送信。|线路一|第1话 启程\"", js(w, "[document.getElementById('name').innerText, document.getElementById('intro').innerText, "
        + "document.querySelectorAll('h3').map(function(h) { return h.innerText; }).join(), document.querySelector('a.ep').innerText].join('|')"));
    // Clicking the first episode link makes the page start ContentPlayerActivity, read next as an
    // intent.
    js(w, "document.querySelectorAll('a.ep')[0].click()");
    Intent play = nextStarted(d);
    assertEquals(ContentPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("http://edddh3.com/play/900101-1-1.html", play.getStringExtra("play_url"));
    assertEquals("eddanime", play.getStringExtra("path"));
    Activity p = open(play);
    // The player ends up loading the video file address itself.
    assertTrue(AppHost.waitFor(() -> "https://video.example/hoshi-no-tabibito/01.mp4".equals(loaded(p, R.id.view_agentweb)), 15000));
  }

  @Test public void eddNoResultAndFailure() throws Exception {
    assertHas(text(start(EddSearchActivity.class, "keyword", "不存在")), "没有找到匹配的搜索结果");
    StandIn.broken("edddh3.com");
    assertHas(text(start(EddSearchActivity.class, "keyword", "之")), "加载失败：");
    StandIn.down("edddh3.com");
    assertHas(text(start(EddSearchActivity.class, "keyword", "之")), "加载失败：");
  }

  /** What the page's WebViewClient answers the WebView for url, read to the end. */
  static String intercept(WebView w, String url) throws Exception {
    WebResourceResponse r = shadowOf(w).getWebViewClient().shouldInterceptRequest(w, AppHost.request(url));
    return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test public void bumimi3LoadsSearchAndRestylesPages() throws Exception {
    Activity a = search(R.id.search_bumimi_anime, "之");
    assertHas(text(a), "布米米影视");
    assertEquals("http://m.bumimi3.com/search/%E4%B9%8B", loaded(a, R.id.agentweb));
    WebView w = web(a, R.id.agentweb);
    // The client returns the search page with the site's results plus an appended style block, so
    // both the content and the injected CSS are checked.
    assertHas(intercept(w, "http://m.bumimi3.com/search/%E4%B9%8B"), "星之旅人", "风之街", "/acg/900101/", "li img { border-radius: 5px; }</style>");
    assertHas(intercept(w, "http://m.bumimi3.com/acg/900101/"), "第12话 终章", "http://100fyy.online/mov/900101/1.html", "icon-fanhui pull-left')[0].style.display = 'none';</script>");
    assertHas(intercept(w, "http://100fyy.online/mov/900101/1.html"), "https://video.example/hoshi-no-tabibito/01.mp4", "'taba-down mb clearfix')[1].style.display = 'none';</script>");
    // The client answers this script path with an empty body.
    assertEquals("", intercept(w, "http://m.bumimi3.com/js/huimi-p88-ms.js"));
    StandIn.down("m.bumimi3.com");
    // With the host down, the client still answers, with an error page built around the failure
    // text.
    assertHas(intercept(w, "http://m.bumimi3.com/search/%E4%B9%8B"), "加载失败啦：", "，请检查网络连接。");
    // the connection drops in the middle of the page: a proxy that sends part of the promised body, then closes
    try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        try (Socket c = cut.accept()) {
          c.getInputStream().read(new byte[4096]);
          c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9999\r\n\r\n<html><body>搜索".getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) { }
      }).start();
      // Points the http.proxyPort system property at the cutting socket. StandIn.start is called
      // again in the finally block after this property has been changed.
      System.setProperty("http.proxyPort", "" + cut.getLocalPort());
      // Runs on another thread with a 10-second limit, so a read that hangs fails with a
      // TimeoutException instead of blocking the test.
      assertHas(CompletableFuture.supplyAsync(() -> { try { return intercept(w, "http://m.bumimi3.com/search/%E4%B9%8B"); } catch (Exception e) { throw new RuntimeException(e); } })
          .get(10, TimeUnit.SECONDS), "加载失败啦：");
    } finally { StandIn.start(); }
  }

  @Test public void acFunOpensSearchInBrowser() throws Exception {
    Activity a = search(R.id.search_acfun, "之");
    assertHas(text(a), "AcFun");
    // The keyword is percent-encoded as UTF-8: "之" is the three bytes E4 B9 8B, which gives
    // %E4%B9%8B.
    assertEquals("https://www.acfun.cn/search?type=bgm&keyword=%E4%B9%8B", loaded(a, R.id.agentweb));
  }
}
