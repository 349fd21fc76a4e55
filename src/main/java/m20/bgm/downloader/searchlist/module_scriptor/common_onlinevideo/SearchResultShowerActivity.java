/*
 * Runs one search for a scripted module and shows the results as a list. onCreate reads the intent
 * extras, parses the module manifest and its search_tasker_config.json, and sends an OkHttp GET
 * request. The response body is escaped into a JavaScript string inside a generated HTML page,
 * along with a shared base script and the module's own runner script; the page is written to the
 * cache directory and loaded in AgentWeb. When the page finishes loading, the WebViewClient calls
 * the page functions checkErrorResult, parserResultItem and, in pages mode, getPagesParam, and
 * turns their string results into views. Module and page state is kept in static fields; "next
 * page" starts a new instance with page + 1 and finishes the current one.
 */
package m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.module_scriptor.ModuleOpener;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.scriptor.SearchTaskerConfigParser;
import m20.bgm.downloader.searchlist.module_scriptor.module_opener.ManifestJSONParser;
import m20.bgm.downloader.utils.FileUtils;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xutils.x;

/**
 * Every field below is static, so all instances share them; each onCreate overwrites them, and the
 * click listeners read the values current at click time rather than those of the instance that
 * created them.
 */
public class SearchResultShowerActivity extends Activity {

    // 模块信息
    private static String commonModuleType;
    private static String commonModuleName;
    private static String commonModuleDomain;
    private static String commonModuleProtocol;

    // 配置信息
    private static int commonModulePages = 0;
    /**
     * Raw manifest JSON from the intent; it is passed on unchanged to the next-page instance,
     * which parses it again.
     */
    private static String commonConfigData;

    // 搜索关键词与页码
    private static String commonKeyword;
    /**
     * Current page, 1-based; onCreate defaults it to 1 when the intent has no "page" extra.
     */
    private static int commonModulePage = 0;
    /**
     * Taken from the module's search config; when true, getPagesParam is queried after the results
     * are added, to decide between an end marker and a next-page button.
     */
    private static boolean commonEnabledPagesMode = false;

