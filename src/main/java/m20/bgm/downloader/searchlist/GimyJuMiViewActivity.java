/*
 * Shows a video page in an AgentWeb WebView and lets the user copy a link from it to the
 * clipboard. onCreate loads the "url" extra into the view_agentweb container, whose visibility at
 * first follows the web page player setting. The custom WebViewClient has two jobs. On the first
 * finished page it shows a hint and runs a script that hides page chrome. On every resource
 * request it overwrites videoUrl. The toolbar menu then copies whatever videoUrl holds at the
 * moment of the tap.
 */
package m20.bgm.downloader.searchlist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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

public class GimyJuMiViewActivity extends AppCompatActivity {

    /**
     * Set after the first onPageFinished, so the hint toast and the hiding script run once per
     * activity even when the page navigates or reloads.
     */
    boolean toolbarHint = false;
    /**
     * Empty until the first request is intercepted, and the menu handler treats the empty string
     * as nothing to copy yet. It is written from the WebView's request callback and read from the
     * menu click.
     */
    String videoUrl = "";
    AgentWeb agentWeb;
    
    private WebViewClient mWebViewClient = new WebViewClient(){

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (toolbarHint == false) {
                Toast.makeText(GimyJuMiViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                // Hide the site's page elements around the player
                view.evaluateJavascript("document.getElementsByTagName(\"header\")[0].style.display = \"none\";" +
                        "document.getElementsByClassName(\"myui-player__operate\")[0].style.display = \"none\";" +
                        "document.getElementById(\"player-sidebar\").style.display = 'none';" +
                        "document.getElementsByClassName(\"container\")[1].style.display = 'none';" +
                        "document.getElementsByClassName(\"myui-foot\")[0].style.display = 'none';" +
                        "document.getElementsByClassName(\"myui-nav__tabbar\")[0].style.display = 'none';" +
                        "document.getElementsByClassName(\"myui-extra\")[0].style.display = 'none';", new ValueCallback<String>() {
                    // Runs on the UI thread once the script has finished and sets the player
                    // container visible, whatever visibility onCreate gave it.
                    @Override
                    public void onReceiveValue(String value) {
                        ((LinearLayout) findViewById(R.id.view_agentweb)).setVisibility(View.VISIBLE);
                    }
                });
                toolbarHint = true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The most recently requested resource is taken as the video link
            videoUrl = request.getUrl().toString();
            // Deferring to the superclass leaves the request's loading unchanged, so this override
            // only records the URL.
            return super.shouldInterceptRequest(view, request);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gimyjumi_view);

        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra("url");
        // With the player setting off, the container is collapsed before loading, so the page
        // loads out of sight.
        if (SettingsInfo.getShowWebPagePlayer(this) == false) {
            ((LinearLayout) findViewById(R.id.view_agentweb)).setVisibility(View.GONE);
        }
        Toast.makeText(this, "正在加载中...", Toast.LENGTH_SHORT).show();

        // AgentWeb builds the WebView inside view_agentweb with a default progress bar and
        // mWebViewClient, then starts loading url. The lifecycle methods below reach the same
        // WebView through agentWeb, so they rely on onCreate having set it.
        agentWeb = AgentWeb.with(this)//传入Activity
                .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb的父控件，如果父控件为RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams ,第一个参数和第二个参数应该对应。
                .useDefaultIndicator()// 使用默认进度条
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(url);

        ((Toolbar) findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // An empty videoUrl means no request has been seen yet. Otherwise the latest
                // request's URL is copied as plain text under the label gimyjumi_videourl.
                if (videoUrl.equals("")) {
                    Toast.makeText(GimyJuMiViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                } else {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("gimyjumi_videourl", videoUrl));
                    Toast.makeText(GimyJuMiViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                // Returns true for any item, so every menu item is handled as the copy action.
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        // Forwarding pause and resume to the WebView stops and restarts its page work together
        // with the activity.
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
        // The WebView is destroyed before super.onDestroy, while the activity's views are still in
        // place.
        agentWeb.getWebCreator().getWebView().destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the dump-video menu into the action bar that onCreate took from main_toolbar.
        inflater.inflate(R.menu.gimyjumi_dump_video, menu);
        return true;
    }
}
