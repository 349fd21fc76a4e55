/*
 * Builds one white-on-blue TextView per entry of the banner array in MainPageData, reading each
 * entry's title and action strings, and makes the banner row visible afterwards. A tap passes the
 * entry's action to a new BannerClickAction together with activity, while context supplies the
 * views and colours.
 */
package m20.bgm.downloader.utils.banner;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.MainPageData;

/** 首页横幅：每项显示标题，点击交给 BannerClickAction 处理其动作 */
public class MainBannerShower {

    public static void showBanner(Activity activity, Activity context) {
        LinearLayout banner = activity.findViewById(R.id.main_banner);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.dp10);
        for (JsonElement element : MainPageData.get(activity).getAsJsonArray("banner")) {
            JsonObject item = element.getAsJsonObject();
            TextView text = new TextView(context);
            text.setText(item.get("title").getAsString());
            text.setTextColor(context.getResources().getColor(R.color.white));
            text.setBackgroundColor(context.getResources().getColor(R.color.blue_600));
            text.setGravity(Gravity.CENTER);
            // Vertical padding is three times dp10 and horizontal padding twice; the margins put
            // dp10 left, above and below each item, with none on the right.
            text.setPadding(padding * 2, padding * 3, padding * 2, padding * 3);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding, padding, 0, padding);
            // Read here, once per entry, so each listener keeps the action of its own entry.
            String action = item.get("action").getAsString();
            text.setOnClickListener(v -> new BannerClickAction().taskAction(activity, action));
            banner.addView(text, params);
        }
        banner.setVisibility(View.VISIBLE);
    }
}