    /**
     * Drives parsing after the generated runner page loads: an error check first, then result
     * items, then paging, each step started inside the previous step's callback so they run in
     * order.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // 检查错误信息
            webView.evaluateJavascript("javascript:checkErrorResult();", new ValueCallback<String>() {
                // evaluateJavascript delivers a JSON-encoded value, so a string result arrives
                // wrapped in quotes; substring(1, length - 1) strips them, e.g. "\"SUCCESS\""
                // becomes SUCCESS. Any other text is shown in place of the loading message.
                @Override
                public void onReceiveValue(String value) {
                    // 检查是否解析成功
                    if (!value.substring(1, value.length() - 1).equals("SUCCESS")) {
                        // 解析失败
                        ((TextView) findViewById(R.id.search_loading)).setText(value.substring(1, value.length() - 1));
                        // On error the result layout stays hidden and no parsing is attempted.
                        return;
                    }

                    // 隐藏加载文本
                    ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);

                    // 显示搜索结果布局
                    ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);

                    // 解析搜索结果
                    webView.evaluateJavascript("javascript:parserResultItem();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // 处理解析结果
                            String[] result_items = Pattern.compile("\\{bgd_items_split\\}").split(value.substring(1, value.length() - 1));
                            // Offsets 16 and 17 are the lengths of the markers, e.g.
                            // "{bgd_items_name}A{bgd_items_image}i.jpg{bgd_items_link}L{bgd_items_info}X"
                            // gives name A, image i.jpg, link L, info X; a missing marker makes
                            // indexOf return -1 and substring throw.
                            for (String item_string : result_items) {
                                // 读取结果字段
                                String itemName = item_string.substring(item_string.indexOf("{bgd_items_name}") + 16, item_string.indexOf("{bgd_items_image}"));
                                String itemImage = item_string.substring(item_string.indexOf("{bgd_items_image}") + 17, item_string.indexOf("{bgd_items_link}"));
                                String itemLink = item_string.substring(item_string.indexOf("{bgd_items_link}") + 16, item_string.indexOf("{bgd_items_info}"));
                                // Reverses the escaping applied to the response body: literal
                                // backslash-n sequences are removed, {bgd_br} becomes a real
                                // newline and {bgd_script} becomes "script" again.
                                String itemInfo = item_string.substring(item_string.indexOf("{bgd_items_info}") + 16).replace("\\n", "").replace("{bgd_br}", "\n").replace("{bgd_script}", "script");
                                // 构造结果布局
                                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Inflated without a parent, so layout params are set explicitly
                                // before the view is added to the result list.
                                View searchItemView = LayoutInflater.from(SearchResultShowerActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                searchItemView.setLayoutParams(layoutParams);
                                ((TextView) searchItemView.findViewById(R.id.common_itst_list_title)).setText(itemName);
                                // xUtils loads the image from the item's URL into the view
                                // asynchronously.
                                x.image().bind(((ImageView) searchItemView.findViewById(R.id.common_itst_list_image)), itemImage);
                                // 夜间模式适配
                                if (UIUtils.isDarkMode(SearchResultShowerActivity.this)) {
                                    ((LinearLayout) searchItemView.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    ((TextView) searchItemView.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                    ((TextView) searchItemView.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                }
                                ((TextView) searchItemView.findViewById(R.id.common_itst_list_subtitle)).setText(itemInfo);
                                // 长按显示网页
                                ((LinearLayout) searchItemView.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        // 打开网页
                                        IntentUtils.openUrl(itemLink, SearchResultShowerActivity.this);
                                        return true;
                                    }
                                });
                                // 点击跳转到详情页
                                ((LinearLayout) searchItemView.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Only a module whose manifest declares 3 pages opens the
                                        // details screen; for 1 or 2 a tap does nothing, and any
                                        // other value also does nothing.
                                        switch (commonModulePages) {
                                            case 1: {
                                                break;
                                            }
                                            case 2: {
                                                break;
                                            }
                                            case 3: {
                                                // 开启详情页
                                                startActivity(new Intent(SearchResultShowerActivity.this, DetailsBrowseActivity.class)
                                                        .putExtra("info_link", itemLink)
                                                        .putExtra("item_name", itemName)
                                                        .putExtra("item_image", itemImage)
                                                        .putExtra("item_introduce", itemInfo)
                                                        .putExtra("module_type", commonModuleType)
                                                        .putExtra("module_name", commonModuleName)
                                                        .putExtra("module_domain", commonModuleDomain)
                                                        .putExtra("module_protocol", commonModuleProtocol)
                                                );
                                            }
                                        }
                                    }
                                });

                                ((LinearLayout) findViewById(R.id.search_result)).addView(searchItemView);
                            }
                            // Built once and added either directly in single-page mode or on the
                            // last page in pages mode.
                            final TextView endPageTextView = new TextView(SearchResultShowerActivity.this);
                            endPageTextView.setText("已经到底啦~");
                            endPageTextView.setPadding(40, 40, 40, 40);
                            if (UIUtils.isDarkMode(SearchResultShowerActivity.this)) {
                                // 夜间模式适配
                                endPageTextView.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            endPageTextView.setGravity(Gravity.CENTER);
                            // The paging query runs only after every result item view has been
                            // added, so the marker or button always comes last in the list.
                            if (commonEnabledPagesMode) {
                                // 支持多页模式
                                webView.evaluateJavascript("javascript:getPagesParam();", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        // 获取总页数
                                        int pages = Integer.parseInt(value.substring(1, value.length() - 1));
                                        // 检查是否到最后一页
                                        if (pages == commonModulePage) {
                                            // 是最后一页
                                            ((LinearLayout) findViewById(R.id.search_result)).addView(endPageTextView);
                                        } else {
                                            // 不是最后一页
                                            TextView infoTextView = new TextView(SearchResultShowerActivity.this);
                                            infoTextView.setPadding(40, 40, 40, 0);
                                            infoTextView.setText("页数：" + commonModulePage + " / " + pages + " 页");
                                            // 夜间模式适配
                                            if (UIUtils.isDarkMode(SearchResultShowerActivity.this)) {
                                                infoTextView.setTextColor(getResources().getColor(R.color.grey_500));
                                            }
                                            infoTextView.setGravity(Gravity.CENTER);
                                            // 构造下一页按钮
                                            LinearLayout linearLayout = new LinearLayout(SearchResultShowerActivity.this);
                                            linearLayout.setPadding(40, 10, 40, 60);
                                            linearLayout.setGravity(Gravity.CENTER);
                                            Button nextPageButton = new Button(SearchResultShowerActivity.this);
                                            nextPageButton.setText("下一页");
                                            // 夜间模式适配
                                            if (UIUtils.isDarkMode(SearchResultShowerActivity.this)) {
                                                nextPageButton.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                                nextPageButton.setTextColor(getResources().getColor(R.color.grey_400));
                                            }
                                            nextPageButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // 获取下一页
                                                    startActivity(new Intent(SearchResultShowerActivity.this, SearchResultShowerActivity.class)
                                                            .putExtra("configData", commonConfigData)
                                                            .putExtra("moduleName", commonModuleName)
                                                            .putExtra("keyword", commonKeyword)
                                                            .putExtra("page", commonModulePage + 1)
                                                            .putExtra("module_type", "assets")
                                                    );
                                                    finish();
                                                }
                                            });
                                            linearLayout.addView(nextPageButton);

                                            ((LinearLayout) findViewById(R.id.search_result)).addView(infoTextView);
                                            ((LinearLayout) findViewById(R.id.search_result)).addView(linearLayout);
                                        }
                                    }
                                });
                            } else {
                                // 单页模式
                                ((LinearLayout) findViewById(R.id.search_result)).addView(endPageTextView);
                            }
                        }
                    });
                }
            });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 读取Intent参数
        commonConfigData = getIntent().getStringExtra("configData");
        commonKeyword = getIntent().getStringExtra("keyword");
        // Defaults to 1, so the first search sends page 1 to the {bgd_pages} placeholder.
        commonModulePage = getIntent().getIntExtra("page", 1);
        commonModuleType = getIntent().getStringExtra("module_type");
        commonModuleName = getIntent().getStringExtra("moduleName");

        // 解析配置
        ManifestJSONParser manifestJsonParser = new Gson().fromJson(commonConfigData, ManifestJSONParser.class);
        String moduleNickname = manifestJsonParser.getInfo().getName();
        commonModuleDomain = manifestJsonParser.getConfig().getDomain();
        commonModuleProtocol = manifestJsonParser.getConfig().getProtocol();
        commonModulePages = manifestJsonParser.getConfig().getPages();

        // The layout is set only after the manifest is parsed; every findViewById below depends on
        // it.
        setContentView(R.layout.activity_common_onlinevideo_searchresult_shower);

        // Toolbar
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 返回上一页面
                finish();
            }
        });
        ((Toolbar) findViewById(R.id.main_toolbar)).setTitle(moduleNickname);

        // 获取搜索配置
        String searchTasker = "";
        // Only the "assets" module type loads a search config; for any other type searchTasker
        // stays empty and is passed to Gson as is.
        if (commonModuleType.equals("assets")) {
            searchTasker = ModuleOpener.getAssetsStringData(this, commonModuleName, "search_tasker_config.json");
        }

        // 解析搜索配置
        SearchTaskerConfigParser searchTaskerConfigParser = new Gson().fromJson(searchTasker, SearchTaskerConfigParser.class);
        commonEnabledPagesMode = searchTaskerConfigParser.getEnabled_pages_mode();

        // Only the GET method issues a request; with any other method nothing is sent and the
        // loading text stays as it is.
        if (searchTaskerConfigParser.getSearch_method().equals("GET")) {
            // GET方法搜索
            new OkHttpClient.Builder()
                    .connectTimeout(searchTaskerConfigParser.getTimeout_seconds(), TimeUnit.SECONDS)
                    .writeTimeout(searchTaskerConfigParser.getTimeout_seconds(), TimeUnit.SECONDS)
                    .readTimeout(searchTaskerConfigParser.getTimeout_seconds() + 10, TimeUnit.SECONDS)
                    .build()
                    .newCall(new Request.Builder()
                            .url(
                                    searchTaskerConfigParser.getSearch_link() + searchTaskerConfigParser.getData_params()
                                            .replace("{bgd_search_keyword}", URLEncoder.encode(commonKeyword))
                                            .replace("{bgd_pages}", commonModulePage + "")
                            )
                            .removeHeader("User-Agent")
                            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.93 Safari/537.36")
                            .build()
                    )
                    .enqueue(new Callback() {
                        // OkHttp calls this on a background thread, so the error text is posted to
                        // the UI thread.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is read to a string on the background thread before
                            // posting; the views and the WebView are touched only inside
                            // runOnUiThread.
                            String data = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 获取搜索Runner代码
                                    String searchRunner = "";
                                    // The runner script is loaded only for the "assets" type; for
                                    // any other type an empty runner goes into the page.
                                    if (commonModuleType.equals("assets")) {
                                        searchRunner = ModuleOpener.getAssetsStringData(SearchResultShowerActivity.this, commonModuleName, "search_tasker.js");
                                    }
                                    String baseScript = ModuleOpener.getAssetsStringData_freePath(SearchResultShowerActivity.this, "module_scriptor/search_tasker.js");

                                    // 构造网页代码
                                    String scriptCode =
                                            "<!DOCTYPE html>\n" +
                                                    "<html>\n" +
                                                    "<head>\n" +
                                                    "<meta charset=\"UTF-8\">\n" +
                                                    "</head>\n" +
                                                    "<body>\n" +
                                                    "<script>\n" +
                                                    "var moduleProtocol = \"" + commonModuleProtocol + "\";\n" +
                                                    "var moduleDomain = \"" + commonModuleDomain + "\";\n" +
                                                    "\n" +
                                                    baseScript +
                                                    "\n" +
                                                    "\n" +
                                                    "var data = \"" + data.replace("\\", "\\\\").replace("\r\n", "{bgd_br}").replace("\n", "{bgd_br}").replace("\"", "\\\"").replace("script", "{bgd_script}").replace("<", "\\x3C") + "\";\n" +
                                                    "\n" +
                                                    searchRunner +
                                                    "\n" +
                                                    "</script>\n" +
                                                    "</body>\n" +
                                                    "</html>";
                                    // 清理运行缓存文件
                                    FileUtils.clearCacheFile(SearchResultShowerActivity.this, "module_scriptor_cache/runner.htm", FileUtils.getCacheDirectory(SearchResultShowerActivity.this, ""));
                                    // 写入网页代码到文件中
                                    FileUtils.writeDataToFile(scriptCode, FileUtils.getCacheDirectory(SearchResultShowerActivity.this, ""), "module_scriptor_cache/runner.htm");
                                    // 开始加载网页
                                    AgentWeb.with(SearchResultShowerActivity.this)
                                            .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                                            .useDefaultIndicator()
                                            .setWebViewClient(mWebViewClient)
                                            .createAgentWeb()
                                            .ready()
                                            .go("file://" + FileUtils.getCacheDirectory(SearchResultShowerActivity.this, "") + "module_scriptor_cache/runner.htm");
                                }
                            });
                        }
                    });
        }


        // 如果使用夜间模式
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            // 设置文本颜色
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }
    }
}
