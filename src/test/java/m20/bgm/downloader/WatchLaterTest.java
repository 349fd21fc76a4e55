/*
 * Checks the watch-later list end to end. Entries are stored through WaitingWatchUtils, either
 * from a details screen's episode dialog or directly by add(), and LaterSeeActivity reads them
 * back as rows. A click on a row starts the screen its source label maps to, a long press deletes
 * the row, and a button toggles the add guide. The last test covers a video page that records the
 * media requests its WebView makes and hands them to a tracker list. Each test begins by starting
 * and resetting StandIn, whose hosts can be taken down and brought up again.
 */
package m20.bgm.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;


import m20.bgm.downloader.activities.LaterSeeActivity;
import m20.bgm.downloader.searchlist.SilisiliDetailsActivity;
import m20.bgm.downloader.searchlist.YinghuacdViewActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ContentPlayerActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ResourceTrackerActivity;
import m20.bgm.downloader.utils.WaitingWatchUtils;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * With Conscrypt switched off, Robolectric uses the JVM's own security provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WatchLaterTest {
  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  /**
   * Each stored entry takes two children of this container, so in dispatchBranchesAndGuide entry k
   * sits at child 2k, newest first.
   */
  static ViewGroup rows(Activity a) { return a.findViewById(R.id.waiting_watch_list_container); }

  /** Adds an entry as a details screen would: its caller (SilisiliActivity) passes name, image, info, url, introduce. */
  static void add(String si, String name, String link) {
    // A bare activity that has not been set up is enough here, since it only serves as the Context
    // for the storage calls.
    Activity any = Robolectric.buildActivity(Activity.class).get();
    WaitingWatchUtils w = new WaitingWatchUtils();
    w.insertKeyword(w.createWWCFormat(Math.random(), si, name, link), any);
  }

  /** An episode added from a details screen shows in the list, opens its player and is deleted by a long press. */
  @Test public void addFromDetailsOpenAndDelete() {
    Intent details = new Intent().putExtra("name", "星之旅人").putExtra("image", "https://lain.bgm.tv/pic/cover/l/900101.jpg")
        .putExtra("info", "日本 2024").putExtra("url", "http://www.silisili.tv/voddetail/900101.html").putExtra("introduce", "少女驾驶旧货船在星间送信。");
    Activity d = Robolectric.buildActivity(SilisiliDetailsActivity.class, details).setup().get();
    LinearLayout info = d.findViewById(R.id.details_bgminfo_frame);
    ViewGroup lines = d.findViewById(R.id.details_playlist_frame);
    // The playlist frame is ready once it has two children, and the info frame's background turns
    // into a bitmap once the cover has loaded.
    assertTrue(AppHost.waitFor(() -> lines.getChildCount() == 2 && info.getBackground() instanceof BitmapDrawable, 10000));
    ViewGroup buttons = (ViewGroup) lines.getChildAt(1);
    assertEquals(12, buttons.getChildCount());
    // A long press on the first episode button opens a dialog whose item 1 adds that episode to
    // the list.
    buttons.getChildAt(0).performLongClick();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    shadowOf(dialog).clickOnItem(1);
    assertEquals("添加到稍后再看成功", ShadowToast.getTextOfLatestToast());

    ActivityController<LaterSeeActivity> c = Robolectric.buildActivity(LaterSeeActivity.class, new Intent()).setup();
    String text = AppHost.text(c.get());
    // A row shows the show name joined with the episode button's text, followed by the source
    // label on the next line.
    assertTrue(text, text.contains("星之旅人 第1话 启程\n嘶哩嘶哩"));
    assertFalse(text.contains("稍后再看列表为空"));
    rows(c.get()).getChildAt(0).performClick();
    Intent play = AppHost.nextStarted(c.get());
    assertEquals(ContentPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("http://www.silisili.tv/vodplay/900101-1-1.html", play.getStringExtra("play_url"));
    assertEquals("silisili", play.getStringExtra("path"));

    // A long press deletes the row at once, with no dialog to confirm, and the store is empty
    // afterwards.
    rows(c.get()).getChildAt(0).performLongClick();
    assertEquals("删除稍后再看成功", ShadowToast.getTextOfLatestToast());
    assertEquals(0, new WaitingWatchUtils().queryKeyword(c.get()).getCount());
    // A fresh screen is built to check the empty-list message, rather than re-reading the screen
    // that is still open.
    c = Robolectric.buildActivity(LaterSeeActivity.class, new Intent()).setup();
    assertTrue(AppHost.text(c.get()).contains("稍后再看列表为空"));
  }

  /** Each kind of source label: a name and link holding quotes, braces and backslashes come back whole. */
  @Test public void dispatchBranchesAndGuide() {
    // In the Java literals \\ is a single backslash, so each string carries quotes, braces and one
    // backslash.
    String odd = "他说\"好\",{\"si\":\"x\"}\\ 第1话", link = "http://www.yinghuavideo.com/v/900102-1.html?a=\"b\"&c={d}\\";
    add("Yhdmp", "旧的", "http://yhdmp.example/1");
    add("布丁520", "无处可去", "http://buding3.com/1");
    add("哈哩哈哩", "海之歌 第2话", "http://halihali1.com/play/2");
    add("樱花 CD", odd, link);
    Activity a = Robolectric.buildActivity(LaterSeeActivity.class, new Intent()).setup().get();
    // Four entries give eight children. Child 0 is the last entry added, so the odd name is read
    // from its first TextView.
    assertEquals(8, rows(a).getChildCount());
    assertEquals(odd, ((TextView) ((ViewGroup) rows(a).getChildAt(0)).getChildAt(0)).getText().toString());

    rows(a).getChildAt(0).performClick();
    Intent yhcd = AppHost.nextStarted(a);
    assertEquals(YinghuacdViewActivity.class.getName(), yhcd.getComponent().getClassName());
    assertEquals(link, yhcd.getStringExtra("url"));
    // Child 2 is the third entry, whose label opens the browser screen with a fixed title extra
    // instead of a player.
    rows(a).getChildAt(2).performClick();
    Intent web = AppHost.nextStarted(a);
    assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
    assertEquals("http://halihali1.com/play/2", web.getStringExtra("url"));
    assertEquals("在线观看", web.getStringExtra("title"));
    // Child 4 is the second entry and does nothing at all, while child 6, the first entry, only
    // shows the retired-source toast.
    rows(a).getChildAt(4).performClick();
    assertNull(AppHost.nextStarted(a));
    assertNull(ShadowToast.getTextOfLatestToast());
    rows(a).getChildAt(6).performClick();
    assertNull(AppHost.nextStarted(a));
    assertEquals("该搜索源已被废弃，无法查看", ShadowToast.getTextOfLatestToast());

    // The guide button toggles: its text flips between show and hide, and the hint's visibility
    // follows it.
    a.findViewById(R.id.show_waiting_watch_guide).performClick();
    assertTrue(AppHost.text(a).contains("隐藏稍后再看添加指引"));
    assertTrue(a.findViewById(R.id.wating_watch_hint).isShown());
    a.findViewById(R.id.show_waiting_watch_guide).performClick();
    assertTrue(AppHost.text(a).contains("显示稍后再看添加指引"));
    assertFalse(a.findViewById(R.id.wating_watch_hint).isShown());
  }

  /**
   * Feeds url through the page's WebViewClient as though the WebView had requested it. The
   * returned response is ignored; only what the client records matters.
   */
  static void request(WebView web, String url) {
    web.getWebViewClient().shouldInterceptRequest(web, AppHost.request(url));
  }

  /** The page's iframe player requests its video, which the menu lists (with later requests); while the player host is down none is caught. */
  @Test public void yinghuacdRecordsVideoRequests() throws Exception {
    // videoRecord and trackerHint are static, so they keep their values across the activities
    // built in one test. Both are reset before the first screen is built.
    java.lang.reflect.Field record = YinghuacdViewActivity.class.getDeclaredField("videoRecord");
    record.setAccessible(true);
    record.set(null, "");
    YinghuacdViewActivity.trackerHint = false;
    Intent page = new Intent().putExtra("url", "http://www.yinghuavideo.com/v/900102-1.html");
    // With the video host down, the first screen catches nothing: the tracker menu toasts that
    // nothing was caught and starts no screen.
    StandIn.down("video.example");
    YinghuacdViewActivity p = Robolectric.buildActivity(YinghuacdViewActivity.class, page).setup().get();
    // The condition is never true, so this call only lets time pass, up to its limit of 500,
    // giving the page's requests a chance to run before the menu is tried.
    AppHost.waitFor(() -> false, 500);
    Toolbar bar = p.findViewById(R.id.main_toolbar);
    bar.getMenu().performIdentifierAction(R.id.open_resource_tracker, 0);
    assertEquals("暂未抓取到视频资源", ShadowToast.getTextOfLatestToast());
    assertNull(AppHost.nextStarted(p));

    StandIn.up("video.example");
    YinghuacdViewActivity q = Robolectric.buildActivity(YinghuacdViewActivity.class, page).setup().get();
    // Once the host is up, the new screen's capture toast shows that the iframe's video request
    // was recorded.
    assertTrue(AppHost.waitFor(() -> "截取到视频资源，点击右上角箭头图标查看详细链接".equals(ShadowToast.getTextOfLatestToast()), 5000));
    WebView web = (WebView) ((ViewGroup) q.findViewById(R.id.view_agentweb)).getChildAt(0);
    // The query and fragment must survive recording, and the script request fed in next must not
    // be listed, as asserted below.
    request(web, "https://video.example/umi-no-uta/01.m3u8?t=1#p");
    request(web, "https://video.example/app.js");
    ((Toolbar) q.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.open_resource_tracker, 0);
    Intent list = AppHost.nextStarted(q);
    assertEquals(ResourceTrackerActivity.class.getName(), list.getComponent().getClassName());

    Activity t = Robolectric.buildActivity(ResourceTrackerActivity.class, list).setup().get();
    String text = AppHost.text(t);
    // (?s) lets .* cross line breaks. The mp4 caught from the page is listed before the m3u8 fed
    // in later, and \\S requires a non-blank time after the mp4.
    assertTrue(text, text.matches("(?s).*https://video.example/umi-no-uta/01.mp4\n类型：mp4  时间：\\S.*\nhttps://video.example/umi-no-uta/01.m3u8\\?t=1#p\n类型：m3u8  时间：.*"));
    assertFalse(text.contains("app.js"));
    ViewGroup items = t.findViewById(R.id.resource_tracker_list);
    assertEquals(2, items.getChildCount());
    // A click copies the link, while a long press opens it with ACTION_VIEW.
    items.getChildAt(0).performClick();
    ClipboardManager clip = (ClipboardManager) t.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("https://video.example/umi-no-uta/01.mp4", clip.getPrimaryClip().getItemAt(0).getText().toString());
    items.getChildAt(1).performLongClick();
    Intent open = AppHost.nextStarted(t);
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("https://video.example/umi-no-uta/01.m3u8?t=1#p", open.getDataString());
  }
}
