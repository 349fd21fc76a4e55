/*
 * Shows one card's page in an AgentWeb view and lets the toolbar menu copy the last URL that the
 * page requested. The WebViewClient writes every intercepted request into videoUrl, so the copied
 * value is simply the most recent request. The empty-value toast therefore asks the user to start
 * the video first. toolbarHint makes the first-load notice appear once per activity instance.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import m20.bgm.downloader.R;

public class EnliEnliDetailsActivity extends AppCompatActivity {
    boolean toolbarHint = false;
    /**
     * This stays empty until the WebView makes its first request, and the menu handler treats
     * empty as nothing captured yet.
     */
    String videoUrl = "";

    /**
     * 搜索列表 - 播放器
     * @param savedInstanceState 应用状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enlienli_view);
        // setSupportActionBar lets onCreateOptionsMenu fill this toolbar. mWebViewClient, used
        // below, is set by its field initializer when the activity is constructed, so it is
        // already non-null when onCreate hands it to AgentWeb.
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 获取上一页面传递的消息
        String url = getIntent().getStringExtra("url");

        // 创建Agent对象
        AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) this.findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(url);

        // 设置顶部选项卡
        ((Toolbar) findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any menu item triggers this handler, because the item is never checked.
                if(videoUrl.equals("")){
                    Toast.makeText(EnliEnliDetailsActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                }else {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label is only a description; the copied text is videoUrl.
                    ClipData mClipData = ClipData.newPlainText("qimiqimi_videourl", videoUrl);
                    clipboardManager.setPrimaryClip(mClipData);
                    Toast.makeText(EnliEnliDetailsActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    /**
     * 设置顶部选项卡
     * @param menu 选项卡的定义
     * @return 是否创建成功
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.enlienli_dump_video, menu);
        return true;
    }

    /**
     * 网页加载之后执行操作，并记录最近一次请求的链接
     */
    private WebViewClient mWebViewClient = new WebViewClient(){
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The notice is shown on the first finished page only, because the flag is never
            // reset.
            if(toolbarHint == false){
                Toast.makeText(EnliEnliDetailsActivity.this, "该搜索源提取视频直链功能不稳定", Toast.LENGTH_LONG).show();
                toolbarHint = true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This is called for every resource the page loads, including scripts and images, and
            // on a WebView thread rather than the main thread. The value is overwritten each time,
            // and the request is passed on unchanged.
            videoUrl = request.getUrl().toString();
            return super.shouldInterceptRequest(view, request);
        }
    };
}
