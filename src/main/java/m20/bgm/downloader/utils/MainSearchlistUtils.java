/*
 * Fills the hot search flexbox with one clickable TextView per string in the hot_search array of
 * MainPageData. Each view starts SearchActivity with its own text as the keyword extra, and text
 * colours follow the dark mode flag.
 */
package m20.bgm.downloader.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.JsonElement;

import m20.bgm.downloader.R;
import m20.bgm.downloader.SearchActivity;

/** 首页热搜榜：点击一项即在搜索页搜索它 */
public class MainSearchlistUtils {

    public static void configSearchlist(Activity activity) {
        FlexboxLayout list = activity.findViewById(R.id.main_hot_search_list);
        boolean dark = UIUtils.isDarkMode(activity);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.dp8);
        for (JsonElement item : MainPageData.get(activity).getAsJsonArray("hot_search")) {
            // Each array entry must be a JSON string; getAsString fails on an object entry.
            String keyword = item.getAsString();
            TextView text = new TextView(activity);
            text.setText(keyword);
            // Horizontal padding is twice the vertical one; both come from the dp8 dimension.
            text.setPadding(padding * 2, padding, padding * 2, padding);
            text.setTextColor(activity.getResources().getColor(dark ? R.color.grey_400 : R.color.grey_800));
            text.setBackground(UIUtils.getSelectableItemBackground(activity));
            text.setOnClickListener(v -> activity.startActivity(new Intent(activity, SearchActivity.class).putExtra("keyword", keyword)));
            list.addView(text);
        }
        // Only the title is recoloured here, because the items already took their colour from the
        // same flag above.
        if (dark) {
            ((TextView) activity.findViewById(R.id.main_hot_search_title)).setTextColor(activity.getResources().getColor(R.color.grey_400));
        }
    }
}
