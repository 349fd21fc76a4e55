package m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import java.io.IOException;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.UIUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 模块的番剧详情页：显示 assets 中 search_list_modules/&lt;模块&gt;/browse.html，把详情页的网页源码交给它解析，
 * 点按的剧集在 ContentPlayerActivity 中播放。模块由 path（EddSearchActivity）或 module_name（SearchResultShowerActivity）指定。
 */
public class DetailsBrowseActivity extends Activity {

    /**
     * These five fields are static, so every instance shares them, and they hold whatever the most
     * recent onCreate read.
     */
    private static String modulePath;
    private static String configProtocol;
    private static String configDomain;
    private static String itemName;
    private static String itemIntroduce;

    String paramUrl;
    String paramInfo;
    String paramImage;

    AgentWeb agentWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_container);

        if(UIUtils.isDarkMode(this)) {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        } else {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }

        ImageView toolbarBack = findViewById(R.id.main_toolbar_back);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        modulePath = getIntent().getStringExtra("path");
        configProtocol = getIntent().getStringExtra("protocol");
        configDomain = getIntent().getStringExtra("domain");
        // Without a path extra, the module name, protocol and domain are all taken from the
        // module_* set of extras instead.
        if (modulePath == null) {
            modulePath = getIntent().getStringExtra("module_name");
            configProtocol = getIntent().getStringExtra("module_protocol");
            configDomain = getIntent().getStringExtra("module_domain");
        }
        // item_introduce must be supplied, because toString is called on it below. item_name and
        // item_image are later passed through argumentTasker, which calls replace on them.
        itemName = getIntent().getStringExtra("item_name");
        // EddSearchActivity 传入的是 CharSequence
        paramInfo = getIntent().getCharSequenceExtra("item_introduce").toString();
        paramImage = getIntent().getStringExtra("item_image");
        paramUrl = getIntent().getStringExtra("info_link");

        // Loads browse.html from search_list_modules/<module>/. The download and the data calls
        // start only once this page finishes, in the client below.
        agentWeb = AgentWeb.with(this).setAgentWebParent((LinearLayout) findViewById(R.id.agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)).useDefaultIndicator().setWebViewClient(mWebViewClient).createAgentWeb().ready().go("file:///android_asset/search_list_modules/" + modulePath + "/browse.html");

        if(UIUtils.isDarkMode(this)) {
            ((LinearLayout)findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView)findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView)findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
            ((LinearLayout)findViewById(R.id.agentweb)).setBackgroundColor(getResources().getColor(R.color.grey_900));
        }
    }

    // Escapes line breaks and quotes so the text can be passed to the page's JS functions
    public static String argumentTasker(String item) {
        // Carriage returns are dropped before newlines are replaced, so a CRLF pair becomes a
        // single marker. For example, a CRLF followed by "b" turns into
        // <bgm_br><bgm_quote>b<bgm_quote>.
        return item.replace("\r", "").replace("\n", "<bgm_br>").replace("\"", "<bgm_quote>");
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            // The UI mode and site address are pushed from the main thread before the download
            // starts, so the page receives them ahead of the content calls.
            if(UIUtils.isDarkMode(DetailsBrowseActivity.this)) {
                agentWeb.getJsAccessEntrace().quickCallJs("configUIMode", "dark");
            } else {
                agentWeb.getJsAccessEntrace().quickCallJs("configUIMode", "light");
            }
            agentWeb.getJsAccessEntrace().quickCallJs("configDomain", configProtocol, configDomain);
            // Each finished load of browse.html creates a new client and starts another download
            // of info_link.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(paramUrl)
                    .build();

            // The network call runs off the main thread, and the JavaScript calls after it are
            // issued from this same background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (Response response = client.newCall(request).execute()) {
                        // On a non-success status only a line is printed, so unmountLoading is
                        // never called and the page receives no data.
                        if (!response.isSuccessful()) {
                            System.out.println("Unexpected code " + response);
                        } else {
                            String htmlBuffer = response.body().string();

                            agentWeb.getJsAccessEntrace().quickCallJs("unmountLoading");

                            agentWeb.getJsAccessEntrace().quickCallJs("configImageUrl", argumentTasker(paramImage));
                            agentWeb.getJsAccessEntrace().quickCallJs("configAnimeName", argumentTasker(itemName));
                            agentWeb.getJsAccessEntrace().quickCallJs("configAnimeInfo", argumentTasker(paramInfo));

                            // 简介与播放列表由模块的 browse.html 从网页源码中取出
                            agentWeb.getJsAccessEntrace().quickCallJs("pushDetailsPage", argumentTasker(htmlBuffer));
                        }
                    } catch (IOException e) {
                        // Network failures are only logged; as with a bad status, the page
                        // receives no content calls.
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if(request.getUrl().toString().contains("bgm_jump://")) {
                String url = "http://" + request.getUrl().toString().substring(request.getUrl().toString().indexOf("bgm_jump://") + "bgm_jump://".length());
                startActivity(new Intent(DetailsBrowseActivity.this, ContentPlayerActivity.class).putExtra("play_url", url).putExtra("path", modulePath));
                // Returning true stops the web view from loading the bgm_jump address itself. All
                // other links load normally because false is returned.
                return true;
            }
            return false;
        }
    };
}
