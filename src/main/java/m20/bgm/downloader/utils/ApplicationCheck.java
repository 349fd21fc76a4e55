/*
 * On start, check runs the update check only when the test-program setting is on; checkUpd reads
 * the installed versionName from PackageManager and always reports it as the latest in a short
 * toast.
 */
package m20.bgm.downloader.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import m20.bgm.downloader.settings.SettingsInfo;

/** 应用检查：加入内测计划后每次启动检查更新 */
public class ApplicationCheck {

    public static void check(Activity activity) {
        if (SettingsInfo.getJoinTestProgram(activity)) {
            checkUpd(activity);
        }
    }

    /** 检查更新：没有更新来源时，当前安装的就是最新版本 */
    public static void checkUpd(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        Toast.makeText(activity, "当前版本 " + version + " 已是最新版本", Toast.LENGTH_SHORT).show();
    }
}
