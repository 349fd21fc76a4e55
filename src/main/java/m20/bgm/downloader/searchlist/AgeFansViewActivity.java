/*
 * Shows the page from the "url" intent extra in an AgentWeb WebView hosted by view_agentweb, and
 * lets the user copy the last URL the page requested. The WebViewClient has two jobs. Every
 * resource request overwrites videoUrl. The first finished load shows a hint, runs a script that
 * hides parts of the page, and then makes the container visible. The toolbar menu item from
 * onCreateOptionsMenu copies videoUrl to the clipboard, so the copied value is whatever was
 * requested most recently before the tap.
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

public class AgeFansViewActivity extends AppCompatActivity {

    /**
     * Set on the first onPageFinished, so the hint and the page-trimming script run once per
     * activity instance even though later navigations fire onPageFinished again.
     */
    boolean toolbarHint = false;
    /**
     * Empty until the WebView makes its first request; the menu handler reads empty as "nothing to
     * copy".
     */
    String videoUrl = "";

    // WebViewClient
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            if (!toolbarHint) {
                Toast.makeText(AgeFansViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                // Each statement looks up its element by id, by tag, or by class plus index, and
                // assumes that element exists. A missing element throws and stops the statements
                // after it. Index 1 of the baseblock class is left visible.
                webView.evaluateJavascript(
                        "document.getElementById(\"cpraid\").style.display = 'none';" +
                                "document.getElementById(\"age_playfram\").style.display = 'block';" +
                                "document.getElementById(\"root\").style.width = '100%';" +
                                "document.getElementById(\"top\").style.display = 'none';" +
                                "document.getElementById(\"nav\").style.display = 'none';" +
                                "document.getElementById(\"new_tip1\").style.display = 'none';" +
                                "document.getElementsByClassName(\"app-dl-m\")[0].style.display = 'none';" +
                                "document.getElementById(\"playlist-div\").style.display = 'none';" +
                                "document.getElementsByTagName(\"body\")[0].style.background = '#202020';" +
                                "document.getElementById(\"container\").style.border = '0';" +
                                "document.getElementById(\"footer\").style.display = 'none';" +
                                "document.getElementsByClassName(\"baseblock\")[0].style.display = 'none';" +
                                "document.getElementsByClassName(\"baseblock\")[2].style.display = 'none';" +
                                "document.getElementsByClassName(\"baseblock\")[3].style.display = 'none';" +
                                "document.getElementsByClassName(\"baseblock\")[4].style.display = 'none';" +
                                "document.getElementsByClassName(\"baseblock\")[5].style.display = 'none';" +
                                "document.getElementsByClassName(\"baseblock\")[6].style.display = 'none';" +
                                "document.getElementsByClassName(\"baseblock\")[7].style.display = 'none';" +
                                "document.getElementsByClassName(\"baseblock\")[8].style.display = 'none';"
                        , new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // Runs after the script has been evaluated, so the container
                                // appears only once the page is trimmed. This also undoes the GONE
                                // set in onCreate when the web-player setting is off.
                                LinearLayout layout = findViewById(R.id.view_agentweb);
                                layout.setVisibility(View.VISIBLE);
                            }
                        }
                );
                toolbarHint = true;
            }
        }

        // WebView calls this for every resource the page loads, not only videos, and not on the UI
        // thread. The URL is kept unfiltered, so it is the video only if the user taps the menu
        // right after playback starts.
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
        setContentView(R.layout.activity_agefans_view);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 获取数据
        String pageUrl = getIntent().getStringExtra("url");

        // 获取设置
        // 显示或隐藏 WebPage Player
        if (!SettingsInfo.getShowWebPagePlayer(this)) {
            // Hides the WebView host during loading when the web-player setting is off; the script
            // callback in onPageFinished shows it again.
            LinearLayout layout = findViewById(R.id.view_agentweb);
            layout.setVisibility(View.GONE);
        }

        // 加载网页
        Toast.makeText(this, "正在加载中...", Toast.LENGTH_SHORT).show();
        // Builds the WebView inside view_agentweb at full width and height, installs
        // mWebViewClient, and starts loading pageUrl.
        AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(pageUrl);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // videoUrl starts empty and is only assigned from getUrl().toString(), so
                // comparing with "" is enough to detect that no request has been seen yet.
                if (videoUrl.equals("")) {
                    Toast.makeText(AgeFansViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                } else {
                    // 复制视频链接
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("agefans_videourl", videoUrl);
                    cm.setPrimaryClip(clipData);
                    Toast.makeText(AgeFansViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the toolbar item whose clicks reach the listener set in onCreate.
        getMenuInflater().inflate(R.menu.agefans_dump_video, menu);
        return true;
    }

}
