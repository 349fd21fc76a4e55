/*
 * Shows a web page in an AgentWeb view and lets the user copy a captured request address from the
 * toolbar menu. onCreate reads the page address from the intent extra "url", builds the AgentWeb
 * inside the view_agentweb container and loads it with mWebViewClient attached. When the first
 * page finishes, the client reads the src of the page's second iframe through JavaScript and loads
 * that address in the same view. Every request the WebView makes overwrites videoUrl, and the menu
 * handler copies whatever value it holds at that moment.
 */
package m20.bgm.downloader.searchlist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.util.Log;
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

public class Dmd55ViewActivity extends AppCompatActivity {

    AgentWeb agentWeb;
    /**
     * Set after the first page finish so the hint toast and iframe extraction run once; loading
     * the iframe address fires onPageFinished again, and this flag stops a second extraction.
     */
    boolean toolbarHint = false;
    /**
     * Empty until the first intercepted request; afterwards it holds the address of the most
     * recent request of any kind.
     */
    String videoUrl = "";

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!toolbarHint) {
                Toast.makeText(Dmd55ViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                try {
                    // Index 1 is the second iframe in document order; the result arrives later on
                    // the callback below, after toolbarHint is already true.
                    agentWeb.getWebCreator().getWebView().evaluateJavascript("document.getElementsByTagName(\"iframe\")[1].src;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // evaluateJavascript hands back the result JSON-encoded, so a string
                            // arrives wrapped in double quotes. Dropping the first and last
                            // character leaves the bare address. A page without a second iframe
                            // gives the null literal, which is no address.
                            String iframeUrl = s.substring(1, s.length() - 1);
                            // Whichever branch runs, the container is then made visible, which
                            // overrides the GONE set in onCreate when the web player setting is
                            // off.
                            if (s.equals("null")) {
                                Toast.makeText(Dmd55ViewActivity.this, "提取播放器失败", Toast.LENGTH_SHORT).show();
                            } else {
                                agentWeb.getUrlLoader().loadUrl(iframeUrl);
                            }
                            ((LinearLayout)findViewById(R.id.view_agentweb)).setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(Dmd55ViewActivity.this, "提取播放器失败", Toast.LENGTH_SHORT).show();
                    Log.e("dmd55_dump_player", e.toString());
                }
                toolbarHint = true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebView calls this for every resource load on a background thread, so the field
            // keeps the last request made before the menu tap.
            videoUrl = request.getUrl().toString();
            return super.shouldInterceptRequest(view, request);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmd55_view);

        setSupportActionBar(findViewById(R.id.main_toolbar));

        ((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra("url");

        // With the setting off the player stays hidden only until the first page finishes and the
        // extraction callback shows it.
        if (!SettingsInfo.getShowWebPagePlayer(Dmd55ViewActivity.this)) {
            ((LinearLayout)findViewById(R.id.view_agentweb)).setVisibility(View.GONE);
        }

        Toast.makeText(Dmd55ViewActivity.this, "正在加载中...", Toast.LENGTH_SHORT).show();

            agentWeb = AgentWeb.with(Dmd55ViewActivity.this)
                    .setAgentWebParent((LinearLayout)findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                    .useDefaultIndicator()
                    .setWebViewClient(mWebViewClient)
                    .createAgentWeb()
                    .ready()
                    .go(url);


        ((Toolbar)findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // An empty value means no request has been intercepted yet, so there is nothing to
                // copy.
                if (videoUrl.equals("")) {
                    Toast.makeText(Dmd55ViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                } else {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("qimiqimi_videourl", videoUrl));
                    Toast.makeText(Dmd55ViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dmd55_dump_video, menu);
        return true;
    }
}
