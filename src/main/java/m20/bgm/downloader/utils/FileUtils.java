/*
 * Small helpers around app storage: directory paths come back ending in "/" so callers can join
 * them to relative paths by plain concatenation, as clearCacheFile and writeDataToFile do with
 * baseDirectory + relativePath.
 */
package m20.bgm.downloader.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    public static boolean FileExists(String path) {
        return new File(path).exists();
    }

    /** 内部文件目录，以 "/" 结尾 */
    public static String getInternalFilesDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /** 缓存目录下的子目录，以 "/" 结尾 */
    public static String getCacheDirectory(Context context, String subDirectory) {
        String path = context.getCacheDir().getAbsolutePath() + "/" + subDirectory;
        // The slash is added only when missing: subDirectory "img" gives ".../cache/img/", and
        // "img/" is not doubled.
        return path.endsWith("/") ? path : path + "/";
    }

    public static String getFileContent(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error gives an empty string, which callers cannot tell apart from an empty
            // file.
            return "";
        }
    }

    public static void clearCacheFile(Context context, String relativePath, String baseDirectory) {
        new File(baseDirectory + relativePath).delete();
    }

    /** 写入文件，缺少的目录会被创建 */
    public static void writeDataToFile(String data, String baseDirectory, String relativePath) {
        File file = new File(baseDirectory + relativePath);
        // The parent directories must exist before FileOutputStream opens the file; an existing
        // file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
