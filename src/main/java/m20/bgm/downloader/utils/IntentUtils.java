/*
 * Hands a URL to whatever app handles ACTION_VIEW for it, outside this app's own browser screen.
 */
package m20.bgm.downloader.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

    /** 用外部浏览器打开链接 */
    public static void openUrl(String url, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
