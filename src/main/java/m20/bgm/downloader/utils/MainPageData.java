/*
 * Reads assets/mainpage.json through ModuleOpener and parses it into a fresh JsonObject on every
 * call; the banner, hot search and top hint code each call it separately.
 */
package m20.bgm.downloader.utils;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import m20.bgm.downloader.searchlist.module_scriptor.ModuleOpener;

/** 首页内容（横幅、顶部提示、热搜榜、动漫资讯），随应用打包在 assets/mainpage.json */
public class MainPageData {

    public static JsonObject get(Activity activity) {
        return JsonParser.parseString(ModuleOpener.getAssetsStringData_freePath(activity, "mainpage.json")).getAsJsonObject();
    }
}
