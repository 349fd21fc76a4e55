/*
 * Plays one episode page in an AgentWeb web view and lets the user copy the most recent resource
 * URL the page requested. The web view first loads about:blank so the user agent can be set on the
 * created WebView before the real URL is loaded. On the first real page finish, a hint is shown
 * and CSS rules are injected to hide page parts around the player; the container is then made
 * visible. A toolbar menu item copies videoUrl, which shouldInterceptRequest overwrites on every
 * request, and the WebView is paused, resumed and destroyed with the activity.
 */
package m20.bgm.downloader.searchlist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class MandaoTViewActivity extends AppCompatActivity {

    /**
     * This flag makes the hint toast and the style injection run only once, on the first
     * onPageFinished call after the initial about:blank.
     */
    boolean toolbarHint = false;
    /**
     * Empty until the web view makes its first request, and afterwards the URL of whatever request
     * came last, video or not.
     */
    String videoUrl = "";
    /**
     * Kept as a field so the lifecycle methods can reach the WebView.
     */
    AgentWeb videoAgentWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mandaotv_view);

        setSupportActionBar(((Toolbar) findViewById(R.id.main_toolbar)));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String viewurl = getIntent().getStringExtra("url");
        // With the setting off, the container starts hidden and only appears once the injected
        // styles have run.
        if (!SettingsInfo.getShowWebPagePlayer(this)) {
            ((LinearLayout) findViewById(R.id.view_agentweb)).setVisibility(View.GONE);
        }

        Toast.makeText(MandaoTViewActivity.this, "正在加载中...", Toast.LENGTH_SHORT).show();
        // The blank start page gives a live WebView to configure; onPageFinished ignores it.
        videoAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(((LinearLayout) findViewById(R.id.view_agentweb)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator().setWebViewClient(mWebViewClient)
                .createAgentWeb().ready().go("about:blank");
        // The user agent is set before loadUrl, so the real page is requested as an iPhone Safari
        // browser.
        videoAgentWeb.getWebCreator().getWebView().getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 10_3_1 like Mac OS X) AppleWebKit/603.1.30 (KHTML, like Gecko) Version/10.0 Mobile/14E304 Safari/602.1 Edg/98.0.4758.80");
        videoAgentWeb.getUrlLoader().loadUrl(viewurl);

        ((Toolbar) findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Guards against copying before any request has been seen.
                if (videoUrl.equals("")) {
                    Toast.makeText(MandaoTViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                    return true;
                }
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("mandaotv_videourl", videoUrl);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(MandaoTViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Skips the placeholder page so the one-time work waits for the real page.
            if (url.equals("about:blank")) return;
            if (!toolbarHint) {
                Toast.makeText(MandaoTViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                // Hide page elements around the player, then show the web view
                webView.evaluateJavascript("document.styleSheets[0].insertRule(\".topall{display:none!important;}\");" +
                        "document.styleSheets[0].insertRule(\".wrap{padding-top:5px!important;}\");" +
                        "document.styleSheets[0].insertRule(\".playding{display:none!important;}\");" +
                        "document.styleSheets[0].insertRule(\".zbcss{display:none!important;}\");" +
                        "document.styleSheets[0].insertRule(\".taba-down{display:none!important;}\");" +
                        "document.styleSheets[0].insertRule(\".pfromd{display:none!important;}\");" +
                        "document.styleSheets[0].insertRule(\".cxg{display:none!important;}\");"
                        , new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                ((LinearLayout) findViewById(R.id.view_agentweb)).setVisibility(View.VISIBLE);
                            }
                        });
                toolbarHint = true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Runs for every resource, off the UI thread, so the copied value is only the video
            // link if nothing else has loaded since playback started; the hint toast asks the user
            // to tap right away.
            videoUrl = request.getUrl().toString();
            return super.shouldInterceptRequest(view, request);
        }
    };

    @Override
    protected void onPause() {
        // The WebView is paused before the activity, and resumed after it in onResume.
        videoAgentWeb.getWebCreator().getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoAgentWeb.getWebCreator().getWebView().onResume();
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity finishes tearing down.
        videoAgentWeb.getWebCreator().getWebView().destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item from this menu is handled by the toolbar listener set in onCreate.
        getMenuInflater().inflate(R.menu.mandaotv_dump_video, menu);
        return true;
    }
}
