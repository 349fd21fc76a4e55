/*
 * Window and theme helpers: isDarkMode combines the saved darkmode setting with the system night
 * flag, and the status bar helpers change window flags and system UI visibility bits.
 * setTranslucentStatus replaces all visibility flags, so the icon-colour helpers, which only add
 * or clear the light-status-bar bit on the current value, must run after it.
 */
package m20.bgm.downloader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import m20.bgm.downloader.settings.MainSettingsActivity;

public class UIUtils {

    /**
     * 是否处于夜间模式：settings_sp 的 darkmode 为 0 时跟随系统，1 总是夜间，2 总是日间
     */
    public static boolean isDarkMode(Activity activity) {
        int mode = activity.getSharedPreferences(MainSettingsActivity.settings_sharedPreferences, Context.MODE_PRIVATE)
                .getInt(MainSettingsActivity.settings_darkmode, 0);
        if (mode == 1) return true;
        if (mode == 2) return false;
        // Any value other than 1 or 2, including the default 0, follows the system night bits
        // masked out of uiMode.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The status bar colour only takes effect when the window draws the system bar
        // backgrounds, so this flag is set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /** 状态栏图标和文字改为深色 */
    public static void setStatusBarFontIconDark(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** 状态栏图标和文字改为浅色 */
    public static void setStatusBarFontIconLight(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** 透明状态栏，内容绘制到状态栏下方 */
    public static void setTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        // setStatusBarColor has no effect while FLAG_TRANSLUCENT_STATUS is set, so the flag is
        // cleared before the transparent colour is applied.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setStatusBarColor(activity, Color.TRANSPARENT);
    }

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Reads the platform's own status_bar_height dimension from system resources; if the
        // identifier is not found, the result is 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static Drawable getSelectableItemBackground(Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Drawable drawable = typedArray.getDrawable(0);
        // The TypedArray must be recycled after use; the drawable comes from the context's theme,
        // so it matches that theme's pressed highlight.
        typedArray.recycle();
        return drawable;
    }
}
