/*
 * Counts app launches in static_files/start_times.txt. Each getStartTimes call reads the stored
 * count, adds one, saves it through writeStartTimes and returns it, and it starts at 1 when the
 * file is missing. Calling it more than once per launch inflates the count.
 */
package m20.bgm.downloader.utils.advertise;

import android.content.Context;

import java.io.File;

import m20.bgm.downloader.utils.FileUtils;

public class StartTimesCounter {

    /**
     * 每启动一次增加计数，并返回当前启动次数。
     * @param context:上下文
     *
     * @return int:计数
     */
    public static int getStartTimes(Context context){
        int saveNum=1;
        if(FileUtils.FileExists(FileUtils.getInternalFilesDirectory(context) + "static_files/start_times.txt")){
            // Example: a file holding "4\n" gives 5. Content that isn't a number makes parseInt
            // throw NumberFormatException.
            saveNum=Integer.parseInt(FileUtils.getFileContent(new File(FileUtils.getInternalFilesDirectory(context) + "static_files/start_times.txt")).replace("\n", "")) + 1;
            writeStartTimes(context,saveNum);
        }else{
            writeStartTimes(context,saveNum);
        }
        return saveNum;
    }

    private static void writeStartTimes(Context context,int num){
        // The file is cleared, then the count is written as plain decimal text, the same form
        // getStartTimes parses.
        FileUtils.clearCacheFile(context, "static_files/start_times.txt", FileUtils.getInternalFilesDirectory(context));
        FileUtils.writeDataToFile(num+"", FileUtils.getInternalFilesDirectory(context), "static_files/start_times.txt");
    }

}
