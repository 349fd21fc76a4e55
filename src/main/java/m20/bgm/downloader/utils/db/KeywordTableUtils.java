/*
 * Subclasses supply the table and column names and an open helper. Every operation opens a new
 * helper, takes its writable database and then inserts, queries or deletes by exact string match
 * on the single column.
 */
package m20.bgm.downloader.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** 一个 DatabaseHelper 中单列表格的读写：插入、查询（新的在前）和按内容删除 */
public abstract class KeywordTableUtils {
    private final String table;
    private final String column;

    protected KeywordTableUtils(String table, String column) {
        this.table = table;
        this.column = column;
    }

    protected abstract SQLiteOpenHelper open(Context context);

    protected SQLiteDatabase database(Context context) {
        return open(context).getWritableDatabase();
    }

    public void insertKeyword(String keyword, Context context) {
        ContentValues values = new ContentValues();
        values.put(column, keyword);
        database(context).insert(table, null, values);
    }

    public Cursor queryKeyword(Context context) {
        // All columns are returned, newest insert first by rowid; the caller must close the
        // cursor.
        return database(context).query(table, null, null, null, null, null, "rowid DESC");
    }

    public void removeKeyword(String keyword, Context context) {
        // Every row equal to keyword is removed, so duplicates go together, and no match is a
        // no-op.
        database(context).delete(table, column + " = ?", new String[]{keyword});
    }

    protected void replaceKeyword(Context context, String newKeyword, String oldKeyword) {
        ContentValues values = new ContentValues();
        values.put(column, newKeyword);
        database(context).update(table, values, column + " = ?", new String[]{oldKeyword});
    }

    protected void clear(Context context) {
        database(context).delete(table, null, null);
    }
}
