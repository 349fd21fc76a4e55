/*
 * Robolectric tests of the settings screen. Each test builds MainSettingsActivity through
 * settings() and clicks rows, switches or dialog buttons. It then checks what was stored, through
 * SettingsInfo, UIUtils or the "settings_sp" preferences, and what other screens do with it:
 * whether search history is written, the home screen's background and calendar, and the
 * update-check toast. Dialog choices recreate the screen, so choose() hands back the controller's
 * current activity, and later steps must use that returned activity.
 */
package m20.bgm.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import m20.bgm.downloader.settings.MainSettingsActivity;
import m20.bgm.downloader.settings.SettingsInfo;
import m20.bgm.downloader.utils.SearchHistoryUtils;
import m20.bgm.downloader.utils.UIUtils;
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

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainSettingsActivityTest {
  /**
   * Runs before every test. The reset follows start, so changes made by an earlier test, such as
   * the StandIn.down call in the dark-mode test, do not carry into the next one.
   */
  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  /** As MainActivity, HistorySearchActivity (highlight) and MandaoTVDetailsActivity start it. */
  static ActivityController<MainSettingsActivity> settings(String highlight) {
    // The explicit intent reaches the settings screen the way other screens launch it. A null
    // highlight adds no extra, so no row is tinted; highlightTintsTheNamedRow relies on that
    // difference. setup() runs the lifecycle up to resume, so every view can be found and clicked
    // at once.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainSettingsActivity.class);
    if (highlight != null) intent.putExtra("highlight", highlight);
    return Robolectric.buildActivity(MainSettingsActivity.class, intent).setup();
  }

  /** Opens a settings dialog, presses a button; the screen recreates itself. */
  static Activity choose(ActivityController<MainSettingsActivity> c, int frame, int button) {
    // The row's click opens an AlertDialog, which getLatestDialog then picks up. The button
    // constant chooses the option: BUTTON_NEGATIVE, BUTTON_NEUTRAL or BUTTON_POSITIVE.
    c.get().findViewById(frame).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    // The recreation a choice triggers is posted to the main looper. Without idling, the labels
    // and colours checked afterwards would still be the old ones.
    shadowOf(Looper.getMainLooper()).idle();
    return c.get();
  }

  /**
   * Counts the rows queryKeyword returns. try-with-resources closes the cursor even when getCount
   * throws.
   */
  static int history(Activity a) {
    try (Cursor c = new SearchHistoryUtils().queryKeyword(a)) { return c.getCount(); }
  }

  static String label(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

  /** The switches store their keys, and the readers (SettingsInfo, SearchActivity's history) see it. */
  @Test public void switchesStoreTheirKeys() {
    // The asserts below show the defaults. Search history starts on, while the web-page player and
    // calendar back-off start off. One click on each row flips its value.
    Activity s = settings(null).get();
    s.findViewById(R.id.settings_searchistory_frame).performClick();
    s.findViewById(R.id.settings_show_webpage_player_frame).performClick();
    ((Switch) s.findViewById(R.id.settings_calendar_back)).performClick();
    assertFalse(SettingsInfo.getSearchHistorySettings(s));
    assertFalse(((Switch) s.findViewById(R.id.settings_searchistory)).isChecked());
    assertTrue(SettingsInfo.getShowWebPagePlayer(s));
    assertTrue(SettingsInfo.getCalendarBack(s));
    assertEquals("日历回退功能开启，重启软件生效", ShadowToast.getTextOfLatestToast());
    // With recording off, this call writes nothing, so the count stays 0.
    SearchActivity.Companion.addSearchHistory("星之旅人", "蜜柑计划", s);
    assertEquals(0, history(s));

    // A fresh screen reads the stored values back, so the player switch is already checked.
    // Flipping both rows again restores the defaults. The same addSearchHistory call then writes
    // exactly one row, because the earlier call wrote none.
    Activity again = settings(null).get();
    assertTrue(((Switch) again.findViewById(R.id.settings_show_webpage_player)).isChecked());
    again.findViewById(R.id.settings_searchistory_frame).performClick();
    again.findViewById(R.id.settings_show_webpage_player_frame).performClick();
    assertTrue(SettingsInfo.getSearchHistorySettings(again));
    assertFalse(SettingsInfo.getShowWebPagePlayer(again));
    SearchActivity.Companion.addSearchHistory("星之旅人", "蜜柑计划", again);
    assertEquals(1, history(again));
  }

  /** The dark-mode and calendar-channel dialogs store their values and show them; the home screen follows both. */
  @Test public void dialogsStoreDarkModeAndCalendarChannel() throws Exception {
    // The default labels show the initial choices: follow the system for dark mode and the CDN
    // channel for the calendar.
    ActivityController<MainSettingsActivity> c = settings(null);
    assertEquals("跟随系统", label(c.get(), R.id.settings_darkmode));
    assertEquals("国内CDN", label(c.get(), R.id.settings_calendar_channel));
    // BUTTON_NEGATIVE chooses "always dark" in the dark-mode dialog and channel 1 in the calendar
    // dialog.
    Activity s = choose(c, R.id.settings_darkmode_frame, DialogInterface.BUTTON_NEGATIVE);
    assertEquals("始终深色", label(s, R.id.settings_darkmode));
    s = choose(c, R.id.settings_calendar_channel_frame, DialogInterface.BUTTON_NEGATIVE);
    assertEquals("源站", label(s, R.id.settings_calendar_channel));
    assertEquals(1, SettingsInfo.getCalendarChannel(s));
    // After the recreation, the settings background is opaque black (0xFF000000), which shows dark
    // mode has taken effect.
    assertEquals(0xFF000000, ((ColorDrawable) s.findViewById(R.id.main_frame).getBackground()).getColor());

    // The host named here is taken down before the home screen starts. The calendar must still
    // load within 10 s, which shows that the home screen follows channel 1 instead of that host.
    StandIn.down("calendar-mirror.example");
    Activity home = MainActivityTest.launch().get();
    assertEquals(0xFF000000, ((ColorDrawable) home.findViewById(R.id.main_content_frame).getBackground()).getColor());
    assertTrue(AppHost.waitFor(() -> MainActivityTest.calendarLoaded(home), 10000));
  }

  /** Each dark-mode choice as UIUtils.isDarkMode reads it: 0 follows the system, 1 dark, 2 light. */
  @Test public void darkModeValues() {
    ActivityController<MainSettingsActivity> c = settings(null);
    assertTrue(UIUtils.isDarkMode(choose(c, R.id.settings_darkmode_frame, DialogInterface.BUTTON_NEGATIVE)));
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("settings_sp", 0).getBoolean("darkmode_changed", false));
    // BUTTON_NEUTRAL stores value 2, which always means light.
    Activity light = choose(c, R.id.settings_darkmode_frame, DialogInterface.BUTTON_NEUTRAL);
    assertEquals("始终浅色", label(light, R.id.settings_darkmode));
    assertFalse(UIUtils.isDarkMode(light));
    // BUTTON_POSITIVE stores value 0, which follows the system. The default qualifiers are not
    // night, so the result is false.
    assertFalse(UIUtils.isDarkMode(choose(c, R.id.settings_darkmode_frame, DialogInterface.BUTTON_POSITIVE)));
    RuntimeEnvironment.setQualifiers("+night");
    assertTrue(UIUtils.isDarkMode(settings(null).get()));
    choose(c, R.id.settings_darkmode_frame, DialogInterface.BUTTON_NEUTRAL);
    assertFalse(UIUtils.isDarkMode(settings(null).get()));
  }

  /** The highlight extra tints the named row, and only that one. */
  @Test public void highlightTintsTheNamedRow() {
    // The two arrays are parallel: names[i] is the highlight extra for frames[i]. For each
    // highlight, exactly the frame at the same index must be tinted.
    String[] names = {"search_history", "show_webpage_player", "join_test_program", "calendar_channel", "calendar_back"};
    int[] frames = {R.id.settings_searchistory_frame, R.id.settings_show_webpage_player_frame, R.id.settings_join_test_frame,
        R.id.settings_calendar_channel_frame, R.id.settings_calendar_back_frame};
    for (int i = 0; i < names.length; i++) {
      Activity s = settings(names[i]).get();
      for (int j = 0; j < frames.length; j++) {
        // A row counts as tinted only when its background is a ColorDrawable of yellow_50. The
        // failure message gives the highlight name and the frame index.
        boolean tinted = s.findViewById(frames[j]).getBackground() instanceof ColorDrawable
            && ((ColorDrawable) s.findViewById(frames[j]).getBackground()).getColor() == s.getResources().getColor(R.color.yellow_50);
        assertEquals(names[i] + " " + j, i == j, tinted);
      }
    }
  }

  /** Joining the beta shows its row and runs the update check; the row opens the download page; leaving hides it. */
  @Test public void betaJoinAndLeave() {
    Activity s = settings(null).get();
    View beta = s.findViewById(R.id.settings_beta_version_frame);
    // The beta-version row is hidden until the user joins the test program.
    assertEquals(View.GONE, beta.getVisibility());
    // Joining stores the flag, shows the row and runs the update check, whose toast names the
    // current version.
    s.findViewById(R.id.settings_join_test_frame).performClick();
    assertTrue(SettingsInfo.getJoinTestProgram(s));
    assertEquals(View.VISIBLE, beta.getVisibility());
    assertTrue(ShadowToast.showedToast("当前版本 3.1.2 已是最新版本"));
    // Tapping the beta row starts BrowserActivity, passing the download page in the "url" extra.
    beta.performClick();
    Intent page = AppHost.nextStarted(s);
    assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("http://downloads.example/index.php/archives/729/", page.getStringExtra("url"));
    // A second click on the same row leaves the program. It clears the flag, hides the beta row
    // again and shows the leaving toast.
    s.findViewById(R.id.settings_join_test_frame).performClick();
    assertFalse(SettingsInfo.getJoinTestProgram(s));
    assertEquals(View.GONE, beta.getVisibility());
    assertEquals("取消加入测试版体验计划", ShadowToast.getTextOfLatestToast());
  }
}
