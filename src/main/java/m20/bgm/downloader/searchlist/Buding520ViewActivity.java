/*
 * Loads the page from the "url" extra in an AgentWeb WebView. After the first load finishes, it
 * sends the top window to the src of the page's playiframe element, so the embedded player becomes
 * the main page. Every resource request overwrites videoUrl, and the toolbar menu item copies that
 * last URL to the clipboard. toolbarHint limits the redirect and the hint to the first
 * onPageFinished, so the player page's own load does not trigger a second redirect.
 */
package m20.bgm.downloader.searchlist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import m20.bgm.downloader.R;
import m20.bgm.downloader.settings.SettingsInfo;

public class Buding520ViewActivity extends AppCompatActivity {

    boolean toolbarHint = false;
    String videoUrl = "";
    /**
     * onPageFinished reaches the WebView through this field rather than its webView argument, so
     * it must be set before the first load completes. The assignment in onCreate comes from the
     * same builder chain that starts loading, which fills it in first.
     */
    AgentWeb agentWeb;

    // WebViewClient
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            if (!toolbarHint) {
                Toast.makeText(Buding520ViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                // Reads the iframe's src and navigates the whole window to it. If no element has
                // that id, the script throws and no navigation happens.
                agentWeb.getWebCreator().getWebView().evaluateJavascript(
                        "window.location.href = document.getElementById(\"playiframe\").src;"
                        , new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // Shown only after the script has run, overriding the GONE that
                                // onCreate sets when the web-player setting is off.
                                LinearLayout layout = findViewById(R.id.view_agentweb);
                                layout.setVisibility(View.VISIBLE);
                            }
                        }
                );
                // Set before the navigated page finishes, so the player page's onPageFinished
                // skips this block.
                toolbarHint = true;
            }
        }

        // Called for each resource request, off the UI thread. Any URL is kept, so the copied link
        // is the video only if the user taps right after playback begins.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            // 记录最近一次请求的链接
            videoUrl = webResourceRequest.getUrl().toString();
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buding520_view);

        // 获取数据
        String pageUrl = getIntent().getStringExtra("url");

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 获取设置
        // 显示或隐藏 WebPage Player
        if (!SettingsInfo.getShowWebPagePlayer(this)) {
            LinearLayout layout = findViewById(R.id.view_agentweb);
            layout.setVisibility(View.GONE);
        }

        // 加载网页
        Toast.makeText(this, "正在加载中...", Toast.LENGTH_SHORT).show();
        // The AgentWeb returned by go is kept so the client above can reach its WebView later.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(pageUrl);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // An empty string means no request has been recorded yet; videoUrl is never null.
                if (videoUrl.equals("")) {
                    Toast.makeText(Buding520ViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                } else {
                    // 复制视频链接
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("buding520_videourl", videoUrl);
                    cm.setPrimaryClip(clipData);
                    Toast.makeText(Buding520ViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.buding520_dump_video, menu);
        return true;
    }

}
