/*
 * Splits a tagged request into module id, keyword and dark flag, loads lua_modules/<id>.lua from
 * assets and runs it with LuaJ on a new thread, so runLuaModule returns before the script ends.
 * The script reaches the app only through the globals and the app table built here: app.get runs
 * on the script's thread, while toasts and the result dialog are posted to the UI thread.
 */
package m20.bgm.downloader.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.IOException;
import java.net.URLEncoder;

import m20.bgm.downloader.BrowserActivity;
import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.module_scriptor.ModuleOpener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 运行 Lua 模块：请求为 "&lt;id&gt;模块&lt;/id&gt;关键词&lt;dark&gt;true|false&lt;/dark&gt;"。
 * 模块是 assets 中的 lua_modules/&lt;模块&gt;.lua，在后台线程中以 LuaJ 运行，全局变量 keyword、dark，
 * 以及 app 表：app.get(url) 返回网页文本（失败为 nil），app.encode(文本) 做网址编码，app.toast(文本)，
 * app.list(标题, 名称表, 链接表) 列出结果，点按的结果在应用内浏览器中打开。
 */
public class JavaLuaModuleExchangeUtils {

    public static void runLuaModule(Activity activity, String request) {
        // With request "<id>demo</id>海贼王<dark>true</dark>", id is "demo", the text between the
        // first <id> and the first </id>.
        String id = request.substring(request.indexOf("<id>") + 4, request.indexOf("</id>"));
        // Ending at the last <dark> keeps a keyword intact even if it contains that tag; the
        // example gives "海贼王".
        String keyword = request.substring(request.indexOf("</id>") + 5, request.lastIndexOf("<dark>"));
        // Any ending other than "<dark>true</dark>" means light mode.
        boolean dark = request.endsWith("<dark>true</dark>");
        String script = ModuleOpener.getAssetsStringData_freePath(activity, "lua_modules/" + id + ".lua");

        Globals globals = JsePlatform.standardGlobals();
        globals.set("keyword", keyword);
        globals.set("dark", LuaValue.valueOf(dark));
        LuaTable app = new LuaTable();
        app.set("get", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue url) {
                // Blocks the script's thread until the page arrives; each request carries a
                // desktop browser User-Agent.
                Request get = new Request.Builder().url(url.tojstring())
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.93 Safari/537.36")
                        .build();
                try (Response response = new OkHttpClient().newCall(get).execute()) {
                    return LuaValue.valueOf(response.body().string());
                } catch (IOException e) {
                    // Only IOException becomes nil, so a script checks for nil to detect a failed
                    // fetch.
                    return LuaValue.NIL;
                }
            }
        });
        app.set("encode", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue text) {
                return LuaValue.valueOf(URLEncoder.encode(text.tojstring()));
            }
        });
        app.set("toast", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue text) {
                // Posted to the UI thread because toasts cannot be shown from the script's thread;
                // Lua does not wait for it.
                activity.runOnUiThread(() -> Toast.makeText(activity, text.tojstring(), Toast.LENGTH_LONG).show());
                return LuaValue.NIL;
            }
        });
        app.set("list", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue title, LuaValue names, LuaValue links) {
                // Lua tables are 1-based, hence get(i + 1); the item count comes from the length
                // of names.
                String[] items = new String[names.length()];
                String[] urls = new String[items.length];
                for (int i = 0; i < items.length; i++) {
                    items[i] = names.get(i + 1).tojstring();
                    urls[i] = links.get(i + 1).tojstring();
                }
                // Values are copied out of the Lua tables before posting, so the UI thread reads
                // only Java arrays.
                activity.runOnUiThread(() -> {
                    AlertDialog.Builder builder = dark
                            ? new AlertDialog.Builder(activity, R.style.Theme_MaterialComponents_DayNight_Dialog_Alert)
                            : new AlertDialog.Builder(activity);
                    // The tapped index selects from both arrays, so BrowserActivity gets the
                    // matching title and URL.
                    builder.setTitle(title.tojstring())
                            .setItems(items, (dialog, which) -> activity.startActivity(new Intent(activity, BrowserActivity.class)
                                    .putExtra("title", items[which])
                                    .putExtra("url", urls[which])))
                            .setNegativeButton("关闭", null)
                            .create().show();
                });
                return LuaValue.NIL;
            }
        });
        globals.set("app", app);

        new Thread(() -> {
            try {
                // The id names the chunk in Lua error messages; only LuaError is caught and shown
                // in a long toast.
                globals.load(script, id).call();
            } catch (LuaError e) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "Lua 模块运行失败：" + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
