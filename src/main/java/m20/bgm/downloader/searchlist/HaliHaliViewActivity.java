/*
 * Shows a web page in an AgentWeb view and lets the user copy the most recent resource request URL
 * to the clipboard from the toolbar menu. The page URL comes from the "url" intent extra.
 * mWebViewClient writes each intercepted request URL into videoUrl, and the menu handler copies
 * whatever is there at that moment. After the first finished page it runs a script that hides page
 * elements, then makes the web container visible, which matters when settings hid it at start.
 * Pause, resume and destroy are forwarded to the underlying WebView.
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

public class HaliHaliViewActivity extends AppCompatActivity {
    /**
     * Set on the first onPageFinished, so the hiding script and the hint toast run once per
     * activity instance and not on every later page load.
     */
    boolean toolbarHint = false;
    /**
     * Empty until the first request is intercepted. The menu handler treats empty as "nothing
     * played yet". Every later request overwrites it, so it holds the latest request URL, not
     * necessarily a video.
     */
    String videoUrl = "";
    AgentWeb agentWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_halihali_view);
        String url = getIntent().getStringExtra("url");
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // When the setting is off, the container starts hidden. The script callback in
        // onPageFinished sets it visible again after the page elements are hidden.
        if (!SettingsInfo.getShowWebPagePlayer(HaliHaliViewActivity.this)) {
            findViewById(R.id.view_agentweb).setVisibility(View.GONE);
        }
        // mWebViewClient is declared further down, but field initialisers run at construction, so
        // it is already set when it is passed here.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb的父控件。
                .useDefaultIndicator()// 使用默认进度条
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(url);
        ((Toolbar) findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Empty means no resource request has been intercepted since the activity started.
                if(videoUrl.equals("")) {
                    Toast.makeText(HaliHaliViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                }
                else {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("halihali_videourl", videoUrl));
                    Toast.makeText(HaliHaliViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                // Returns true for every menu item, so the click is always consumed here.
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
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
        agentWeb.getWebCreator().getWebView().destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.halihali_dump_video, menu);
        return true;
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(!toolbarHint) {
                // The statements index elements by class and position and run in order, so a
                // missing element throws at that statement and the ones after it do not run.
                view.evaluateJavascript("document.getElementsByClassName(\"topall\")[0].style.display = 'none';document.getElementsByClassName(\"wrap\")[1].style.paddingTop = \"0\";document.getElementsByClassName(\"playding\")[0].style.display = \"none\";document.getElementsByClassName(\"playding\")[1].style.display = \"none\";document.getElementsByClassName(\"taba-down\")[0].style.display = \"none\";document.getElementsByClassName(\"index-tj\")[0].style.display = \"none\";", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        findViewById(R.id.view_agentweb).setVisibility(View.VISIBLE);
                    }
                });
                Toast.makeText(HaliHaliViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                toolbarHint = true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation. Only URLs that start with the fixed http
            // prefix load in the WebView; any other URL, including an https form of the same site,
            // is blocked.
            return !request.getUrl().toString().startsWith("http://halihali1.com/");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Called for every resource the page loads (scripts, images, media), so videoUrl ends
            // up holding whichever request came last. Returning super keeps normal loading.
            videoUrl = request.getUrl().toString();
            return super.shouldInterceptRequest(view, request);
        }
    };
}
