/*
 * Robolectric tests for the module-driven sources reached from SearchActivity.
 * ModuleScreens.tapRow taps a source's row, and start builds the next screen from the Intent that
 * screen started, checking its class first. The tests cover a list's second page, the parser
 * version check through the static ModuleOpener.PARSER_VERSION, a host that does not answer, the
 * Lua source's result dialog and toasts, and ContentPlayerActivity running a {PARAM_JS_CODE}
 * script that a details screen passed to it.
 */
package m20.bgm.downloader.searchlist.module_scriptor;

import static m20.bgm.downloader.searchlist.module_scriptor.ModuleScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import m20.bgm.downloader.AppHost;
import m20.bgm.downloader.BrowserActivity;
import m20.bgm.downloader.R;
import m20.bgm.downloader.SearchActivity;
import m20.bgm.downloader.searchlist.QimiqimiDetailsActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ContentPlayerActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.SearchResultShowerActivity;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The module sources' branches: pages, incompatible module, load failure; the Lua source; the player started with a script. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ModuleBranchesTest {
  /**
   * StandIn is started and reset before each test; loadFailureShowsTheError and
   * luaSourceToastsNoMatchAndFailure then mark hosts down themselves.
   */
  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  /** "下一页" opens page 2, which holds the rest and ends the list. */
  @Test public void nextPageIsTheLast() {
    // The gimyjumi row starts SearchResultShowerActivity with page 1 of the search.
    SearchResultShowerActivity first = start(SearchResultShowerActivity.class, AppHost.nextStarted(tapRow("search_gimyjumi", "之")));
    assertTrue(AppHost.waitFor(() -> AppHost.text(first).contains("下一页"), 20000));
    withText(first.getWindow().getDecorView(), "下一页").performClick();
    SearchResultShowerActivity second = start(SearchResultShowerActivity.class, AppHost.nextStarted(first));
    assertTrue(AppHost.text(second), AppHost.waitFor(() -> AppHost.text(second).contains("已经到底啦~"), 20000));
    // The second page arrives through the int extra page, set to 2.
    assertEquals(2, second.getIntent().getIntExtra("page", 0));
    // Page 2 holds only 风之街 and shows no further "下一页".
    assertTrue(AppHost.text(second).contains("风之街") && !AppHost.text(second).contains("星之旅人") && !AppHost.text(second).contains("下一页"));
  }

  /** A module whose manifest needs a newer parser than this one only toasts. */
  @Test public void incompatibleModuleToasts() {
    // PARSER_VERSION is static and shared by every test; with 0 the cokemv manifest asks for a
    // newer parser, and the finally block puts back 1 so later tests still open modules.
    ModuleOpener.PARSER_VERSION = 0;
    try {
      SearchActivity search = tapRow("search_cokemv", "之");
      assertEquals("模块打开失败：当前模块不兼容此解析器，请将本软件更新到最新版本后重试。", ShadowToast.getTextOfLatestToast());
      // No screen is started; only the toast is shown.
      assertNull(AppHost.nextStarted(search));
    } finally {
      ModuleOpener.PARSER_VERSION = 1;
    }
  }

  /** The site does not answer: the request's error in place of the list. */
  @Test public void loadFailureShowsTheError() {
    // The host is marked down before the row is tapped, so the list's first load fails.
    StandIn.down("www.qimiqimi.net");
    SearchResultShowerActivity list = start(SearchResultShowerActivity.class, AppHost.nextStarted(tapRow("search_qimiqimi", "之")));
    assertTrue(AppHost.text(list), AppHost.waitFor(() -> AppHost.text(list).contains("加载失败："), 20000));
  }

  /** 番剧屋 (Lua): the matches in a list; one opens in the in-app browser, whose episode links lead to the play page. */
  @Test public void luaSourceListsAndOpens() {
    SearchActivity search = tapRow("search_animebox", "之");
    // The matches come up in a dialog titled "番剧屋：之", whose items are the three titles in page
    // order.
    assertTrue(AppHost.waitFor(() -> AppHost.text(search).contains("番剧屋：之"), 20000));
    assertTrue(AppHost.text(search), AppHost.text(search).contains("星之旅人\n海之歌\n风之街"));
    AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
    // Clicking the first item (星之旅人) starts BrowserActivity with the show's page URL.
    list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
    Intent open = AppHost.nextStarted(search);
    assertEquals("http://b.mstat.top/anime/900101.html", open.getStringExtra("url"));
    BrowserActivity browser = start(BrowserActivity.class, open);
    // Polls the page's script until all 12 episode links exist before one is clicked.
    assertTrue(jsUntil(browser, "document.querySelectorAll('.episodes a').length", "12"));
    js(browser, "document.querySelectorAll('.episodes a')[0].click()");
    // Clicking the first episode link makes the WebView load the play page for episode 1.
    assertEquals("http://b.mstat.top/play/900101-1.html", shadowOf(webView(browser.getWindow().getDecorView())).getLastLoadedUrl());
  }

  /** 番剧屋 (Lua) without matches or without an answer: a toast each. */
  @Test public void luaSourceToastsNoMatchAndFailure() {
    tapRow("search_animebox", "不存在");
    // With no match, the toast names the keyword; with the host down, it asks the user to check
    // the network.
    assertTrue(AppHost.waitFor(() -> "番剧屋：没有找到与“不存在”相关的番剧".equals(ShadowToast.getTextOfLatestToast()), 20000));
    StandIn.down("b.mstat.top");
    tapRow("search_animebox", "之");
    assertTrue(AppHost.waitFor(() -> "番剧屋加载失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()), 20000));
  }

  /** The player started with a caller's {PARAM_JS_CODE} script (a details screen of the other version) runs it on the page. */
  @Test public void playerRunsTheCallersScript() {
    Intent intent = new Intent().putExtra("url", "http://www.qimiqimi.net/index.php/vod/detail/id/900101.html").putExtra("name", "星之旅人")
        .putExtra("image", "https://lain.bgm.tv/pic/cover/c/900101.jpg").putExtra("introduce", "全12话");
    // The details screen is built straight from the extras a list would pass: url, name, image and
    // introduce.
    QimiqimiDetailsActivity details = Robolectric.buildActivity(QimiqimiDetailsActivity.class, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), QimiqimiDetailsActivity.class)).setup().get();
    ViewGroup frame = details.findViewById(R.id.details_playlist_frame);
    assertTrue(AppHost.waitFor(() -> withText(frame, "第1话 启程") != null, 20000));
    withText(frame, "第1话 启程").performClick();
    Intent play = AppHost.nextStarted(details);
    // The play Intent carries the script in module_type, after the {PARAM_JS_CODE} prefix.
    assertTrue(play.getStringExtra("module_type").startsWith("{PARAM_JS_CODE}"));
    ContentPlayerActivity player = start(ContentPlayerActivity.class, play);
    // The script moves the page to qimiqimi's player with the video URL as its url parameter.
    assertTrue(loads(player, "http://www.qimiqimi.net/qimiqimidz/index.php?url=https://video.example/hoshi-no-tabibito/01.mp4"));
    // The copy item keeps being tapped until the clipboard holds the episode's video link.
    assertTrue(copiesVideo(player, R.id.content_player_dump_video_copy, "https://video.example/hoshi-no-tabibito/01.mp4"));
  }
}
