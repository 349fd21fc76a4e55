/*
 * Robolectric tests that drive each site's search list, details and player screens by building
 * every screen from the Intent the previous screen started, so the extras pass down the chain just
 * as the app hands them on. The helpers open an activity from an Intent's component, wait through
 * AppHost until given text is on screen, find a view by its exact text and click its nearest
 * clickable ancestor, and read the URL the player's WebView was last told to load. Most sites get
 * a happy-path test plus a branches test. The branches test checks the no-result text, the
 * rate-limit text once the host is added to OldSitesGZ.BUSY, and "加载失败：" once StandIn marks the
 * host down or broken. The last test covers the players: the copy menu, pages that finish early,
 * and the WebView's lifecycle.
 */
package m20.bgm.downloader.searchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import m20.bgm.downloader.AppHost;
import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ContentPlayerActivity;
import m20.bgm.downloader.searchlist.utils.ImomoeCookieStorageUtils;
import m20.bgm.downloader.settings.MainSettingsActivity;
import m20.bgm.stubs.OldSitesGZ;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The other version's site screens G..Z, started by Intent as their callers start them: list → details → player. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OldSitesGZTest {
  /**
   * The show title and introduction that the sites' pages carry for the first show; tests look for
   * them in screen text, and details() passes STAR as the name extra.
   */
  static final String STAR = "星之旅人", INTRO = "少女驾驶旧货船在星间送信。";

  /**
   * Runs before every test, so each test begins from StandIn's reset state and then marks hosts
   * busy, down or broken itself.
   */
  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  static Activity open(Intent i) throws Exception {
    // The activity class comes from the Intent's component name, so an Intent captured from a tap
    // can be replayed as is; an Intent with no component, such as an ACTION_VIEW one, fails here.
    // setup() takes the screen through create, start, resume and visible before returning it.
    return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
  }

  static Intent intent(Class<?> c, String... extras) {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
    // Extras are read as key/value pairs; for example ("keyword", "之", "page", "1") puts keyword=之
    // and page=1. An odd count runs past the array on the last key.
    for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
    return i;
  }

  static Activity open(Class<?> c, String... extras) throws Exception { return open(intent(c, extras)); }

  /** Waits until the screen shows want; returns its text. */
  static String until(Activity a, String want) {
    // Polls for up to 15000 ms; on a timeout the failure message holds the whole screen text, so
    // the test log shows what was rendered instead.
    boolean ok = AppHost.waitFor(() -> AppHost.text(a).contains(want), 15000);
    assertTrue("no \"" + want + "\" in:\n" + AppHost.text(a), ok);
    return AppHost.text(a);
  }

  static View find(View v, String text) {
    // Depth-first search in child order that matches the full text exactly, not a substring; it
    // returns the first match, or null when no view shows the text.
    if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
    // The instanceof test inside the loop condition stops plain views from being iterated as
    // groups.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View f = find(((ViewGroup) v).getChildAt(i), text);
      if (f != null) return f;
    }
    return null;
  }

  /** Taps the view showing text (or its clickable row) and returns the Intent it started. */
  static Intent tap(Activity a, String text) {
    // List rows take clicks on the row rather than on the title TextView, so the loop climbs
    // parents until it reaches a clickable view; if the text is absent, v is null and the test
    // fails on the next line.
    View v = find(a.getWindow().getDecorView(), text);
    while (!v.isClickable()) v = (View) v.getParent();
    v.performClick();
    return AppHost.nextStarted(a);
  }

  /**
   * The players put their WebView as the first child of the view_agentweb container.
   */
  static WebView web(Activity a) { return (WebView) ((ViewGroup) a.findViewById(R.id.view_agentweb)).getChildAt(0); }

  /**
   * This is the last URL handed to loadUrl as recorded by the Robolectric shadow, not a page that
   * has finished loading.
   */
  static String loaded(Activity a) { return shadowOf(web(a)).getLastLoadedUrl(); }

  /** The details screen as its list starts it (url, name, image). */
  static Activity details(Class<?> c, String url) throws Exception {
    // Gives the same three extras the list screens put on the details Intent.
    return open(c, "url", url, "name", STAR, "image", "https://lain.bgm.tv/pic/cover/l/900101.jpg");
  }

  /** Episode 3 of the details screen: the Intent its tap starts. */
  static Intent episode3(Activity details) {
    // Waiting for the last episode, "第12话", makes sure the whole playlist has rendered before
    // episode 3 is tapped.
    until(details, "第12话 终章");
    assertTrue(AppHost.text(details).contains("第1话 启程"));
    return tap(details, "第3话 雨夜");
  }

  @Test public void gimyListDetailsPlayer() throws Exception {
    Activity list = open(GimyJuMiActivity.class, "keyword", "之", "page", "1");
    // Page 1 of 2: 风之街 sits on page 2, so it must not appear yet.
    String t = until(list, "页数：1 / 2 页");
    assertTrue(t.contains(STAR + "\n地区：日本\n集数：12\n") && t.contains("海之歌") && t.contains("下一页") && !t.contains("风之街"));
    // A long press must land on the row itself, so the loop climbs from the title to the first
    // long-clickable ancestor; the press opens the show's page in a browser through ACTION_VIEW.
    View row = find(list.getWindow().getDecorView(), STAR);
    while (!row.isLongClickable()) row = (View) row.getParent();
    row.performLongClick();
    Intent browse = AppHost.nextStarted(list);
    assertEquals(Intent.ACTION_VIEW, browse.getAction());
    assertEquals("https://gimytv.tv/vod/900101.html", browse.getDataString());
    Intent d = tap(list, STAR);
    // The introduce extra carries the row's subtitle lines as they were shown in the list.
    assertEquals("地区：日本\n集数：12\n", d.getStringExtra("introduce"));
    // "下一页" starts a fresh list activity for page 2 and finishes the current one, so only one list
    // page stays on the stack.
    Activity page2 = open(tap(list, "下一页"));
    assertTrue(list.isFinishing());
    assertTrue(until(page2, "已经到底啦~").contains("风之街"));

    Activity details = open(d);
    Intent play = episode3(details);
    t = AppHost.text(details);
    assertTrue(t.contains(INTRO) && t.contains("线路一") && t.contains("地区：日本"));
    assertEquals("https://gimytv.tv/play/900101-1-3.html", play.getStringExtra("url"));
    // The player loads the play URL passed in the url extra without changing it.
    assertEquals("https://gimytv.tv/play/900101-1-3.html", loaded(open(play)));
    // Long-pressing an episode shows a "选择操作" dialog; its first item opens the play URL in a
    // browser.
    find(details.getWindow().getDecorView(), "第3话 雨夜").performLongClick();
    assertTrue(AppHost.text(details).contains("[dialog]\n选择操作"));
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    assertEquals("https://gimytv.tv/play/900101-1-3.html", AppHost.nextStarted(details).getDataString());
  }

  @Test public void gimyBranches() throws Exception {
    // "不存在" matches nothing; "旅人" matches a single show, so its only page already ends with
    // "已经到底啦~".
    until(open(GimyJuMiActivity.class, "keyword", "不存在", "page", "1"), "未查询到搜索结果");
    assertTrue(until(open(GimyJuMiActivity.class, "keyword", "旅人", "page", "1"), "已经到底啦~").contains(STAR));
    // With the host marked busy, the site's rate-limit page is shown as this message rather than
    // as a list.
    OldSitesGZ.BUSY.add("gimytv.tv");
    until(open(GimyJuMiActivity.class, "keyword", "之", "page", "1"), "搜索出现错误，可能是提交速度过快，可尝试等一会再试。");
    // Once the host is down, both the list and the details screen show the load error.
    StandIn.down("gimytv.tv");
    until(open(GimyJuMiActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    until(details(GimyJuMiDetailsActivity.class, "https://gimytv.tv/vod/900101.html"), "加载失败：");
  }

  /** dm88 answers its verification page until the check screen has stored the site's cookie. */
  @Test public void imomoeCheckListDetails() throws Exception {
    // Kept so the very same search can be replayed after the check has stored the cookie.
    Intent search = intent(ImomoeActivity.class, "keyword", "之", "page", "1");
    Activity list = open(search);
    until(list, "需要进行验证，验证成功后退出该页面重新执行搜索即可查看结果。");
    // On the verification answer, the list starts ImomoeCheckActivity by itself, and the check
    // loads the search URL it was given.
    Intent check = AppHost.nextStarted(list);
    String url = check.getStringExtra("url");
    assertEquals("http://www.dm88.me/search.asp", url.substring(0, url.indexOf('?')));
    // The keyword goes into the searchword query parameter, percent-encoded.
    assertTrue(url.contains("searchword=%D6%AE"));
    ActivityController<ImomoeCheckActivity> checking = Robolectric.buildActivity(ImomoeCheckActivity.class, check).setup();
    Activity checker = checking.get();
    assertEquals(url, loaded(checker));
    // Sets the site cookie in CookieManager, as a passed verification would.
    CookieManager.getInstance().setCookie(url, OldSitesGZ.DM88_COOKIE);
    // the session cookie lasts through the check's pages and is cleared when the check closes
    for (int page = 0; page < 2; page++) shadowOf(web(checker)).getWebViewClient().onPageFinished(web(checker), url);
    // onPageFinished copied the cookie into ImomoeCookieStorageUtils' storage, where later
    // searches read it.
    assertEquals(OldSitesGZ.DM88_COOKIE, ImomoeCookieStorageUtils.getCookieStorage(checker));
    checking.pause().stop().destroy();
    // Once the check is destroyed, CookieManager holds no cookie for the URL, so the second search
    // can rely only on the stored copy.
    assertNull(CookieManager.getInstance().getCookie(url));

    list = open(search);
    String t = until(list, "页数：1 / 2 页");
    String title = STAR + " (Hoshi no Tabibito)";
    // indexOf equals lastIndexOf only when the title appears exactly once, that is, the subtitle
    // no longer repeats it.
    assertEquals("the title is cut from the subtitle:\n" + t, t.indexOf(title), t.lastIndexOf(title));
    assertTrue(t.contains("海之歌 (Umi no Uta)") && t.contains(" 年份：2024"));
    Intent d = tap(list, title);
    // The info extra keeps the spaces and trailing newline of the page text without trimming them.
    assertEquals("  地区：日本 年份：2024 \n ", d.getStringExtra("info"));
    assertTrue(until(open(tap(list, "下一页")), "已经到底啦~").contains("风之街 (Kaze no Machi)"));

    Activity details = open(d);
    Intent play = episode3(details);
    assertTrue(AppHost.text(details).contains(INTRO + "\n") && AppHost.text(details).contains("线路一"));
    // Imomoe's details screen does not use an old-style player; it starts ContentPlayerActivity
    // with play_url, module_name and a module_type that begins with a {PARAM_JS_CODE} script.
    assertEquals(ContentPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("http://www.dm88.me/play/900101-1-3.html", play.getStringExtra("play_url"));
    assertEquals("imomoe", play.getStringExtra("module_name"));
    assertTrue(play.getStringExtra("module_type").startsWith("{PARAM_JS_CODE}setInterval("));
  }

  @Test public void imomoeBranches() throws Exception {
    // Storing the cookie first lets these searches skip the verification step tested above.
    RuntimeEnvironment.getApplication().getSharedPreferences(ImomoeCookieStorageUtils.spFileName, Context.MODE_PRIVATE).edit()
        .putString(ImomoeCookieStorageUtils.spCookieStorage, OldSitesGZ.DM88_COOKIE).commit();
    until(open(ImomoeActivity.class, "keyword", "不存在", "page", "1"), "没有找到任何记录");
    assertTrue(until(open(ImomoeActivity.class, "keyword", "旅人", "page", "1"), "已经到底啦~").contains(INTRO));
    Activity snow = open(ImomoeActivity.class, "keyword", "雪原", "page", "1");
    until(snow, "已经到底啦~");
    // 雪原's row still yields an info extra that holds the region line.
    assertTrue(tap(snow, "雪原 (Yukihara)").getStringExtra("info").contains("地区：日本"));
    OldSitesGZ.BUSY.add("www.dm88.me");
    until(open(ImomoeActivity.class, "keyword", "之", "page", "1"), "频繁操作，请等待5秒后重新进行搜素");
    StandIn.down("www.dm88.me");
    until(open(ImomoeActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    until(details(ImomoeDetailsActivity.class, "http://www.dm88.me/view/900101.html"), "加载失败：");
  }

  @Test public void mandaoListDetailsPlayer() throws Exception {
    // Mandao's list takes an extra tpage; the first page starts at "0".
    Activity list = open(MandaoTVActivity.class, "keyword", "之", "page", "1", "tpage", "0");
    String t = until(list, "页数：1 / 2 页");
    assertTrue(t.contains(STAR + "\n全12集") && t.contains("海之歌") && !t.contains("风之街"));
    Intent d = tap(list, STAR);
    Intent next = tap(list, "下一页");
    // The next-page Intent carries tpage "2" as a string.
    assertEquals("2", next.getStringExtra("tpage"));
    assertTrue(until(open(next), "已经到底啦~").contains("风之街"));

    Activity details = open(d);
    Intent play = episode3(details);
    t = AppHost.text(details);
    // The details screen adds a hint that repeated episode numbers come from different video
    // sources.
    assertTrue(t.contains("类型：TV动画 \n 地区：日本") && t.contains(INTRO) && t.contains("重复的集数分别代表不同的视频来源"));
    assertEquals("https://www.mandao.tv/play/900101-1-3.html", loaded(open(play)));
  }

  @Test public void mandaoBranches() throws Exception {
    until(open(MandaoTVActivity.class, "keyword", "不存在", "page", "1", "tpage", "0"), "没有找到搜索结果");
    // An empty keyword and a keyword holding an ASCII symbol ("!") each give their own error text
    // in place of results.
    until(open(MandaoTVActivity.class, "keyword", "", "page", "1", "tpage", "0"), "关键字错误，请换个关键词重试");
    until(open(MandaoTVActivity.class, "keyword", "星之旅人!", "page", "1", "tpage", "0"), "关键词中含有特殊字符，请避免关键词中含有英文符号。");
    assertTrue(until(open(MandaoTVActivity.class, "keyword", "旅人", "page", "1", "tpage", "0"), "已经到底啦~").contains(STAR));
    OldSitesGZ.BUSY.add("www.mandao.tv");
    until(open(MandaoTVActivity.class, "keyword", "之", "page", "1", "tpage", "0"), "搜索间隔过短，请重新提交搜索请求");
    StandIn.down("www.mandao.tv");
    until(open(MandaoTVActivity.class, "keyword", "之", "page", "1", "tpage", "0"), "加载失败：");
    Activity details = details(MandaoTVDetailsActivity.class, "https://www.mandao.tv/man/900101.html");
    until(details, "加载失败：");
    // Tapping the preview hint both toasts and opens MainSettingsActivity with highlight set to
    // the show_webpage_player switch.
    details.findViewById(R.id.preview_hint).performClick();
    assertEquals("打开“加载播放器时显示原网页”开关即可实时预览。", ShadowToast.getTextOfLatestToast());
    Intent settings = AppHost.nextStarted(details);
    assertEquals(MainSettingsActivity.class.getName(), settings.getComponent().getClassName());
    assertEquals("show_webpage_player", settings.getStringExtra("highlight"));
  }

  @Test public void qimiqimiListDetails() throws Exception {
    Activity list = open(QimiqimiActivity.class, "keyword", "之", "page", "1");
    String t = until(list, "页数：1 / 2 页");
    assertTrue(t.contains(STAR + "\n类型：TV动画\n集数：12\n") && t.contains("海之歌") && !t.contains("风之街"));
    Intent d = tap(list, STAR);
    assertTrue(until(open(tap(list, "下一页")), "已经到底啦~").contains("风之街"));
    Activity details = open(d);
    Intent play = episode3(details);
    assertTrue(AppHost.text(details).contains(INTRO) && AppHost.text(details).contains("在线播放"));
    assertEquals("http://www.qimiqimi.net/index.php/vod/play/id/900101/sid/1/nid/3.html", play.getStringExtra("play_url"));
    assertEquals("qimiqimi", play.getStringExtra("module_name"));
  }

  @Test public void qimiqimiBranches() throws Exception {
    until(open(QimiqimiActivity.class, "keyword", "不存在", "page", "1"), "没有找到匹配数据");
    assertTrue(until(open(QimiqimiActivity.class, "keyword", "旅人", "page", "1"), "已经到底啦~").contains(STAR));
    OldSitesGZ.BUSY.add("www.qimiqimi.net");
    until(open(QimiqimiActivity.class, "keyword", "之", "page", "1"), "操作过于频繁，请三秒钟后再次尝试搜索");
    StandIn.down("www.qimiqimi.net");
    until(open(QimiqimiActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    until(details(QimiqimiDetailsActivity.class, "http://www.qimiqimi.net/index.php/vod/detail/id/900101.html"), "加载失败：");
  }

  @Test public void silisiliListDetails() throws Exception {
    // Silisili's list takes no page extra; its header reads "当前第 1 页".
    Activity list = open(SilisiliActivity.class, "keyword", "之");
    String t = until(list, "当前第 1 页");
    assertTrue(t.contains(STAR + "\n日本 2024\n\n" + INTRO) && t.contains("海之歌") && !t.contains("风之街"));
    Intent d = tap(list, STAR);
    assertTrue(until(open(tap(list, "下一页")), "已经到底啦~").contains("风之街"));
    Activity details = open(d);
    Intent play = episode3(details);
    t = AppHost.text(details);
    assertTrue(t.contains("线路一") && t.contains(INTRO) && t.contains("日本 2024") && !t.contains("下载"));
    assertEquals("http://www.silisili.tv/vodplay/900101-1-3.html", play.getStringExtra("play_url"));
    assertEquals("silisili", play.getStringExtra("module_name"));
  }

  @Test public void silisiliBranches() throws Exception {
    until(open(SilisiliActivity.class, "keyword", "不存在"), "没有找到相关结果，换个关键词试试吧");
    assertTrue(until(open(SilisiliActivity.class, "keyword", "旅人"), "已经到底啦~").contains(STAR));
    OldSitesGZ.BUSY.add("www.silisili.tv");
    until(open(SilisiliActivity.class, "keyword", "之"), "搜索提交过于频繁，请三秒后再尝试提交。");
    StandIn.down("www.silisili.tv");
    // Silisili's list reports a down host as "加载错误：", while its details screen uses "加载失败：".
    until(open(SilisiliActivity.class, "keyword", "之", "page", "1"), "加载错误：");
    until(details(SilisiliDetailsActivity.class, "http://www.silisili.tv/voddetail/900101.html"), "加载失败：");
  }

  /** OCOC and Yanetflix list 8 and 16 shows a page, so the catalogue's 4 shows always fit on one page. */
  @Test public void ococListDetailsPlayer() throws Exception {
    Activity list = open(OCOCActivity.class, "keyword", "之", "page", "1");
    String t = until(list, "已经到底啦~");
    // All four shows fit on one page, so 风之街 is listed beside STAR with no next page.
    assertTrue(t.contains(STAR + "\n2024-01-01 1200 2024\n" + INTRO) && t.contains("风之街"));
    Activity details = open(tap(list, STAR));
    Intent play = episode3(details);
    t = AppHost.text(details);
    assertTrue(t.contains("2024-01-01 1200 2024\nHoshi no Tabibito") && t.contains("播放源 1") && t.contains(INTRO));
    assertEquals("https://ococ.me/index.php/vod/play/id/900101/sid/1/nid/3.html", loaded(open(play)));
  }

  @Test public void ococAndYanetflixBranches() throws Exception {
    until(open(OCOCActivity.class, "keyword", "不存在", "page", "1"), "没有找到任何记录");
    until(open(YanetflixActivity.class, "keyword", "不存在", "page", "1"), "没有找到任何记录");
    // A broken answer from the host and a host that is down both end in "加载失败：" on the list.
    StandIn.broken("ococ.me");
    until(open(OCOCActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    StandIn.down("ococ.me");
    StandIn.down("yanetflix.com");
    until(open(OCOCActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    until(open(YanetflixActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    until(details(OCOCDetailsActivity.class, "https://ococ.me/index.php/vod/detail/id/900101.html"), "加载失败：");
    until(details(YanetflixDetailsActivity.class, "https://yanetflix.com/voddetail/900101.html"), "加载失败：");
  }

  @Test public void yanetflixListDetailsPlayer() throws Exception {
    Activity list = open(YanetflixActivity.class, "keyword", "之", "page", "1");
    String t = until(list, "已经到底啦~");
    assertTrue(t.contains(STAR + "\n2024 / 日本 / 动画\nHoshi no Tabibito") && t.contains("风之街"));
    Activity details = open(tap(list, STAR));
    Intent play = episode3(details);
    assertTrue(AppHost.text(details).contains("线路一"));
    assertEquals("https://yanetflix.com/vodplay/900101-1-3.html", loaded(open(play)));
  }

  @Test public void yhdmpListDetailsPlayer() throws Exception {
    Activity list = open(YhdmpActivity.class, "keyword", "之", "page", "1");
    String t = until(list, "页数：1 / 2 页");
    assertTrue(t.contains(STAR + "\n别名：Hoshi no Tabibito\n类型：TV\n" + INTRO) && t.contains("海之歌") && !t.contains("风之街"));
    Intent d = tap(list, STAR);
    assertTrue(until(open(tap(list, "下一页")), "已经到底啦~").contains("风之街"));
    Activity details = open(d);
    Intent play = episode3(details);
    t = AppHost.text(details);
    // Only one playlist, "播放列表1", is rendered for this show.
    assertTrue(t.contains("播放列表1") && !t.contains("播放列表2") && t.contains(INTRO));
    assertEquals("https://www.yhdmp.net/vp/900101-1-3.html", loaded(open(play)));
  }

  @Test public void yhdmpBranches() throws Exception {
    until(open(YhdmpActivity.class, "keyword", "不存在", "page", "1"), "没有找到任何记录");
    assertTrue(until(open(YhdmpActivity.class, "keyword", "旅人", "page", "1"), "已经到底啦~").contains(STAR));
    // The broken host is checked on the details screen; the list is checked again after the host
    // goes down.
    StandIn.broken("www.yhdmp.net");
    until(details(YhdmpDetailsActivity.class, "https://www.yhdmp.net/showp/900101.html"), "加载失败：");
    StandIn.down("www.yhdmp.net");
    until(open(YhdmpActivity.class, "keyword", "之", "page", "1"), "加载失败：");
    until(details(YhdmpDetailsActivity.class, "https://www.yhdmp.net/showp/900101.html"), "加载失败：");
  }

  static void menu(Activity a) {
    Menu m = ((Toolbar) a.findViewById(R.id.main_toolbar)).getMenu();
    // Runs the toolbar's first item, the players' copy item, as a tap would.
    m.performIdentifierAction(m.getItem(0).getItemId(), 0);
  }

  /** Players load their url; the menu asks to play first before the page has run (menu made as the first frame makes it), then copies the last request. */
  @Test public void playersCopyTheLastRequest() throws Exception {
    // Each player is paired with the label its copy item puts on the clip.
    Object[][] players = {{GimyJuMiViewActivity.class, "gimyjumi_videourl"}, {HaliHaliViewActivity.class, "halihali_videourl"},
        {MandaoTViewActivity.class, "mandaotv_videourl"}, {QimiqimiViewActivity.class, "qimiqimi_videourl"},
        {OCOCViewActivity.class, "ococ_videourl"}, {YanetflixViewActivity.class, "yanetflix_videourl"},
        {YhdmpViewActivity.class, "gimyjumi_videourl"}, {MyselfViewActivity.class, "myself_videourl"}};
    ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    for (Object[] p : players) {
      Class<? extends Activity> type = ((Class<?>) p[0]).asSubclass(Activity.class);
      // visible() is held back, so the first copy is tried before the page has run anything.
      ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent(type, "url", "http://halihali1.com/v/900101/1-3.html"))
          .create().start().postCreate(null).resume();
      Activity a = c.get();
      assertEquals(p[0].toString(), "http://halihali1.com/v/900101/1-3.html", loaded(a));
      // Builds the options menu by hand on the toolbar's menu, as the first frame would.
      a.onCreateOptionsMenu(((Toolbar) a.findViewById(R.id.main_toolbar)).getMenu());
      menu(a);
      // No video request has been seen yet, so copying only toasts.
      assertEquals(p[0].toString(), "请先播放视频后再试", ShadowToast.getTextOfLatestToast());
      c.visible();
      WebViewClient client = shadowOf(web(a)).getWebViewClient();
      // The copy item uses the last request the WebViewClient intercepted, which this call
      // supplies.
      client.shouldInterceptRequest(web(a), AppHost.request("https://video.example/hoshi-no-tabibito/03.mp4"));
      menu(a);
      assertEquals("已复制视频链接到剪贴板", ShadowToast.getTextOfLatestToast());
      assertEquals(p[1], clip.getPrimaryClip().getDescription().getLabel());
      assertEquals("https://video.example/hoshi-no-tabibito/03.mp4", clip.getPrimaryClip().getItemAt(0).getText());
      if (a instanceof HaliHaliViewActivity) {
        // HaliHali keeps halihali1.com links in its WebView (false) and overrides any other host
        // (true).
        assertFalse(client.shouldOverrideUrlLoading(web(a), AppHost.request("http://halihali1.com/v/900101/1-4.html")));
        assertTrue(client.shouldOverrideUrlLoading(web(a), AppHost.request("https://ads.example/")));
      }
    }
    assertEquals("http://www.dm88.me/play/900101-1-3.html", loaded(open(SilisiliViewActivity.class, "url", "http://www.dm88.me/play/900101-1-3.html")));
    // Imomoe's player goes on to the page's third frame, the player page; its copy item copies that page's video
    for (int n : new int[] {2, 5}) {
      Activity imomoe = open(ImomoeViewActivity.class, "url", "http://www.dm88.me/play/900101-1-" + n + ".html");
      // From the play URL, Imomoe loads the player page: for n = 2, play/900101-1-2.html becomes
      // player/900101-2.html.
      assertEquals("http://www.dm88.me/player/900101-" + n + ".html", loaded(imomoe));
      menu(imomoe);
      // Runs the main looper's queued work, so the copy finishes before the toast and clip are
      // read.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("已复制视频链接到剪贴板", ShadowToast.getTextOfLatestToast());
      assertEquals("https://video.example/hoshi-no-tabibito/0" + n + ".mp4", clip.getPrimaryClip().getItemAt(0).getText());
    }
    // the view's first page, about:blank, may finish before the episode page: nothing is run on it
    for (Class<? extends Activity> type : List.of(ImomoeViewActivity.class, MandaoTViewActivity.class)) {
      ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent(type, "url", "http://www.dm88.me/play/900101-1-2.html")).create();
      // Only create() has run here; finishing about:blank must not evaluate any script on the
      // WebView.
      shadowOf(web(c.get())).getWebViewClient().onPageFinished(web(c.get()), "about:blank");
      assertNull(type.toString(), shadowOf(web(c.get())).getLastEvaluatedJavascript());
      // The screen still moves on through the rest of its lifecycle after the blank page.
      c.start().postCreate(null).resume().visible();
    }
    // players pause, resume and release their page with the screen
    for (Class<? extends Activity> type : List.of(HaliHaliViewActivity.class, SilisiliViewActivity.class, GimyJuMiViewActivity.class, ImomoeViewActivity.class,
        MandaoTViewActivity.class, OCOCViewActivity.class, YhdmpViewActivity.class, YinghuacdViewActivity.class)) {
      ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent(type, "url", "http://halihali1.com/v/900101/1-3.html")).setup();
      WebView w = web(c.get());
      // Each lifecycle step must be passed on to the WebView: pause, then resume, and on destroy
      // the page is released.
      c.pause();
      assertTrue(type + " pause", shadowOf(w).wasOnPauseCalled());
      c.resume();
      assertTrue(type + " resume", shadowOf(w).wasOnResumeCalled());
      c.pause().stop().destroy();
      assertTrue(type + " destroy", shadowOf(w).wasDestroyCalled());
    }
  }
}
