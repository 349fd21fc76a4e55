/*
 * Binds KeywordTableUtils to the search history table of SearchHistoryDatabaseHelper and exposes
 * the protected clear as clearTable.
 */
package m20.bgm.downloader.utils;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import m20.bgm.downloader.utils.db.SearchHistoryDatabaseHelper;
import m20.bgm.downloader.utils.db.KeywordTableUtils;

/** 搜索历史，存于 searchistory.db，列名 KEYWORD */
public class SearchHistoryUtils extends KeywordTableUtils {

    public SearchHistoryUtils() {
        super(SearchHistoryDatabaseHelper.KeywordTableName, SearchHistoryDatabaseHelper.KeywordTableBgmName);
    }

    @Override
    protected SQLiteOpenHelper open(Context context) {
        return new SearchHistoryDatabaseHelper(context);
    }

    public void clearTable(Context context) {
        // Deletes every row of the history table but keeps the table itself.
        clear(context);
    }
}
