/*
 * Loads the page named by the "url" intent extra into an AgentWeb view and lets the user copy the
 * address of the most recently requested resource from the toolbar menu. The WebViewClient and the
 * menu listener share two fields: `videoUrl` is overwritten on every resource request and read
 * when a menu item is clicked, and `toolbarHint` makes the toast and the element-hiding script run
 * only on the first finished page load. The activity's pause, resume and destroy events are passed
 * on to the underlying WebView.
 */
package m20.bgm.downloader.searchlist;

import android.content.ClipData;
import android.content.ClipboardManager;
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

public class YhdmpViewActivity extends AppCompatActivity {

    /**
     * Starts false and is set true after the first onPageFinished, so later navigations in the
     * same WebView neither repeat the toast nor rerun the hiding script.
     */
    boolean toolbarHint = false;
    /**
     * Empty until the first intercepted request; the menu listener treats the empty string as
     * "nothing captured yet".
     */
    String videoUrl = "";
    AgentWeb agentWeb;

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            // 加载结束
            super.onPageFinished(view, url);
            // 显示播放视频提示
            if (!toolbarHint) {
                Toast.makeText(YhdmpViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                // Hides the page header, tabs, lists and footer by class or id; the layout is made
                // visible only in the script's callback, which also reverses the GONE applied in
                // onCreate when the web player setting is off.
                view.evaluateJavascript("document.getElementsByClassName(\"head\")[0].style.display = 'none';document.getElementsByClassName(\"tit\")[0].style.display = 'none';document.getElementsByClassName(\"playbg\")[0].style.display = 'none';document.getElementById(\"play_tabs\").style.display = 'none';document.getElementsByClassName(\"report-on\")[1].style.display = 'none';document.getElementsByClassName(\"list\")[0].style.display = 'none';document.getElementsByClassName(\"footer\")[0].style.display = 'none';", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        ((LinearLayout) findViewById(R.id.view_agentweb)).setVisibility(View.VISIBLE);
                    }
                });
                toolbarHint = true;
            }
        }

        // Called for every resource the page loads, including images and scripts, so `videoUrl`
        // ends up holding whichever request came last, not one chosen by type.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // 获取资源链接
            videoUrl = request.getUrl().toString();
            return super.shouldInterceptRequest(view, request);
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yhdmp_view);

        // Toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 返回上一页面
                finish();
            }
        });

        String url = getIntent().getStringExtra("url");

        // When the setting is off the web view container starts hidden; it is shown again after
        // the first page load finishes.
        if (!SettingsInfo.getShowWebPagePlayer(this))
            ((LinearLayout) findViewById(R.id.view_agentweb)).setVisibility(View.GONE);

        // 加载提示
        Toast.makeText(YhdmpViewActivity.this, "正在加载中...", Toast.LENGTH_SHORT).show();

        // 开始加载网页
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(url);

        // Toolbar右上角设置
        ((Toolbar) findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Clicking before any request has been intercepted only shows a hint; otherwise
                // the last captured URL goes to the clipboard as plain text.
                if (videoUrl.equals("")) {
                    // 未解析视频
                    Toast.makeText(YhdmpViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                } else {
                    // 复制视频链接
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("gimyjumi_videourl", videoUrl);
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(YhdmpViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the click for every item in the inflated menu, not just
                // one specific item.
                return true;
            }
        });

    }

    @Override
    protected void onPause() {
        // The WebView is paused before the activity's own onPause, and on resume it is resumed
        // after super.onResume, so it runs only while the activity is in the foreground.
        agentWeb.getWebCreator().getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        agentWeb.getWebCreator().getWebView().onResume();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity so its resources are released while the
        // activity still exists.
        agentWeb.getWebCreator().getWebView().destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gimyjumi_dump_video, menu);
        return true;
    }
}
