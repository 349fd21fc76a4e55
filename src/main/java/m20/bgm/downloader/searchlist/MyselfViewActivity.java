/*
 * Opens the page given by the "url" extra in an AgentWeb web view with zoom enabled, and lets the
 * user copy the last URL the page requested. shouldInterceptRequest writes each request's URL into
 * videoUrl, and the toolbar menu item copies it to the clipboard, or shows a toast if nothing has
 * been requested yet. A hint toast appears once, on the first page finish.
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

public class MyselfViewActivity extends AppCompatActivity {

    /**
     * Makes sure the hint toast is shown only on the first onPageFinished.
     */
    boolean toolbarHint = false;
    /**
     * Overwritten by each request the web view makes, so it holds the latest one only.
     */
    String videoUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myself_view);

        setSupportActionBar(((Toolbar) findViewById(R.id.main_toolbar)));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String viewurl = getIntent().getStringExtra("url");
        // Unlike the other viewer, the target URL loads directly and no user agent is set.
        AgentWeb videoAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(((LinearLayout) findViewById(R.id.view_agentweb)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator().setWebViewClient(mWebViewClient)
                .createAgentWeb().ready().go(viewurl);
        videoAgentWeb.getAgentWebSettings().getWebSettings().setSupportZoom(true);
        videoAgentWeb.getAgentWebSettings().getWebSettings().setBuiltInZoomControls(true);

        ((Toolbar) findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Empty means no request has been intercepted yet.
                if (videoUrl.equals("")) {
                    Toast.makeText(MyselfViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                    return true;
                }
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("myself_videourl", videoUrl);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(MyselfViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (!toolbarHint) {
                Toast.makeText(MyselfViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                toolbarHint = true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Called for every resource off the UI thread; the last writer wins.
            videoUrl = request.getUrl().toString();
            return super.shouldInterceptRequest(view, request);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single item here triggers the copy listener set in onCreate.
        getMenuInflater().inflate(R.menu.myself_dump_video, menu);
        return true;
    }
}
