/*
 * Robolectric tests for two older screens next to their current replacements, and for connecting
 * to a TV by QR code. The history and watch-later tests fill the databases through
 * SearchHistoryUtils and WaitingWatchUtils, build the screen, and then read its text with
 * AppHost.text and the screens it starts with AppHost.nextStarted. The TV tests use scan() to
 * drive TVConnectActivity through a camera scan whose result is fed back by hand. The TV side's
 * answers come from TvBoxStandIn, which @Before starts; the recorded COMMANDS list is what the
 * tests compare against.
 */
package m20.bgm.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import m20.bgm.downloader.activities.*;
import m20.bgm.downloader.searchlist.Dmd55ViewActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ContentPlayerActivity;
import m20.bgm.downloader.tvclient.NetworkUtils;
import m20.bgm.downloader.utils.SearchHistoryUtils;
import m20.bgm.downloader.utils.WaitingWatchUtils;
import m20.bgm.stubs.StandIn;
import m20.bgm.stubs.TvBoxStandIn;

import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OtherScreensTest {
  /**
   * StandIn is started and reset first, then TvBoxStandIn is started, so the TV tests find
   * something listening unless a test stops it.
   */
  @Before public void standIn() throws Exception {
    StandIn.start();
    StandIn.reset();
    TvBoxStandIn.start();
  }

  /** The old history screen lists, re-searches and clears from its menu; the current one keeps its own toolbar. */
  @Test public void searchHistoryOldTwin() {
    // The plain activity only supplies a Context for the database helpers.
    Activity any = Robolectric.buildActivity(Activity.class).get();
    new SearchHistoryUtils().insertKeyword("星之旅人m20bdown_sinde蜜柑计划m20bdown_stime03月05日 14时07分09秒", any);
    SearchHistoryActivity a = Robolectric.buildActivity(SearchHistoryActivity.class, new Intent()).setup().get();
    // The condition never holds, so waitFor spends its whole 200 ms. That gives the list time to
    // fill before its text is read.
    AppHost.waitFor(() -> false, 200);
    assertTrue(AppHost.text(a).contains("星之旅人\n蜜柑计划  搜索时间：03月05日 14时07分09秒"));
    ViewGroup list = a.findViewById(R.id.search_history_container);
    // The single entry is child 1 of the container. Tapping it searches its keyword again.
    list.getChildAt(1).performClick();
    Intent search = AppHost.nextStarted(a);
    assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
    assertEquals("星之旅人", search.getStringExtra("keyword"));
    Toolbar bar = a.findViewById(R.id.main_toolbar);
    // The clear item is fired through the toolbar menu and then confirmed. Idling the looper lets
    // the clear and its toast run before the checks.
    bar.getMenu().performIdentifierAction(R.id.search_history_clear, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(a.getMainLooper()).idle();
    assertEquals("清空搜索历史完成", ShadowToast.getTextOfLatestToast());
    assertEquals(0, new SearchHistoryUtils().queryKeyword(a).getCount());

    // The current screen's main_toolbar is a RelativeLayout rather than a Toolbar, and it has its
    // own delete view instead of the menu.
    Activity current = Robolectric.buildActivity(HistorySearchActivity.class, new Intent()).setup().get();
    assertTrue(current.findViewById(R.id.main_toolbar) instanceof RelativeLayout);
    assertNotNull(current.findViewById(R.id.main_toolbar_delete));
  }

  /** The old watch-later screen lists entries and opens the screens its switch names. */
  @Test public void waitingWatchOldTwin() {
    WaitingWatchUtils w = new WaitingWatchUtils();
    Activity any = Robolectric.buildActivity(Activity.class).get();
    // The first argument of createWWCFormat picks how an entry opens. Type 3 opens
    // Dmd55ViewActivity, type 2 opens ContentPlayerActivity, and type 1 only toasts.
    w.insertKeyword(w.createWWCFormat(1, "EnliEnli", "旧的", "http://enlienli.example/1"), any);
    w.insertKeyword(w.createWWCFormat(2, "嘶哩嘶哩", "星之旅人 第2话 相遇", "http://www.silisili.tv/vodplay/900101-1-2.html"), any);
    w.insertKeyword(w.createWWCFormat(3, "动漫岛", "海之歌 第1话 启程", "http://www.dmd85.com/play/1"), any);
    WaitingWatchActivity a = Robolectric.buildActivity(WaitingWatchActivity.class, new Intent()).setup().get();
    // Entries are listed newest first: title line, then source line. The last inserted entry
    // therefore comes right after the header.
    assertTrue(AppHost.text(a).contains("稍后再看\n显示稍后再看添加指引\n海之歌 第1话 启程\n动漫岛\n星之旅人 第2话 相遇\n嘶哩嘶哩\n旧的\nEnliEnli"));
    ViewGroup rows = a.findViewById(R.id.waiting_watch_list_container);
    // Entry rows sit at even child indices, so 0, 2 and 4 are the type 3, 2 and 1 entries.
    rows.getChildAt(0).performClick();
    Intent view = AppHost.nextStarted(a);
    assertEquals(Dmd55ViewActivity.class.getName(), view.getComponent().getClassName());
    assertEquals("http://www.dmd85.com/play/1", view.getStringExtra("url"));
    // The intent the list built must be enough to set up the screen it names.
    assertNotNull(Robolectric.buildActivity(Dmd55ViewActivity.class, view).setup().get());
    rows.getChildAt(2).performClick();
    Intent player = AppHost.nextStarted(a);
    assertEquals(ContentPlayerActivity.class.getName(), player.getComponent().getClassName());
    assertEquals("http://www.silisili.tv/vodplay/900101-1-2.html", player.getStringExtra("play_url"));
    assertEquals("silisili", player.getStringExtra("module_name"));
    // For type 2, the player gets the page URL as "play_url", a module name, and a module type
    // that begins with the JS-code parameter.
    assertTrue(player.getStringExtra("module_type").startsWith("{PARAM_JS_CODE}_bgd_function("));
    rows.getChildAt(4).performClick();
    assertEquals("该搜索源已被废弃，无法查看", ShadowToast.getTextOfLatestToast());

    Activity current = Robolectric.buildActivity(LaterSeeActivity.class, new Intent()).setup().get();
    assertTrue(current.findViewById(R.id.main_toolbar) instanceof RelativeLayout);
  }

  static TVConnectActivity scan(String qr) {
    // The camera permission is granted first, so the scan button goes straight to CaptureActivity.
    // The "shell" extra gives the command template the screen sends.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    TVConnectActivity a = Robolectric.buildActivity(TVConnectActivity.class,
        new Intent().putExtra("shell", "[bgmTV_tryConnectAction][bgmTV_IPINFO]")).setup().get();
    a.findViewById(R.id.scan_qrcode).performClick();
    ShadowActivity.IntentForResult scanner = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
    AppHost.nextStarted(a);
    // The scanner's answer is delivered by hand, with the QR text in "codedContent".
    shadowOf(a).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", qr));
    return a;
  }

  /** A scanned host gets the test command with this device's address and answers; the success screen opens, for each screen opened in turn. */
  @Test public void tvConnectReachesTheTv() throws Exception {
    // Three screens are built in turn. COMMANDS keeps every command received in this test, so
    // after screen n it holds n copies; for example, after screen 2 it holds two copies of
    // "[bgmTV_tryConnectAction]" followed by the local IP. Each screen sends exactly one command.
    for (int screen = 1; screen <= 3; screen++) {
      TVConnectActivity a = scan("[bgmTV_connectHost]127.0.0.1");
      // The one-element array lets the lambda hand out the intent it found.
      Intent[] next = {null};
      assertTrue("screen " + screen, AppHost.waitFor(() -> (next[0] = AppHost.nextStarted(a)) != null, 3000));
      assertEquals(TVConnectSuccessActivity.class.getName(), next[0].getComponent().getClassName());
      assertEquals(java.util.Collections.nCopies(screen, "[bgmTV_tryConnectAction]" + NetworkUtils.getLocalIPAddress()), TvBoxStandIn.COMMANDS);
      assertEquals("连接电视 127.0.0.1 成功", ShadowToast.getTextOfLatestToast());
      // After success the button keeps the "connected" text instead of going back to "scan".
      assertEquals("连接成功", ((Button) a.findViewById(R.id.scan_qrcode)).getText().toString());
      assertTrue(AppHost.text(Robolectric.buildActivity(TVConnectSuccessActivity.class, next[0]).setup().get()).contains("已连接到电视"));
    }
  }

  /** Nothing answers within 3 s: failure toast and the button comes back; a QR code without the host marker is refused. */
  @Test public void tvConnectNoAnswerAndBadCode() throws Exception {
    // Once TvBoxStandIn is stopped nothing answers. The button shows the connecting text and stays
    // disabled until the attempt gives up; the 8 s wait leaves room beyond the 3 s limit.
    TvBoxStandIn.stop();
    TVConnectActivity a = scan("[bgmTV_connectHost]127.0.0.1");
    Button button = a.findViewById(R.id.scan_qrcode);
    assertEquals("连接中...", button.getText().toString());
    assertTrue(AppHost.waitFor(() -> button.isEnabled(), 8000));
    assertEquals("连接失败，请确认电视端应用处在运行状态", ShadowToast.getTextOfLatestToast());
    assertEquals("扫描二维码", button.getText().toString());
    assertNull(AppHost.nextStarted(a));

    // This code lacks the "[bgmTV_connectHost]" marker. It is refused with a format toast, no
    // attempt starts, and the button stays enabled.
    TVConnectActivity b = scan("http://tv.example/127.0.0.1");
    assertEquals("二维码格式错误", ShadowToast.getTextOfLatestToast());
    assertTrue(((Button) b.findViewById(R.id.scan_qrcode)).isEnabled());
  }
}
