/*
 * Saves one cookie string in a private SharedPreferences file and reads it back, so both methods
 * must use the same file and key names below.
 */
package m20.bgm.downloader.searchlist.utils;

import android.app.Activity;
import android.content.SharedPreferences;

public class ImomoeCookieStorageUtils {
    public static String spFileName = "imomoe_cookie_storage";
    public static String spCookieStorage = "cookie_content";
    public static String getCookieStorage(Activity activity){
        SharedPreferences sharedPreferences = activity.getSharedPreferences(spFileName,activity.MODE_PRIVATE);
        // Returns an empty string when no cookie has been saved yet.
        return sharedPreferences.getString(spCookieStorage,"");
    }
    public static void setCookieStorage(String cookieContent, Activity activity){
        SharedPreferences sharedPreferences = activity.getSharedPreferences(spFileName,activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(spCookieStorage,cookieContent);
        // commit writes to disk synchronously, so a read right after this sees the new value.
        editor.commit();

    }
}
