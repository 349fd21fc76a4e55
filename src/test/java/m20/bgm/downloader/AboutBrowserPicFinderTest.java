/*
 * Robolectric tests for the About, update log, in-app browser and picture finder screens. Each
 * test builds its activity, clicks views, then checks the shown text through AppHost.text or the
 * Intent started through AppHost.nextStarted. The picture finder tests feed images through a faked
 * chooser result and wait for the network answer with AppHost.waitFor.
 */
package m20.bgm.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import m20.bgm.downloader.activities.PicBgmFinderActivity;
import m20.bgm.downloader.activities.UpdateLogActivity;
import m20.bgm.stubs.Catalogue;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AboutBrowserPicFinderTest {
  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  static <T extends Activity> T start(Class<T> type, Intent intent) {
    // setup drives the activity through create, start and resume, so its views exist before the
    // test clicks them.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  static Intent intent(Class<?> type) { return new Intent(RuntimeEnvironment.getApplication(), type); }

  /** About (drawer "关于软件") shows the app's name and version and leads to the update log. */
  @Test public void aboutShowsNameVersionAndUpdateLog() {
    Activity about = start(AboutActivity.class, intent(AboutActivity.class));
    String text = AppHost.text(about);
    // The failure message is the whole window text, so a failing run shows what the screen did
    // contain.
    assertTrue(text, text.contains("BGM Downloader") && text.contains("版本 3.1.2"));
    about.findViewById(R.id.about_update_log).performClick();
    // nextStarted takes the next Intent the activity started, so each click is checked against its
    // own start.
    assertEquals(UpdateLogActivity.class.getName(), AppHost.nextStarted(about).getComponent().getClassName());
    about.findViewById(R.id.main_toolbar_back).performClick();
    assertTrue(about.isFinishing());
  }

  /** The update log shows its version and log; "update history" opens the release page in the browser. */
  @Test public void updateLogShowsVersionAndHistory() {
    Activity log = start(UpdateLogActivity.class, intent(UpdateLogActivity.class));
    assertEquals("版本：3.1.2；平台：Android", ((TextView) log.findViewById(R.id.app_ver)).getText().toString());
    assertTrue(((TextView) log.findViewById(R.id.update_log)).getText().toString().startsWith("1. 新版纯白样式"));
    log.findViewById(R.id.update_history).performClick();
    Intent page = AppHost.nextStarted(log);
    assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("版本发布记录", page.getStringExtra("title"));
    assertEquals("http://blog.example/index.php/archives/354/", page.getStringExtra("url"));
  }

  /** The browser shows the title and loads the URL MainActivity's tutorial entry passes; dark mode recolours the header. */
  @Test public void browserShowsTitleAndLoadsUrl() {
    // darkmode 1 makes UIUtils.isDarkMode true whatever the system setting is, so the toolbar is
    // expected to be opaque black.
    RuntimeEnvironment.getApplication().getSharedPreferences("settings_sp", 0).edit().putInt("darkmode", 1).commit();
    Activity browser = start(BrowserActivity.class, intent(BrowserActivity.class).putExtra("title", "使用教程").putExtra("url", "http://forum.example/forum/?tid=12"));
    assertEquals("使用教程", ((TextView) browser.findViewById(R.id.main_toolbar_title)).getText().toString());
    // The WebView is taken as the first child inside the agentweb container.
    WebView web = (WebView) ((LinearLayout) browser.findViewById(R.id.agentweb)).getChildAt(0);
    assertEquals("http://forum.example/forum/?tid=12", shadowOf(web).getLastLoadedUrl());
    assertEquals(0xFF000000, ((ColorDrawable) browser.findViewById(R.id.main_toolbar).getBackground()).getColor());
    browser.findViewById(R.id.main_toolbar_back).performClick();
    assertTrue(browser.isFinishing());
  }

  /** Picks a picture as the chooser returns it: a content Uri holding the bytes. */
  static void pick(Activity finder, String name, byte[] bytes, int resultCode) {
    finder.findViewById(R.id.pic_finder_choose).performClick();
    // The chooser request is captured first because receiveResult must be given that same Intent
    // to deliver the answer.
    ShadowActivity.IntentForResult request = shadowOf(finder).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
    assertEquals("image/*", request.intent.getType());
    Uri uri = Uri.parse("content://m20.test/" + name);
    // The content resolver serves these bytes for the Uri, as if a gallery app had returned a
    // file.
    shadowOf(finder.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
    shadowOf(finder).receiveResult(request.intent, resultCode, new Intent().setData(uri));
  }

  static String status(Activity finder) { return ((TextView) finder.findViewById(R.id.pic_finder_status)).getText().toString(); }

  /** A cover of the catalogue is recognised by trace.moe (the stand-in); a tap on the title searches it. */
  @Test public void picFinderRecognisesCoverAndSearches() {
    Activity finder = start(PicBgmFinderActivity.class, intent(PicBgmFinderActivity.class));
    Catalogue.Show show = Catalogue.SHOWS.get(1);
    pick(finder, "cover.png", Catalogue.png(show.color), Activity.RESULT_OK);
    ViewGroup result = finder.findViewById(R.id.pic_finder_result);
    // Recognition answers arrive off the main thread, so the looper is idled for up to 10 seconds
    // until a result row appears.
    assertTrue(AppHost.waitFor(() -> result.getChildCount() > 0, 10000));
    assertEquals(1, result.getChildCount());
    assertEquals(show.nameCn, ((TextView) result.findViewById(R.id.common_itst_list_title)).getText().toString());
    assertTrue(((TextView) result.findViewById(R.id.common_itst_list_subtitle)).getText().toString().contains(show.name));
    // Tapping the row must search the Chinese name, not the original one.
    result.getChildAt(0).performClick();
    Intent search = AppHost.nextStarted(finder);
    assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
    assertEquals(show.nameCn, search.getStringExtra("keyword"));
  }

  /** Branches: a cancelled pick, a picture of no show, a file that is no picture, and the service down. */
  @Test public void picFinderNoMatchErrorAndFailure() {
    Activity finder = start(PicBgmFinderActivity.class, intent(PicBgmFinderActivity.class));
    pick(finder, "cancel.png", Catalogue.png(0x3F51B5), Activity.RESULT_CANCELED);
    // A cancelled pick must leave the status text empty.
    assertEquals("", status(finder));
    pick(finder, "grey.png", Catalogue.png(0x000000), Activity.RESULT_OK);
    assertTrue(AppHost.waitFor(() -> status(finder).startsWith("没有找到"), 10000));
    pick(finder, "text.png", "not a picture".getBytes(), Activity.RESULT_OK);
    assertTrue(AppHost.waitFor(() -> status(finder).equals("识别失败：Failed to process image"), 10000));
    // From here the recognition service is unreachable, so the status must carry the network hint.
    StandIn.down("api.trace.moe");
    pick(finder, "down.png", Catalogue.png(0x3F51B5), Activity.RESULT_OK);
    assertTrue(AppHost.waitFor(() -> status(finder).startsWith("识别失败：") && status(finder).endsWith("请检查网络连接。"), 10000));
    // None of the four cases may add a result row.
    assertEquals(0, ((ViewGroup) finder.findViewById(R.id.pic_finder_result)).getChildCount());
  }
}
