/*
 * Builds and opens the app-private SQLite file waitingwatch.db. onCreate runs only when the file
 * is new and makes keyword_table, with an ID column and a required WAITING_CONTENT text column.
 * The public constants give callers the file, table and column names.
 */
package m20.bgm.downloader.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WaitingWatchDatabaseHelper extends SQLiteOpenHelper
{
    public static final String DBName = "waitingwatch.db";
    public static final String KeywordTableName = "keyword_table";
    public static final String KeywordTableID = "ID";
    public static final String KeywordTableBgmName = "WAITING_CONTENT";
    public static final int DBVersion = 1;
    public WaitingWatchDatabaseHelper(Context context)
    {
        super(context, DBName, null, DBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // INT keeps ID from aliasing the rowid, so SQLite does not assign ID values itself.
        String createTableSQL = "create table " + KeywordTableName + "(" + KeywordTableID + " INT PRIMARY KEY," + KeywordTableBgmName + " " + "TEXT NOT NULL)";
        sqLiteDatabase.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1)
    {

    }
}
