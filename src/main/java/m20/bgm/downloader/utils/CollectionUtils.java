/*
 * Binds KeywordTableUtils to the collection table and column of CollectionDatabaseHelper, so
 * inherited insert, query and remove calls read and write that table.
 */
package m20.bgm.downloader.utils;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import m20.bgm.downloader.utils.db.CollectionDatabaseHelper;
import m20.bgm.downloader.utils.db.KeywordTableUtils;

/** 我的收藏，存于 collection.db，列名 BGM_NAME */
public class CollectionUtils extends KeywordTableUtils {

    public CollectionUtils() {
        super(CollectionDatabaseHelper.KeywordTableName, CollectionDatabaseHelper.KeywordTableBgmName);
    }

    @Override
    protected SQLiteOpenHelper open(Context context) {
        return new CollectionDatabaseHelper(context);
    }
}
