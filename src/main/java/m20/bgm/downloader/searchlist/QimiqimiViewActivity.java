/*
 * Shows a video page in an embedded AgentWeb browser and lets the user copy a media link from it.
 * After the first page finishes loading, a script sends the page to a same-host path built from
 * the player's play URL and reveals the browser container. Meanwhile every resource request
 * overwrites videoUrl. The toolbar menu item copies whichever URL was requested last, so it has to
 * be tapped right after playback starts.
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

public class QimiqimiViewActivity extends AppCompatActivity {
    /**
     * Guards the one-time redirect: once true, later page loads (including the redirected page
     * itself) do not run the script again, so the redirect cannot loop.
     */
    boolean toolbarHint = false;
    /**
     * Starts empty, which the menu handler treats as "nothing captured yet". Afterwards it holds
     * the most recent request URL of any kind, not necessarily a video.
     */
    String videoUrl = "";
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if(!toolbarHint) {
                Toast.makeText(QimiqimiViewActivity.this,"播放视频后立即点击页面右上角可复制视频链接",Toast.LENGTH_LONG).show();
                // Uses a relative path, so the new page loads from the current site's host with
                // MacPlayer.PlayUrl from the page's own script appended as the url parameter.
                webView.evaluateJavascript("window.location.href = '/qimiqimidz/index.php?url=' + MacPlayer.PlayUrl;", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        ((LinearLayout)findViewById(R.id.view_agentweb)).setVisibility(View.VISIBLE);
                    }
                });
                toolbarHint = true;
            }
        }
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebView calls this for each resource, off the UI thread, so the value keeps changing
            // as the page loads images, scripts and media.
            videoUrl = request.getUrl().toString();
            return super.shouldInterceptRequest(view, request);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qimiqimi_view);
        setSupportActionBar(findViewById(R.id.main_toolbar));
        ((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra("url");
        // Hidden here when the setting is off, but the script callback in onPageFinished sets it
        // visible again after the first load.
        if(!SettingsInfo.getShowWebPagePlayer(this)) {
            ((LinearLayout)findViewById(R.id.view_agentweb)).setVisibility(View.GONE);
        }
        Toast.makeText(this,"正在加载中...",Toast.LENGTH_SHORT).show();
        AgentWeb.with(this)
                .setAgentWebParent((LinearLayout)findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(url);

        ((Toolbar)findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // This handler ignores which menu item was clicked; any item from the inflated
                // menu copies the link.
                if(videoUrl.equals("")) {
                    Toast.makeText(QimiqimiViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                }
                else {
                    ClipboardManager copy = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE));
                    copy.setPrimaryClip(ClipData.newPlainText("qimiqimi_videourl", videoUrl));
                    Toast.makeText(QimiqimiViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qimiqimi_dump_video, menu);
        return true;
    }
}
