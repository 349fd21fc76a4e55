/*
 * Launches the home screen as the launcher does and checks what it shows and starts. The checks
 * cover the calendar filled through either channel, the notice and backup-notice toast, the top
 * hint, the donate dialog tied to a launch count, the drawer and header entries, dark mode, and
 * the error branches. State that must survive between launches is read and written through the
 * "settings_sp" SharedPreferences and the static_files/start_times.txt file. Several tests launch
 * twice to see that state take effect. Dialogs are found through ShadowDialog by their text, and
 * notices() keeps only those belonging to a given screen.
 */
package m20.bgm.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import m20.bgm.downloader.activities.HistorySearchActivity;
import m20.bgm.downloader.activities.LaterSeeActivity;
import m20.bgm.downloader.activities.PicBgmFinderActivity;
import m20.bgm.downloader.settings.MainSettingsActivity;
import m20.bgm.stubs.Catalogue;
import m20.bgm.stubs.CoreSites;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
  /**
   * Day containers in weekday order: weekday d (1 to 7) is at index d - 1.
   */
  static final int[] WEEKS = {R.id.main_calendar_week1, R.id.main_calendar_week2, R.id.main_calendar_week3, R.id.main_calendar_week4,
      R.id.main_calendar_week5, R.id.main_calendar_week6, R.id.main_calendar_week7};
  /**
   * The tab buttons, in the same order as WEEKS.
   */
  static final int[] TABS = {R.id.calendar_week_1, R.id.calendar_week_2, R.id.calendar_week_3, R.id.calendar_week_4,
      R.id.calendar_week_5, R.id.calendar_week_6, R.id.calendar_week_7};

  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  /** MainActivity as the manifest's launcher starts it. */
  static ActivityController<? extends Activity> launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
  }

  /**
   * Joins the strings AppHost.collect gathers from the view tree, one per line.
   */
  static String text(View view) {
    List<String> lines = new ArrayList<>();
    AppHost.collect(view, lines);
    return String.join("\n", lines);
  }

  /** The texts of the shown dialogs that contain s. */
  static List<Dialog> dialogs(String s) {
    // Example: after two launches, a count still at 1 for "欢迎使用" means the second launch did not
    // show the guideline again.
    return ShadowDialog.getShownDialogs().stream().filter(d -> text(d.getWindow().getDecorView()).contains(s)).collect(Collectors.toList());
  }

  /** The notice dialogs shown over this screen (a screen of an earlier test may still get its notice late, into this test). */
  static List<Dialog> notices(Activity home) {
    // Walks each dialog's ContextWrapper chain down to the base; only a chain that reaches this
    // screen keeps the dialog.
    return dialogs("站点公告").stream().filter(d -> {
      Context c = d.getContext();
      while (c != home && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
      return c == home;
    }).collect(Collectors.toList());
  }

  static boolean calendarLoaded(Activity home) {
    // The loading text is hidden once the calendar has finished loading.
    return home.findViewById(R.id.main_calendar_loading).getVisibility() == View.GONE;
  }

  /** Home shows version, banner, top hint, hot-search list, anime info; the guideline shows on the first launch only. */
  @Test public void launcherShowsHome() throws Exception {
    Activity home = launch().get();
    String text = AppHost.text(home);
    for (String s : new String[] {"版本 3.1.2", "番剧日历每日更新", "长按番剧日历中的番剧可以加入我的收藏", "热搜榜", "海之歌", "每周番剧日历来自 Bangumi"}) {
      assertTrue(s, text.contains(s));
    }
    assertEquals("我的收藏", ((TextView) home.findViewById(R.id.main_wdsc_text)).getText().toString());
    assertEquals(1, dialogs("欢迎使用").size());
    // The second launch returns a new controller that is not kept; only its effect on the dialog
    // count matters.
    launch();
    assertEquals(1, dialogs("欢迎使用").size());
  }

  /** The calendar fills the selected (today's) tab from channel 0 and 1, covers load; a tap on an item searches its name. */
  @Test public void calendarFillsFromEachChannel() throws Exception {
    // Each pass resets StandIn, marks one host down and stores the channel in settings_sp before
    // launching, so the two passes load under different settings.
    for (int channel = 0; channel <= 1; channel++) {
      StandIn.reset();
      StandIn.down(channel == 0 ? "api.bgm.tv" : "calendar-mirror.example");
      RuntimeEnvironment.getApplication().getSharedPreferences("settings_sp", 0).edit().putInt("calendar_channel", channel).commit();
      Activity home = launch().get();
      assertTrue(AppHost.waitFor(() -> calendarLoaded(home), 10000));
      int today = 0;
      // today ends as the last weekday whose container is visible; the assertion requires at least
      // one.
      for (int d = 1; d <= 7; d++) if (home.findViewById(WEEKS[d - 1]).getVisibility() == View.VISIBLE) today = d;
      assertTrue(today > 0);
      String shown = text(home.findViewById(WEEKS[today - 1]));
      for (Catalogue.Show s : Catalogue.onWeekday(today)) assertTrue(shown, shown.contains(s.nameCn));

      // The show at index channel + 1 is used, so the two passes use different shows (index 1,
      // then 2). Its tab is tapped even if it is not today.
      Catalogue.Show show = Catalogue.SHOWS.get(channel + 1);
      home.findViewById(TABS[show.weekday - 1]).performClick();
      LinearLayout week = home.findViewById(WEEKS[show.weekday - 1]);
      assertEquals(View.VISIBLE, week.getVisibility());
      // The first item sits two levels under the day container, and its whole text is the show's
      // Chinese name.
      ViewGroup item = (ViewGroup) ((ViewGroup) week.getChildAt(0)).getChildAt(0);
      assertEquals(show.nameCn, text(item));
      ImageView cover = (ImageView) ((ViewGroup) ((ViewGroup) item.getChildAt(0)).getChildAt(0)).getChildAt(0);
      // The cover is loaded later, so the test waits up to 10 seconds for a bitmap to replace the
      // placeholder.
      assertTrue(AppHost.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable, 10000));
      item.performClick();
      Intent next = AppHost.nextStarted(home);
      assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
      assertEquals(show.nameCn, next.getStringExtra("keyword"));
    }
  }

  /** The notice shows until "知道了" marks it read; the backup notice's title shows as a toast. */
  @Test public void noticeShowsOnceAndBackupNoticeToasts() throws Exception {
    // Set before launch so the home screen finds a backup notice title when it loads.
    CoreSites.backupNoticeTitle = "备用线路已启用";
    Activity home = launch().get();
    assertTrue(AppHost.waitFor(() -> notices(home).size() == 1 && ShadowToast.showedToast("备用线路已启用"), 10000));
    ((AlertDialog) notices(home).get(0)).getButton(Dialog.BUTTON_NEGATIVE).performClick();
    Activity again = launch().get();
    assertTrue(AppHost.waitFor(() -> calendarLoaded(again), 10000));
    // Waits so that a notice arriving late would already be shown before the count is checked.
    AppHost.settle(again, 5000);
    assertEquals(0, notices(again).size());
  }

  /** A dismissed top hint stays hidden on the next launch. */
  @Test public void topHintStaysHiddenAfterDismissal() throws Exception {
    Activity home = launch().get();
    assertEquals(View.VISIBLE, home.findViewById(R.id.mainpage_top_hint_msg_frame).getVisibility());
    home.findViewById(R.id.close_mainpage_top_hint_msg).performClick();
    assertEquals(View.GONE, home.findViewById(R.id.mainpage_top_hint_msg_frame).getVisibility());
    assertEquals(View.GONE, launch().get().findViewById(R.id.mainpage_top_hint_msg_frame).getVisibility());
  }

  /** The donate dialog shows on the 25th launch and not on the 26th. */
  @Test public void donateDialogOnLaunch25Only() throws Exception {
    // Writing "24" makes the next launch the 25th. After the two launches below, the file holds
    // "26", and only the first of them showed the dialog.
    File count = new File(RuntimeEnvironment.getApplication().getFilesDir(), "static_files/start_times.txt");
    count.getParentFile().mkdirs();
    Files.write(count.toPath(), "24".getBytes());
    launch();
    assertEquals(1, dialogs("捐赠阿青").size());
    launch();
    assertEquals(1, dialogs("捐赠阿青").size());
    assertEquals("26", new String(Files.readAllBytes(count.toPath())));
  }

  /** Drawer entries, header icons, follow links, hot-search items and the banner do what they say. */
  @Test public void drawerAndHeaderStartTheirScreens() throws Exception {
    Activity home = launch().get();
    // Pairs of view id and the screen class its click must start.
    Object[][] entries = {{R.id.main_wating_watch, LaterSeeActivity.class}, {R.id.main_about_app, AboutActivity.class},
        {R.id.main_picture_search_bangumi, PicBgmFinderActivity.class}, {R.id.main_collection, CollectionActivity.class},
        {R.id.main_search_history, HistorySearchActivity.class}, {R.id.main_settings, MainSettingsActivity.class},
        {R.id.main_tutorials, BrowserActivity.class}, {R.id.main_toolbar_search, SearchActivity.class}};
    for (Object[] e : entries) {
      home.findViewById((Integer) e[0]).performClick();
      assertEquals(((Class<?>) e[1]).getName(), AppHost.nextStarted(home).getComponent().getClassName());
    }
    // Tapped again because the loop above already took that intent without checking its extras.
    home.findViewById(R.id.main_tutorials).performClick();
    Intent tutorial = AppHost.nextStarted(home);
    assertEquals("使用教程", tutorial.getStringExtra("title"));
    assertEquals("http://forum.example/forum/?tid=12", tutorial.getStringExtra("url"));
    // All four follow buttons open the same profile as a view intent.
    for (int id : new int[] {R.id.main_bili_follow_1, R.id.main_bili_follow_2, R.id.main_bili_follow_3, R.id.main_bili_follow_4}) {
      home.findViewById(id).performClick();
      Intent view = AppHost.nextStarted(home);
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("https://space.bilibili.com/10000000?spm_id_from=444.41.0.0", view.getDataString());
    }
    ViewGroup hot = home.findViewById(R.id.main_hot_search_list);
    // Child 1 of the hot-search list is the second entry, whose keyword is "海之歌".
    hot.getChildAt(1).performClick();
    assertEquals("海之歌", AppHost.nextStarted(home).getStringExtra("keyword"));
    ((ViewGroup) home.findViewById(R.id.main_banner)).getChildAt(0).performClick();
    assertEquals("测试成功", ShadowToast.getTextOfLatestToast());
    home.findViewById(R.id.main_toolbar_donate).performClick();
    assertEquals(1, dialogs("捐赠阿青").size());
  }

  /** Dark mode set in settings recolours the home screen once it comes back (onRestart recreates it). */
  @Test public void darkModeRecoloursOnRestart() throws Exception {
    ActivityController<? extends Activity> controller = launch();
    // Before dark mode, the content frame is opaque white.
    assertEquals(0xFFFFFFFF, ((ColorDrawable) controller.get().findViewById(R.id.main_content_frame).getBackground()).getColor());
    controller.pause().stop();
    // The settings change is written while the screen is stopped, the way a settings screen would
    // leave it.
    RuntimeEnvironment.getApplication().getSharedPreferences("settings_sp", 0).edit().putInt("darkmode", 1).putBoolean("darkmode_changed", true).commit();
    controller.restart();
    AppHost.waitFor(() -> true, 100);
    Activity home = controller.get();
    // After the restart, the frame is opaque black and the header blur is black with alpha 0xCC.
    assertEquals(0xFF000000, ((ColorDrawable) home.findViewById(R.id.main_content_frame).getBackground()).getColor());
    assertEquals(0xCC000000, ((ColorDrawable) home.findViewById(R.id.main_headerbar_blur).getBackground()).getColor());
    // The changed flag is cleared once the recolour is applied; the default true makes a missing
    // key fail too.
    assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("settings_sp", 0).getBoolean("darkmode_changed", true));
  }

  /** Error branches: the calendar host gives no answer, and a notice in another json_version is not shown. */
  @Test public void calendarFailureAndWrongNoticeVersion() throws Exception {
    StandIn.down("calendar-mirror.example");
    // Only json_version is changed from 1 to 2, so the rest of the notice is the same and the
    // version alone stops it from showing.
    CoreSites.noticeJson = CoreSites.NOTICE.replace("\"json_version\":1", "\"json_version\":2");
    Activity home = launch().get();
    TextView loading = home.findViewById(R.id.main_calendar_loading);
    // The loading text keeps its view and switches to the error message, checked by its start here
    // and its end below.
    assertTrue(AppHost.waitFor(() -> loading.getText().toString().startsWith("番剧日历加载错误："), 10000));
    assertTrue(loading.getText().toString().endsWith("网络环境不稳定。"));
    AppHost.settle(home, 5000);
    assertEquals(0, notices(home).size());
  }
}
