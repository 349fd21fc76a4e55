/*
 * Keeps one random UUID per install in static_files/uuid.txt under the internal files directory.
 * getStaticUUID reads the stored value back, and only when that file is absent calls
 * makeStaticUUID, which generates a new UUID, writes it and returns it.
 */
package m20.bgm.downloader.utils;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class StaticUUIDUtils {

    /**
     * 获取UUID（在内部文件目录的 static_files/uuid.txt 文件中），不存在时新建
     * @param context: 上下文
     * @return UUID的String类型
     */
    public static String getStaticUUID(Context context){
        if(FileUtils.FileExists(FileUtils.getInternalFilesDirectory(context) + "static_files/uuid.txt")){
            // Newlines are stripped so a trailing line break in the file never becomes part of the
            // returned ID.
            return FileUtils.getFileContent(new File(FileUtils.getInternalFilesDirectory(context) + "static_files/uuid.txt")).replace("\n", "");
        }else{
            return makeStaticUUID(context);
        }
    }

    /**
     * 创建UUID并写入文件
     * @param context: 上下文，用于获取内部文件目录
     * @return 创建好的UUID在String中的形式
     */
    private static String makeStaticUUID(Context context){
        UUID uuid = UUID.randomUUID();
        FileUtils.clearCacheFile(context,  "static_files/uuid.txt", FileUtils.getInternalFilesDirectory(context));
        FileUtils.writeDataToFile(uuid.toString() , FileUtils.getInternalFilesDirectory(context), "static_files/uuid.txt");
        // The in-memory value is returned rather than re-read, so if the write leaves no file, the
        // next call generates a different UUID.
        return uuid.toString();
    }
}
