/*
 * Opens one episode page in an AgentWeb web view and lets the user copy a video address from it.
 * The web view client records the URL of every request the page makes in videoUrl, and a toolbar
 * menu item copies the latest one to the clipboard. After the first page finishes loading, a
 * script hides everything on the page except the player and its containers. When the web page
 * player setting is off, the web view container starts hidden.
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

public class Dfys6ViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buding520_view);
        String pageUrl = getIntent().getStringExtra("url");

        // The page still loads while the container is hidden, so requests are still recorded for
        // copying.
        if (!SettingsInfo.getShowWebPagePlayer(this)) ((LinearLayout) findViewById(R.id.view_agentweb)).setVisibility(View.GONE);


        // start: init agent web
        Toast.makeText(this, "正在加载中...", Toast.LENGTH_SHORT).show();
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dfys6ViewActivity.this.finish();
            }
        });

        AgentWeb.with(Dfys6ViewActivity.this)
                .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(pageUrl);
        // end: init agent web

        ((Toolbar) findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // videoUrl stays empty until the web view has intercepted at least one request.
                if (videoUrl.equals("")) Toast.makeText(Dfys6ViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                else {
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(
                                    ClipData.newPlainText("dfys6_videourl", videoUrl)
                            );
                    Toast.makeText(Dfys6ViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dfys6_dump_video, menu);
        return true;
    }

    /**
     * Set after the first finished page, so the hint toast and the script run once per activity.
     */
    boolean toolbarHint = false;
    /**
     * Holds the most recent request URL seen by shouldInterceptRequest, read by the menu handler.
     */
    String videoUrl = "";

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!toolbarHint) {
                Toast.makeText(Dfys6ViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                // Hides every element except BODY, HTML, IFRAME and SCRIPT tags, elements of class
                // wrap and the element with id player. It then appends a style through $, which
                // the page itself must define.
                view.evaluateJavascript("function setNoDisplayScr() {\n" +
                        "\tfor (var i = 0; i < document.getElementsByTagName(\"*\").length; i++) {\n" +
                        "\t\tvar current_elemen = document.getElementsByTagName(\"*\")[i];\n" +
                        "\n" +
                        "\t\tif ((current_elemen.tagName != 'BODY') && (current_elemen.tagName != 'IFRAME') && (current_elemen.tagName != 'HTML') && (current_elemen.tagName != 'SCRIPT') && (current_elemen.className != 'wrap') && (current_elemen.id != 'player')) {\n" +
                        "\t\t\tcurrent_elemen.style.display = 'none';\n" +
                        "\t\t}\n" +
                        "\t}\n" +
                        "\t$('body').append('<style>body:after{background-image:url()!important;}</style>');\n" +
                        "}\n" +
                        "setNoDisplayScr();\n", new ValueCallback<String>() {
                    // Makes the container visible once the script returns, including when it was
                    // hidden at start by the setting.
                    @Override
                    public void onReceiveValue(String s) {
                        ((LinearLayout) findViewById(R.id.view_agentweb)).setVisibility(View.VISIBLE);
                    }
                });
                toolbarHint = true;
            }
        }


        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return !request.getUrl().toString().startsWith("http://dfys6.com/");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Every resource request, such as scripts and images, overwrites this, so the copied
            // link is whatever the page asked for last. This is why the hint says to copy right
            // after playback starts.
            videoUrl = request.getUrl().toString();
            return super.shouldInterceptRequest(view, request);
        }

    };
}
