/*
 * Packs a custom search source into one JSON object string with keys name, link and script, and
 * reads each field back by parsing that string again on every getter call.
 */
package m20.bgm.downloader.utils;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** 自定义搜索源数据：名称、网址和脚本存为一条 JSON 文本 */
public class CustomSIParser {

    public static String genericSIData(String name, String link, String script, Activity activity) {
        JsonObject data = new JsonObject();
        data.addProperty("name", name);
        data.addProperty("link", link);
        data.addProperty("script", script);
        return data.toString();
    }

    public static String getSIName(String data) {
        return get(data, "name");
    }

    public static String getSILink(String data) {
        return get(data, "link");
    }

    public static String getSIScript(String data) {
        return get(data, "script");
    }

    private static String get(String data, String key) {
        // Throws if data is not a JSON object; a missing key gives null from get, so getAsString
        // then fails.
        return JsonParser.parseString(data).getAsJsonObject().get(key).getAsString();
    }
}
