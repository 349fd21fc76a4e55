package m20.bgm.downloader.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Readers for the settings written by MainSettingsActivity. Missing keys return defaults: search
 * history on, other toggles off, and dark mode and calendar channel 0 (follow system, domestic
 * CDN).
 */
public class SettingsInfo {
    public static boolean getSearchHistorySettings(Activity activity){
        // The one-element arrays only hold the value read. Returning it directly behaves the same.
        boolean[] bool = {getCommonSP(activity).getBoolean(MainSettingsActivity.settings_search_history, true)};
        return bool[0];
    }
    public static int getDarkModeSettings(Activity activity){
        int[] integer = {getCommonSP(activity).getInt(MainSettingsActivity.settings_darkmode,0)};
        return integer[0];
    }
    public static boolean getShowWebPagePlayer(Activity activity){
        boolean[] bool = {getCommonSP(activity).getBoolean(MainSettingsActivity.show_webpage_player, false)};
        return bool[0];
    }
    public static boolean getJoinTestProgram(Activity activity){
        boolean[] bool = {getCommonSP(activity).getBoolean(MainSettingsActivity.joinTestVersion, false)};
        return bool[0];
    }
    public static boolean getCalendarBack(Activity activity){
        boolean[] bool = {getCommonSP(activity).getBoolean(MainSettingsActivity.calendarBack, false)};
        return bool[0];
    }
    public static int getCalendarChannel(Activity activity){
        int[] bool = {getCommonSP(activity).getInt(MainSettingsActivity.calendarChannel, 0)};
        return bool[0];
    }
    public static SharedPreferences getCommonSP(Activity activity){
        return activity.getSharedPreferences(MainSettingsActivity.settings_sharedPreferences, Context.MODE_PRIVATE);
    }
}
