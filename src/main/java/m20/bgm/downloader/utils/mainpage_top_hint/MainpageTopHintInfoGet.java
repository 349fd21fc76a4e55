/*
 * Reads the top_hint object of MainPageData into MainpageTopHintJSONUtils with Gson and shows its
 * message unless a cancel flag for its hint id is stored. Closing the hint records that flag.
 */
package m20.bgm.downloader.utils.mainpage_top_hint;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.MainPageData;

/** 首页顶部提示：显示未被关闭过的提示，关闭后同一编号的提示不再显示 */
public class MainpageTopHintInfoGet {
    private static final String sp = "mainpage_top_hint";

    public static void getInfo(Activity activity) {
        MainpageTopHintJSONUtils hint = hint(activity);
        // The key is "cancel_" plus the id, so a hint with a new id shows again after an older one
        // was closed.
        if (prefs(activity).getBoolean("cancel_" + hint.getHint_id(), false)) return;
        ((TextView) activity.findViewById(R.id.mainpage_top_hint_msg)).setText(hint.getHint_msg());
        activity.findViewById(R.id.mainpage_top_hint_msg_frame).setVisibility(View.VISIBLE);
    }

    public static void setCancelInfo(Activity activity) {
        // The hint is read again here, so the saved id is the one in the current mainpage.json.
        prefs(activity).edit().putBoolean("cancel_" + hint(activity).getHint_id(), true).commit();
    }

    private static MainpageTopHintJSONUtils hint(Activity activity) {
        return new Gson().fromJson(MainPageData.get(activity).get("top_hint"), MainpageTopHintJSONUtils.class);
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(sp, Context.MODE_PRIVATE);
    }
}
