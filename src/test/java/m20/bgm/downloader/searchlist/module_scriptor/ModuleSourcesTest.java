package m20.bgm.downloader.searchlist.module_scriptor;

import static m20.bgm.downloader.searchlist.module_scriptor.ModuleScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import m20.bgm.downloader.AppHost;
import m20.bgm.downloader.R;
import m20.bgm.downloader.SearchActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ContentPlayerActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.DetailsBrowseActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.SearchResultShowerActivity;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.ConscryptMode;

/** Each module source from its SearchActivity row: the stand-in's matches for "之", a show's episodes, an episode's player. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ModuleSourcesTest {
  /**
   * Each run is labelled with its first column, the module name.
   */
  @Parameters(name = "{0}")
  public static List<Object[]> modules() {
    // module, row, first page "之" (paged: 2 of 3 shows and a next page; else all 3), play page of 星之旅人 episode 1, no-match text
    // (the old-version screens' pages: AGE's hit count makes pages of 24, 樱花动漫 titles carry the original name, 动漫岛 has 2 lines)
    return Arrays.asList(new Object[][] {
        {"silisili", "search_silisili", true, "http://www.silisili.tv/vodplay/900101-1-1.html", "没有找到搜索结果"},
        {"imomoe", "search_imomoe", true, "http://www.yhdm9.net/play/900101-1-1.html", "没有找到任何记录"},
        {"agefans", "search_agefans", true, "http://www.agemys.org/play/900101?playid=1_1", "没有找到相关结果"},
        {"buding520", "search_buding520", false, "http://buding3.com/v/900101-1-1.html", "没有找到相关条目"},
        {"qimiqimi", "search_qimiqimi", true, "http://www.qimiqimi.net/index.php/vod/play/id/900101/sid/1/nid/1.html", "没有找到匹配数据"},
        {"mandaotv", "search_mandaotv", true, "http://www.mandaowang.com/play/900101-1-1.html", "没有找到搜索结果"},
        {"dmd55", "search_dmd55", true, "http://www.dmd85.com/play/900101-1-1.html", "未找到相关条目"},
        {"zzzfun", "search_zzzfun", true, "http://www.zzzfun.com/play/900101-1-1.html", "未查询到搜索结果"},
        {"dfys6", "search_dfys6", false, "http://dfys6.com/v/900101-1-1.html", "没有找到相关条目"},
        {"gimytv", "search_gimyjumi", true, "http://gimys.tv/play/900101-1-1.html", "未查询到搜索结果"},
        {"ococ", "search_ococ", false, "http://ococ.me/index.php/vod/play/id/900101/sid/1/nid/1.html", "没有找到任何记录"},
        {"cokemv", "search_cokemv", true, "http://cokemv.me/play/900101-1-1.html", "未查询到搜索结果"},
        {"dmxq", "search_dmxq", true, "http://www.dmxq.cc/play/900101-1-1.html", "未查询到搜索结果"},
        {"gzb007", "search_gzb007", true, "http://www.52gu.com/play/900101-1-1.html", "未查询到搜索结果"},
        {"yinghuacd", "search_yinghuacd", true, "http://www.yinghuavideo.com/v/900101-1.html", "没有找到任何记录"}});
  }

  final String module, row, playUrl, noMatch;
  final boolean paged;

  public ModuleSourcesTest(String module, String row, boolean paged, String playUrl, String noMatch) {
    this.module = module; this.row = row; this.paged = paged; this.playUrl = playUrl; this.noMatch = noMatch;
  }

  /**
   * reset() runs after start() before every test, putting back switches such as
   * CoreSites.noticeJson that an earlier run may have changed.
   */
  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  @Test public void searchOpensDetailsAndPlayer() {
    SearchActivity search = tapRow(row, "之");
    SearchResultShowerActivity list = start(SearchResultShowerActivity.class, AppHost.nextStarted(search));
    // Waits up to 20 s for the list's end marker: 下一页 on a paged source, 已经到底啦~ on one that shows
    // all three shows at once. If it fails, the message is the screen's text.
    assertTrue(AppHost.text(list), AppHost.waitFor(() -> AppHost.text(list).contains(paged ? "下一页" : "已经到底啦~"), 20000));
    String shown = AppHost.text(list);
    assertTrue(shown, shown.contains("星之旅人") && shown.contains("海之歌"));
    // The third show, 风之街, falls on page 2, so it is missing exactly when the source pages.
    assertEquals(shown, paged, !shown.contains("风之街"));
    if (paged) assertTrue(shown, shown.contains("页数：1 / 2 页"));

    // imomoe lists the title with the original name in brackets, and its details page must show
    // that same text.
    String title = module.equals("imomoe") ? "星之旅人 (Hoshi no Tabibito)" : "星之旅人";
    tapResult(list, title);
    DetailsBrowseActivity details = start(DetailsBrowseActivity.class, AppHost.nextStarted(list));

    // 星之旅人 is built with 12 episodes, so the page is complete once 12 a.ep links exist.
    assertTrue(jsUntil(details, "document.querySelector('.episodes').querySelectorAll('a.ep').length", "12"));
    // The script result comes back as JSON, so a string keeps its surrounding quotes.
    assertEquals("\"" + title + "\"", js(details, "document.getElementById('name').innerText"));
    // Episode 1's title takes WORDS[0] from the catalogue, hence 第1话 启程.
    assertEquals("\"第1话 启程\"", js(details, "document.querySelectorAll('a.ep')[0].innerText"));
    js(details, "document.querySelectorAll('a.ep')[0].click()");

    // Clicking the first episode launches the player. Its play_url must be the source's own
    // play-page address for show 900101, episode 1.
    android.content.Intent play = AppHost.nextStarted(details);
    assertEquals(playUrl, play.getStringExtra("play_url"));
    ContentPlayerActivity player = start(ContentPlayerActivity.class, play);
    // This is the catalogue's video URL for 星之旅人 episode 1: slug hoshi-no-tabibito, with the
    // number written as 01.
    String video = "https://video.example/hoshi-no-tabibito/01.mp4";
    // qimiqimi's player opens the site's own player with the video, yinghuacd's the page in the play page's frame
    assertTrue(loads(player, module.equals("qimiqimi") ? "http://www.qimiqimi.net/qimiqimidz/index.php?url=" + video
        : module.equals("yinghuacd") ? "https://video.example/player/hoshi-no-tabibito-01.html" : video));
    assertTrue(copiesVideo(player, R.id.content_player_dump_video_copy, video));
  }

  /** A keyword the site does not know: the module's checkErrorResult text instead of a list. */
  @Test public void noMatchShowsTheSiteMessage() {
    // "不存在" matches no catalogue show, so each source answers with its own no-result page.
    SearchResultShowerActivity list = start(SearchResultShowerActivity.class, AppHost.nextStarted(tapRow(row, "不存在")));
    assertTrue(AppHost.text(list), AppHost.waitFor(() -> AppHost.text(list).contains(noMatch), 20000));
    // No result rows may be added alongside the message.
    assertEquals(0, ((android.view.ViewGroup) list.findViewById(R.id.search_result)).getChildCount());
  }
}
