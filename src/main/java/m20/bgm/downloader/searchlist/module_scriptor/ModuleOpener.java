/*
 * Reads a search module's manifest.json from the app assets and rejects the module when its
 * minimum version is above PARSER_VERSION. Otherwise it starts SearchResultShowerActivity with the
 * raw manifest text, the module name and the keyword, at page 1 with module type assets. The two
 * asset readers return a file's contents as UTF-8 text, and ContentPlayerActivity also uses them
 * to load a module's player.js.
 */
package m20.bgm.downloader.searchlist.module_scriptor;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.SearchResultShowerActivity;
import m20.bgm.downloader.searchlist.module_scriptor.module_opener.ManifestJSONParser;

/** 打开 assets 中 search_list_modules/&lt;模块名&gt;/ 下的搜索模块 */
public class ModuleOpener {
    /** 此解析器支持的最高模块版本（测试可改低以模拟不兼容的模块） */
    public static int PARSER_VERSION = 1;
    /** 模块与解析器不兼容 */
    public static final int RESULT_INCOMPATIBLE = 65537;
    public static final int RESULT_OK = 0;

    public static int openAssetsModule(Activity activity, String moduleName, String keyword) {
        String manifest = getAssetsStringData(activity, moduleName, "manifest.json");
        // For example, a manifest with min_version 2 checked against PARSER_VERSION 1 returns
        // RESULT_INCOMPATIBLE and no screen is opened.
        if (new Gson().fromJson(manifest, ManifestJSONParser.class).getMin_version() > PARSER_VERSION) {
            return RESULT_INCOMPATIBLE;
        }
        activity.startActivity(new Intent(activity, SearchResultShowerActivity.class)
                .putExtra("configData", manifest)
                .putExtra("moduleName", moduleName)
                .putExtra("keyword", keyword)
                .putExtra("page", 1)
                .putExtra("module_type", "assets"));
        return RESULT_OK;
    }

    public static String getAssetsStringData(Activity activity, String moduleName, String fileName) {
        return getAssetsStringData_freePath(activity, "search_list_modules/" + moduleName + "/" + fileName);
    }

    public static String getAssetsStringData_freePath(Activity activity, String assetPath) {
        try (InputStream in = activity.getAssets().open(assetPath)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any read failure, including a missing file, comes back as an empty string rather
            // than an exception. Callers therefore cannot tell a missing file from an empty one.
            return "";
        }
    }
}
