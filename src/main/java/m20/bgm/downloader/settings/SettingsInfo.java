/*
 * Reads each setting from the private preferences file that MainSettingsActivity writes, using
 * that class's key names, and returns a default when a key has never been saved. The defaults are
 * search history on, and web page player, test program and calendar fallback off. Dark mode
 * defaults to 0, follow system, and the calendar channel to 0, the domestic CDN. getCommonSP opens
 * the file again on every read.
 */
package m20.bgm.downloader.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SettingsInfo {
    public static boolean getSearchHistorySettings(Activity activity){
        return getCommonSP(activity).getBoolean(MainSettingsActivity.settings_search_history, true);
    }
    public static int getDarkModeSettings(Activity activity){
        return getCommonSP(activity).getInt(MainSettingsActivity.settings_darkmode,0);
    }
    public static boolean getShowWebPagePlayer(Activity activity){
        return getCommonSP(activity).getBoolean(MainSettingsActivity.show_webpage_player, false);
    }
    public static boolean getJoinTestProgram(Activity activity){
        return getCommonSP(activity).getBoolean(MainSettingsActivity.joinTestVersion, false);
    }
    public static boolean getCalendarBack(Activity activity){
        return getCommonSP(activity).getBoolean(MainSettingsActivity.calendarBack, false);
    }
    public static int getCalendarChannel(Activity activity){
        return getCommonSP(activity).getInt(MainSettingsActivity.calendarChannel, 0);
    }
    public static SharedPreferences getCommonSP(Activity activity){
        return activity.getSharedPreferences(MainSettingsActivity.settings_sharedPreferences, Context.MODE_PRIVATE);
    }
}
