/*
 * Fills the home screen's anime info text from the anime_info entry of MainPageData and greys it
 * in dark mode.
 */
package m20.bgm.downloader.utils;

import android.app.Activity;
import android.widget.TextView;

import m20.bgm.downloader.R;

/** 首页动漫资讯 */
public class AnimeInfoUtils {

    public static void showAnimeInfo(Activity activity) {
        TextView content = activity.findViewById(R.id.main_anime_info_content);
        content.setText(MainPageData.get(activity).get("anime_info").getAsString());
        // In light mode the text keeps the colour set by the layout.
        if (UIUtils.isDarkMode(activity)) {
            content.setTextColor(activity.getResources().getColor(R.color.grey_500));
        }
    }
}
