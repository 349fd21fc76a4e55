/*
 * Builds and opens the app-private SQLite file collection.db. SQLiteOpenHelper calls onCreate
 * once, when the file does not exist yet, to make a table with an ID column and a required text
 * column; callers use the public constants to name these.
 */
package m20.bgm.downloader.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CollectionDatabaseHelper extends SQLiteOpenHelper
{
    public static final String DBName = "collection.db";
    public static final String KeywordTableName = "keyword_table";
    public static final String KeywordTableID = "ID";
    public static final String KeywordTableBgmName = "BGM_NAME";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on an existing file
     * instead of onCreate.
     */
    public static final int DBVersion = 1;
    public CollectionDatabaseHelper(Context context)
    {
        super(context, DBName, null, DBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // Declaring ID as INT rather than INTEGER means it does not alias the rowid, so SQLite
        // does not generate its values.
        String createTableSQL = "create table " + KeywordTableName + "(" + KeywordTableID + " INT PRIMARY KEY," + KeywordTableBgmName + " " + "TEXT NOT NULL)";
        sqLiteDatabase.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1)
    {

    }
}
