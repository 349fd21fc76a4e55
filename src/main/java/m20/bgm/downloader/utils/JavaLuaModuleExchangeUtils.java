package m20.bgm.downloader.utils;

import android.app.Activity;
import android.widget.Toast;

/** 运行 Lua 模块：请求为 "&lt;id&gt;模块&lt;/id&gt;关键词&lt;dark&gt;true|false&lt;/dark&gt;" */
public class JavaLuaModuleExchangeUtils {

    public static void runLuaModule(Activity activity, String request) {
        Toast.makeText(activity, "Lua 模块暂不可用", Toast.LENGTH_SHORT).show();
    }
}
