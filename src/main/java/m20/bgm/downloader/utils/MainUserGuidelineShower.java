/*
 * Keeps two one-time flags in the user_guideline preferences. The welcome dialog shows only while
 * its flag is unset. The search hint flag is read by isFirstActionSearch and set by
 * showSearchNetworkHint, so callers check first and show the hint only when it returns true. Both
 * dialogs share the dark-aware builder.
 */
package m20.bgm.downloader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import m20.bgm.downloader.R;

/** 用户指南：首次启动和首次搜索时各提示一次 */
public class MainUserGuidelineShower {
    private static final String sp = "user_guideline";
    private static final String guidelineShown = "guideline_shown";
    private static final String searchHintShown = "search_network_hint_shown";

    public static void showUserGuideline(Activity activity) {
        if (prefs(activity).getBoolean(guidelineShown, false)) return;
        // The flag is committed before the dialog is built, so the welcome shows at most once even
        // if the activity closes while it is up.
        prefs(activity).edit().putBoolean(guidelineShown, true).commit();
        dialog(activity, "欢迎使用", "点击右上角的搜索图标搜索番剧，左上角的菜单里有稍后再看、我的收藏、搜索历史和设置。\n\n首页下方是每周的番剧日历，点击番剧即可搜索。");
    }

    public static boolean isFirstActionSearch(Activity activity) {
        return !prefs(activity).getBoolean(searchHintShown, false);
    }

    public static void showSearchNetworkHint(Activity activity) {
        prefs(activity).edit().putBoolean(searchHintShown, true).commit();
        dialog(activity, "网络提示", "搜索源均为第三方网站，标题为绿色的搜索源可以连接，红色的暂时无法连接。\n\n请再次点击搜索源开始搜索。");
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(sp, Context.MODE_PRIVATE);
    }

    private static void dialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = UIUtils.isDarkMode(activity)
                ? new AlertDialog.Builder(activity, R.style.Theme_MaterialComponents_DayNight_Dialog_Alert)
                : new AlertDialog.Builder(activity);
        builder.setTitle(title).setMessage(message).setPositiveButton("知道了", null).create().show();
    }
}
