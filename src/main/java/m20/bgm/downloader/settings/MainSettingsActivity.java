/*
 * Settings screen that shows each stored preference, lets the user change it and writes the change
 * at once to the private preferences file that SettingsInfo reads. onCreate loads the current
 * values through SettingsInfo into one-element arrays and sets the switches, and only then
 * attaches the listeners. A tap on a row calls setChecked on its switch, and the switch's change
 * listener flips the stored flag, saves it through a switch… helper and commonEditSP, and shows a
 * toast. The dark-mode and calendar-channel choices save an int from a dialog and call recreate()
 * so the screen reloads with the new value.
 */
package m20.bgm.downloader.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import m20.bgm.downloader.BrowserActivity;
import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.ApplicationCheck;
import m20.bgm.downloader.utils.UIUtils;

public class MainSettingsActivity extends Activity {
    /**
     * Preference keys that SettingsInfo also reads, so each key string decides where both classes
     * read and write.
     */
    public static String settings_search_history = "search_history";
    /**
     * This is the name of the preferences file, not a key; commonEditSPKernel and
     * SettingsInfo.getCommonSP both open it in private mode.
     */
    public static String settings_sharedPreferences = "settings_sp";
    public static String settings_darkmode = "darkmode";
    /**
     * Code in this file only ever sets this to true, in switchDarkMode, and never reads or clears
     * it.
     */
    public static String settings_darkmode_changed = "darkmode_changed";
    public static String show_webpage_player = "show_webpage_player";
    public static String joinTestVersion = "join_test_version";
    public static String calendarBack = "calendar_back";
    public static String calendarChannel = "calendar_channel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_main);

        // The back arrow only finishes the activity; nothing needs saving on exit because every
        // change is saved as it happens.
        ImageView toolbar_back = findViewById(R.id.main_toolbar_back);
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The status bar is black in dark mode; the white bar used in light mode also needs dark
        // status icons, or they would be white on white.
        if(UIUtils.isDarkMode(this)){
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        }else{
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }

        // The optional "highlight" extra names one row to tint through highLightItem; values are
        // matched literally, so a missing extra or an unknown value highlights nothing.
        String intent_switch = getIntent().getStringExtra("highlight");
        if(intent_switch != null){
            switch (intent_switch){
                case ("search_history"):{
                    highLightItem(this, findViewById(R.id.settings_searchistory_frame));
                    break;
                }
                case ("show_webpage_player"):{
                    highLightItem(this, findViewById(R.id.settings_show_webpage_player_frame));
                    break;
                }
                case ("join_test_program"):{
                    highLightItem(this, findViewById(R.id.settings_join_test_frame));
                    break;
                }
                case ("calendar_channel"):{
                    highLightItem(this, findViewById(R.id.settings_calendar_channel_frame));
                    break;
                }
                case ("calendar_back"):{
                    highLightItem(this, findViewById(R.id.settings_calendar_back_frame));
                    break;
                }
            }
        }

        // Each value is wrapped in a one-element array because the anonymous listeners below can
        // only capture effectively final locals, and the array lets them change the value they
        // compare against. The listeners treat these arrays as the current state, not the switch
        // position.
        boolean[] searchHistory = {SettingsInfo.getSearchHistorySettings(this)};
        boolean[] showWebpagePlayer = {SettingsInfo.getShowWebPagePlayer(this)};
        boolean[] JoinTestProgram = {SettingsInfo.getJoinTestProgram(this)};
        boolean[] CalendarBack = {SettingsInfo.getCalendarBack(this)};
        int[] darkmodeSetting = {SettingsInfo.getDarkModeSettings(this)};
        int[] calendarChannelSetting = {SettingsInfo.getCalendarChannel(this)};

        // The switches are set before any listener is attached. If a listener were attached first,
        // setChecked(true) here would fire it, it would see a stored true and save false, which
        // would turn the setting off every time the screen opens.
        if(searchHistory[0]) ((Switch)findViewById(R.id.settings_searchistory)).setChecked(true);
        if(showWebpagePlayer[0]) ((Switch)findViewById(R.id.settings_show_webpage_player)).setChecked(true);
        // The beta download row is shown only while the user is in the test program; the join
        // listener hides and shows it later.
        if(JoinTestProgram[0]){
            ((Switch)findViewById(R.id.settings_join_test)).setChecked(true);
            findViewById(R.id.settings_beta_version_frame).setVisibility(View.VISIBLE);
        }
        if(CalendarBack[0]) ((Switch)findViewById(R.id.settings_calendar_back)).setChecked(true);
        // Both labels come from the int arrays; a value with no matching case leaves the layout's
        // default text in place.
        setDarkModeText(darkmodeSetting, this);
        setCalendarChannelText(calendarChannelSetting, this);

