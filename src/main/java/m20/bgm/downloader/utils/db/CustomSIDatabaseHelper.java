/*
 * Builds and opens the app-private SQLite file customsi.db. onCreate runs only when that file is
 * first created and makes the custom_si table with an ID column and a required SI_INFO text
 * column; the public constants carry these names to callers.
 */
package m20.bgm.downloader.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CustomSIDatabaseHelper extends SQLiteOpenHelper
{
    public static final String DBName = "customsi.db";
    public static final String KeywordTableName = "custom_si";
    public static final String KeywordTableID = "ID";
    public static final String KeywordTableBgmName = "SI_INFO";
    public static final int DBVersion = 1;
    public CustomSIDatabaseHelper(Context context)
    {
        super(context, DBName, null, DBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // ID is INT, not INTEGER, so it is not the rowid alias and SQLite never fills it in by
        // itself.
        String createTableSQL = "create table " + KeywordTableName + "(" + KeywordTableID + " INT PRIMARY KEY," + KeywordTableBgmName + " " + "TEXT NOT NULL)";
        sqLiteDatabase.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1)
    {
        
    }
}
