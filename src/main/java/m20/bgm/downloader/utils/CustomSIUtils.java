/*
 * Binds KeywordTableUtils to the custom search source table of CustomSIDatabaseHelper, where each
 * row holds one CustomSIParser string.
 */
package m20.bgm.downloader.utils;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import m20.bgm.downloader.utils.db.CustomSIDatabaseHelper;
import m20.bgm.downloader.utils.db.KeywordTableUtils;

/** 自定义搜索源，存于 customsi.db，列名 SI_INFO；每条为 CustomSIParser 生成的数据 */
public class CustomSIUtils extends KeywordTableUtils {

    public CustomSIUtils() {
        super(CustomSIDatabaseHelper.KeywordTableName, CustomSIDatabaseHelper.KeywordTableBgmName);
    }

    @Override
    protected SQLiteOpenHelper open(Context context) {
        return new CustomSIDatabaseHelper(context);
    }

    /** 用新数据替换旧数据 */
    public void editCustomSI(Activity activity, String newData, String oldData) {
        // Matching is on the whole old string, so every row equal to oldData is rewritten, and
        // nothing changes when none match.
        replaceKeyword(activity, newData, oldData);
    }
}