        // A tap on the row only sets the switch opposite to the stored flag, and the switch's own
        // listener does the saving, so row taps and direct switch taps follow one path.
        findViewById(R.id.settings_searchistory_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(searchHistory[0]){
                    ((Switch)findViewById(R.id.settings_searchistory)).setChecked(false);
                }else{
                    ((Switch)findViewById(R.id.settings_searchistory)).setChecked(true);
                }
            }
        });
        ((Switch)findViewById(R.id.settings_searchistory)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener ignores isChecked and inverts searchHistory[0], so it relies on
                // every call being a real flip. It saves, shows a toast, updates the flag, and
                // then sets the switch to the new value; the switch already holds that value, so
                // CompoundButton does not call the listener again. Example: the flag is true, the
                // user taps, the switch becomes false, and because the flag was true, false is
                // saved and the flag becomes false. As the toast says, turning this off keeps
                // existing history and only stops recording new searches.
                if(searchHistory[0]){
                    switchSearchHistory(MainSettingsActivity.this, false);
                    Toast.makeText(MainSettingsActivity.this, "已记录的搜索不会清除，将停止记录新的搜索事件", Toast.LENGTH_SHORT).show();
                    searchHistory[0] = false;
                    ((Switch)findViewById(R.id.settings_searchistory)).setChecked(false);
                }else{
                    Toast.makeText(MainSettingsActivity.this, "将继续记录新的搜索事件", Toast.LENGTH_SHORT).show();
                    switchSearchHistory(MainSettingsActivity.this, true);
                    searchHistory[0] = true;
                    ((Switch)findViewById(R.id.settings_searchistory)).setChecked(true);
                }
            }
        });

        ((Switch)findViewById(R.id.settings_show_webpage_player)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same invert, save and toast pattern as search history, here for whether the
                // original web page is shown while the player loads.
                if(showWebpagePlayer[0]){
                    switchShowWebpagePlayer(MainSettingsActivity.this, false);
                    Toast.makeText(MainSettingsActivity.this, "加载播放器时不会显示原网页", Toast.LENGTH_SHORT).show();
                    showWebpagePlayer[0] = false;
                    ((Switch)findViewById(R.id.settings_show_webpage_player)).setChecked(false);
                }else{
                    Toast.makeText(MainSettingsActivity.this, "加载播放器时将显示原网页，可能会影响使用体验", Toast.LENGTH_SHORT).show();
                    switchShowWebpagePlayer(MainSettingsActivity.this, true);
                    showWebpagePlayer[0] = true;
                    ((Switch)findViewById(R.id.settings_show_webpage_player)).setChecked(true);
                }
            }
        });
        findViewById(R.id.settings_show_webpage_player_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showWebpagePlayer[0]){
                    ((Switch)findViewById(R.id.settings_show_webpage_player)).setChecked(false);
                }else{
                    ((Switch)findViewById(R.id.settings_show_webpage_player)).setChecked(true);
                }
            }
        });
        ((Switch)findViewById(R.id.settings_join_test)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern. Joining also calls ApplicationCheck.checkUpd right away and
                // reveals the beta download row; leaving hides the row again.
                if(JoinTestProgram[0]){
                    switchJoinTestVersionProgram(MainSettingsActivity.this, false);
                    Toast.makeText(MainSettingsActivity.this, "取消加入测试版体验计划", Toast.LENGTH_SHORT).show();
                    JoinTestProgram[0] = false;
                    ((Switch)findViewById(R.id.settings_join_test)).setChecked(false);
                    findViewById(R.id.settings_beta_version_frame).setVisibility(View.GONE);
                }else{
                    Toast.makeText(MainSettingsActivity.this, "加入测试版体验计划", Toast.LENGTH_SHORT).show();
                    switchJoinTestVersionProgram(MainSettingsActivity.this, true);
                    JoinTestProgram[0] = true;
                    ((Switch)findViewById(R.id.settings_join_test)).setChecked(true);
                    ApplicationCheck.checkUpd(MainSettingsActivity.this);
                    findViewById(R.id.settings_beta_version_frame).setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.settings_join_test_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(JoinTestProgram[0]){
                    ((Switch)findViewById(R.id.settings_join_test)).setChecked(false);
                }else{
                    ((Switch)findViewById(R.id.settings_join_test)).setChecked(true);
                }
            }
        });
        // Opens BrowserActivity with title and url extras for the beta package page; this row is
        // visible only while the user is in the test program.
        LinearLayout beta_version_frame = findViewById(R.id.settings_beta_version_frame);
        beta_version_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainSettingsActivity.this, BrowserActivity.class)
                        .putExtra("title", "获取内测版安装包")
                        .putExtra("url", "http://downloads.example/index.php/archives/729/"));
            }
        });

        ((Switch)findViewById(R.id.settings_calendar_back)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern for the calendar fallback; the toasts tell the user that the change
                // takes effect only after the app restarts.
                if(CalendarBack[0]){
                    switchCalendarBack(MainSettingsActivity.this, false);
                    Toast.makeText(MainSettingsActivity.this, "日历回退功能关闭，重启软件生效", Toast.LENGTH_SHORT).show();
                    CalendarBack[0] = false;
                    ((Switch)findViewById(R.id.settings_calendar_back)).setChecked(false);
                }else{
                    Toast.makeText(MainSettingsActivity.this, "日历回退功能开启，重启软件生效", Toast.LENGTH_SHORT).show();
                    switchCalendarBack(MainSettingsActivity.this, true);
                    CalendarBack[0] = true;
                    ((Switch)findViewById(R.id.settings_calendar_back)).setChecked(true);
                }
            }
        });
        findViewById(R.id.settings_calendar_back_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CalendarBack[0]){
                    ((Switch)findViewById(R.id.settings_calendar_back)).setChecked(false);
                }else{
                    ((Switch)findViewById(R.id.settings_calendar_back)).setChecked(true);
                }
            }
        });

        // The dark-mode picker uses the DayNight alert dialog theme in dark mode and the default
        // theme otherwise. The buttons store 0 for follow system (positive), 1 for always dark
        // (negative) and 2 for always light (neutral), the same values setDarkModeText labels.
        findViewById(R.id.settings_darkmode_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                if(UIUtils.isDarkMode(MainSettingsActivity.this)){
                    builder = new AlertDialog.Builder(MainSettingsActivity.this, R.style.Theme_MaterialComponents_DayNight_Dialog_Alert);
                }else{
                    builder = new AlertDialog.Builder(MainSettingsActivity.this);
                }
                builder.setTitle("深色模式选择");
                builder.setMessage("请选择软件显示的主题样式");
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "跟随系统",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // recreate() runs onCreate again, so setDarkModeText reads the
                                // value just saved and relabels the row.
                                switchDarkMode(MainSettingsActivity.this, 0);
                                recreate();
                            }
                        }
                );

                builder.setNegativeButton(
                        "始终深色",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switchDarkMode(MainSettingsActivity.this, 1);
                                recreate();
                            }
                        }
                );

                builder.setNeutralButton(
                        "始终浅色",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switchDarkMode(MainSettingsActivity.this, 2);
                                recreate();
                            }
                        }
                );

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // The calendar channel picker stores 0 for the domestic CDN (positive) or 1 for the source
        // site (negative), the same values setCalendarChannelText labels, and it has no neutral
        // option. switchCalendarChannel shows the restart toast itself, and recreate() refreshes
        // the label.
        findViewById(R.id.settings_calendar_channel_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                if(UIUtils.isDarkMode(MainSettingsActivity.this)){
                    builder = new AlertDialog.Builder(MainSettingsActivity.this, R.style.Theme_MaterialComponents_DayNight_Dialog_Alert);
                }else{
                    builder = new AlertDialog.Builder(MainSettingsActivity.this);
                }
                builder.setTitle("番剧日历加载渠道选择");
                builder.setMessage("国内CDN加载速度快，但是日历内容可能更新不及时；源站内容保持最新，但是部分网络环境下可能加载日历出错。");
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "国内CDN",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switchCalendarChannel(MainSettingsActivity.this, 0);
                                recreate();
                            }
                        }
                );

                builder.setNegativeButton(
                        "源站",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switchCalendarChannel(MainSettingsActivity.this, 1);
                                recreate();
                            }
                        }
                );

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // In dark mode the toolbar, the row labels and the seven dividers are recoloured one by
        // one; in light mode the layout's own colours stay. A new row or divider needs its own
        // line here to match in dark mode.
        if(UIUtils.isDarkMode(this)){
            ((LinearLayout)findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.black));
            ((LinearLayout)findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView)findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView)findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));

            ((TextView)findViewById(R.id.settings_searchistory_text)).setTextColor(getResources().getColor(R.color.grey_300));
            ((TextView)findViewById(R.id.settings_darkmode_text)).setTextColor(getResources().getColor(R.color.grey_300));
            ((TextView)findViewById(R.id.settings_show_webpage_player_text)).setTextColor(getResources().getColor(R.color.grey_300));
            ((TextView)findViewById(R.id.settings_join_test_text)).setTextColor(getResources().getColor(R.color.grey_300));
            ((TextView)findViewById(R.id.settings_beta_version_text)).setTextColor(getResources().getColor(R.color.grey_300));
            ((TextView)findViewById(R.id.settings_calendar_back_text)).setTextColor(getResources().getColor(R.color.grey_300));
            ((TextView)findViewById(R.id.settings_calendar_channel_text)).setTextColor(getResources().getColor(R.color.grey_300));
            ((LinearLayout)findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
            ((LinearLayout)findViewById(R.id.main_hr_2)).setBackgroundColor(getResources().getColor(R.color.grey_800));
            ((LinearLayout)findViewById(R.id.main_hr_3)).setBackgroundColor(getResources().getColor(R.color.grey_800));
            ((LinearLayout)findViewById(R.id.main_hr_4)).setBackgroundColor(getResources().getColor(R.color.grey_800));
            ((LinearLayout)findViewById(R.id.main_hr_5)).setBackgroundColor(getResources().getColor(R.color.grey_800));
            ((LinearLayout)findViewById(R.id.main_hr_6)).setBackgroundColor(getResources().getColor(R.color.grey_800));
            ((LinearLayout)findViewById(R.id.main_hr_7)).setBackgroundColor(getResources().getColor(R.color.grey_800));

        }
    }
    /**
     * Tints the row grey in dark mode and pale yellow otherwise; the view found by id must really
     * be a LinearLayout, because it is passed in as that type.
     */
    private static void highLightItem(Activity activity, LinearLayout linearLayout){
        if(UIUtils.isDarkMode(activity)){
            linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.grey_800));
        }else{
            linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.yellow_50));
        }
    }
    /**
     * Takes the array rather than an int so it accepts the holder onCreate uses; only 0, 1 and 2
     * set a label, and any other value leaves the text as it was.
     */
    public static void setDarkModeText(int[] setting, Activity activity){
        switch (setting[0]){
            case(0):{
                ((TextView)activity.findViewById(R.id.settings_darkmode)).setText("跟随系统");
                break;
            }
            case (1):{
                ((TextView)activity.findViewById(R.id.settings_darkmode)).setText("始终深色");
                break;
            }
            case (2):{
                ((TextView)activity.findViewById(R.id.settings_darkmode)).setText("始终浅色");
                break;
            }
        }
    }
    /**
     * Only 0 and 1 have labels; any other value leaves the row text unchanged.
     */
    public static void setCalendarChannelText(int[] setting, Activity activity){
        switch (setting[0]){
            case(0):{
                ((TextView)activity.findViewById(R.id.settings_calendar_channel)).setText("国内CDN");
                break;
            }
            case (1):{
                ((TextView)activity.findViewById(R.id.settings_calendar_channel)).setText("源站");
                break;
            }
        }
    }
    /**
     * Writes the choice and then the changed flag, each through its own editor and commit, so they
     * are saved as two separate writes.
     */
    public static void switchDarkMode(Activity activity, int value){
        commonEditSP(activity, settings_darkmode, value);
        commonEditSP(activity, settings_darkmode_changed, true);
    }
    /**
     * Saves the channel and always shows the restart toast, so the dialog handlers need no toast
     * of their own.
     */
    public static void switchCalendarChannel(Activity activity, int value){
        commonEditSP(activity, calendarChannel, value);
        Toast.makeText(activity, "更改成功，重启软件即可生效", Toast.LENGTH_SHORT).show();
    }
    /**
     * The four boolean helpers each write one key through commonEditSP and touch neither the
     * switches nor the in-memory arrays.
     */
    public static void switchSearchHistory(Activity activity, boolean value){
        commonEditSP(activity, settings_search_history, value);
    }
    public static void switchShowWebpagePlayer(Activity activity, boolean value){
        commonEditSP(activity, show_webpage_player, value);
    }
    public static void switchJoinTestVersionProgram(Activity activity, boolean value){
        commonEditSP(activity, joinTestVersion, value);
    }
    public static void switchCalendarBack(Activity activity, boolean value){
        commonEditSP(activity, calendarBack, value);
    }
    /**
     * Each call opens a new editor, and commit() writes to disk synchronously on the calling
     * thread, here the UI thread; its boolean success result is ignored.
     */
    public static void commonEditSP(Activity activity, String key, boolean value){
        SharedPreferences.Editor prefs = commonEditSPKernel(activity);
        prefs.putBoolean(key, value);
        prefs.commit();
    }
    /**
     * This int overload is used for dark mode and the calendar channel. SettingsInfo reads those
     * keys with getInt, so a boolean saved under either key would make that read throw
     * ClassCastException.
     */
    public static void commonEditSP(Activity activity, String key, int value){
        SharedPreferences.Editor prefs = commonEditSPKernel(activity);
        prefs.putInt(key, value);
        prefs.commit();
    }

    /**
     * MODE_PRIVATE is the constant inherited from Context; this opens the same file as
     * SettingsInfo.getCommonSP.
     */
    public static SharedPreferences.Editor commonEditSPKernel(Activity activity){
        return activity.getSharedPreferences(settings_sharedPreferences, MODE_PRIVATE).edit();
    }
}
