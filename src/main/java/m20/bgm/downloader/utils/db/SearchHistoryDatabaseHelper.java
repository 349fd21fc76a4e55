/*
 * Builds and opens the app-private SQLite file searchistory.db. On first creation onCreate makes
 * keyword_table, with an ID column and a required KEYWORD text column.
 */
package m20.bgm.downloader.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchHistoryDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Each helper opens its own file, so this keyword_table does not clash with the tables of the
     * same name in collection.db and waitingwatch.db.
     */
    public static final String DBName = "searchistory.db";
    public static final String KeywordTableName = "keyword_table";
    public static final String KeywordTableID = "ID";
    public static final String KeywordTableBgmName = "KEYWORD";
    public static final int DBVersion = 1;
    public SearchHistoryDatabaseHelper(Context context)
    {
        super(context, DBName, null, DBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // With INT instead of INTEGER, ID does not alias the rowid and gets no automatic values.
        String createTableSQL = "create table " + KeywordTableName + "(" + KeywordTableID + " INT PRIMARY KEY," + KeywordTableBgmName + " " + "TEXT NOT NULL)";
        sqLiteDatabase.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1)
    {

    }
}
