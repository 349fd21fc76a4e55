/*
 * Loads an episode page into an AgentWeb view and lets the user copy the URL of a resource the
 * page loaded. Every request the WebView makes overwrites videoUrl, so the toolbar menu action
 * copies whatever was requested last. A one-time hint therefore asks the user to tap it right
 * after starting playback.
 */
package m20.bgm.downloader.searchlist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import m20.bgm.downloader.R;

public class DmlaViewActivity extends AppCompatActivity {
    /**
     * This is set after the first finished page load, so the hint toast appears once per activity
     * instance.
     */
    boolean toolbarHint = false;
    /**
     * This stays empty until the first intercepted request, and the menu action treats empty as
     * nothing played yet.
     */
    String videoUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmla_view);
        setSupportActionBar(findViewById(R.id.main_toolbar));
        ((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("url");
        // Field initializers run before onCreate, so mWebViewClient is already set when it is
        // wired in. Request recording and the hint therefore apply from the first load.
        AgentWeb.with(this).setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)).useDefaultIndicator().setWebViewClient(mWebViewClient).createAgentWeb().ready().go(url);
        ((Toolbar)findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any non-empty URL is copied, whether or not it is a video.
                if (videoUrl.equals("")) {
                    Toast.makeText(DmlaViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                } else {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("dmla_videourl", videoUrl);
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(DmlaViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!toolbarHint) {
                Toast.makeText(DmlaViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                toolbarHint = true;
            }
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This runs off the main thread for every resource. It only records the URL and leaves
            // loading to the default behaviour.
            videoUrl = request.getUrl().toString();
            return super.shouldInterceptRequest(view, request);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu into the toolbar set as the action bar, which gives the copy action
        // its item.
        getMenuInflater().inflate(R.menu.dmla_dump_video, menu);
        return true;
    }
}
