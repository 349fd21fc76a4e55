/*
 * Shows a playback page in an AgentWeb-hosted WebView and lets the user copy a captured request
 * address from the toolbar menu. onCreate loads the "url" extra, installs mWebViewClient and wires
 * the menu click handler. The client's shouldInterceptRequest overwrites the shared videoUrl field
 * with each request's address, and the menu handler copies whatever value it holds to the
 * clipboard. The lifecycle overrides forward pause, resume and destroy to the WebView so it stops
 * working along with the activity.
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

public class OCOCViewActivity extends AppCompatActivity {
    AgentWeb agentWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ococ_view);
        setSupportActionBar(findViewById(R.id.main_toolbar));
        ((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The page to open comes from the launching intent's "url" extra, and go() starts loading
        // it once AgentWeb is built.
        String playUrl = getIntent().getStringExtra("url");
        Toast.makeText(this,"正在加载中...",Toast.LENGTH_SHORT).show();
        agentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent((LinearLayout)findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件
                .useDefaultIndicator()// 使用默认进度条
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(playUrl);
        ((Toolbar)findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Until shouldInterceptRequest has recorded a request, videoUrl keeps its initial
                // value and the handler only shows a hint instead of copying.
                if (videoUrl.equals(""))
                    Toast.makeText(OCOCViewActivity.this,"请先播放视频后再试",Toast.LENGTH_SHORT).show();
                else {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("ococ_videourl",videoUrl));
                    Toast.makeText(OCOCViewActivity.this,"已复制视频链接到剪贴板",Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the click as handled for every menu item, since the handler
                // does not check which item was chosen.
                return true;
            }
        });
    }

    /**
     * Makes the hint in onPageFinished appear only for the first page that finishes loading in
     * this activity instance.
     */
    boolean toolbarHint = false;

    @Override
    protected void onPause() {
        // The WebView is paused before the activity's own onPause so media and timers stop with
        // the screen; onResume and onDestroy mirror this for resuming and teardown.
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
        getMenuInflater().inflate(R.menu.ococ_dump_video,menu);
        return true;
    }
    /**
     * Written by shouldInterceptRequest and read by the menu handler, so it holds only the address
     * of the last request seen, whatever kind of resource that was.
     */
    String videoUrl = "";
    private WebViewClient mWebViewClient = new WebViewClient(){
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Later page loads and redirects skip this block once the flag is set below.
            if (!toolbarHint) {
                Toast.makeText(OCOCViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                // The AgentWeb parent layout is made visible inside the evaluation callback, so it
                // happens only after the WebView reports back.
                view.evaluateJavascript("", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        ((LinearLayout)findViewById(R.id.view_agentweb)).setVisibility(View.VISIBLE);
                    }
                });
                toolbarHint = true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // 记录最近一次请求的地址，供菜单复制
            videoUrl = request.getUrl().toString();
            // The client only observes requests; returning the superclass result lets each one
            // load as usual.
            return super.shouldInterceptRequest(view, request);
        }
    };
}
