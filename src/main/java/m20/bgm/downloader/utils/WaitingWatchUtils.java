/*
 * Binds KeywordTableUtils to the watch-later table. Each entry is a JSON string with keys id, si,
 * name and link, built by createWWCFormat and read back one field at a time by getWWCFormatResult.
 */
package m20.bgm.downloader.utils;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import m20.bgm.downloader.utils.db.WaitingWatchDatabaseHelper;
import m20.bgm.downloader.utils.db.KeywordTableUtils;

/** 稍后再看，存于 waitingwatch.db，列名 WAITING_CONTENT；每条为 createWWCFormat 生成的数据 */
public class WaitingWatchUtils extends KeywordTableUtils {

    public WaitingWatchUtils() {
        super(WaitingWatchDatabaseHelper.KeywordTableName, WaitingWatchDatabaseHelper.KeywordTableBgmName);
    }

    @Override
    protected SQLiteOpenHelper open(Context context) {
        return new WaitingWatchDatabaseHelper(context);
    }

    /** 一条稍后再看记录：编号、来源、名称和链接 */
    public String createWWCFormat(double id, String source, String name, String link) {
        JsonObject data = new JsonObject();
        // id is a double, so it is stored as a JSON number; reading it back with getAsString gives
        // text such as "3.0" for 3.
        data.addProperty("id", id);
        data.addProperty("si", source);
        data.addProperty("name", name);
        data.addProperty("link", link);
        return data.toString();
    }

    /** 取出 createWWCFormat 记录的一项：key 为 "name"、"si" 或 "link" */
    public static String getWWCFormatResult(String data, String key) {
        // The whole string is parsed again for each key, and a missing key fails in getAsString.
        return JsonParser.parseString(data).getAsJsonObject().get(key).getAsString();
    }
}
