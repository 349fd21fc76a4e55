/*
 * Plays a module's video page in an embedded web view. The page at play_url is loaded, and after
 * each finished page load a player script is run in it. The script is the module's player.js when
 * a path extra is given; otherwise it is the code after the marker in module_type, behind a small
 * helper. The web client records the address of every resource request, and the toolbar menu item
 * copies the latest one to the clipboard.
 */
package m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import m20.bgm.downloader.searchlist.module_scriptor.ModuleOpener;

/**
 * 在线播放：加载 play_url，每个页面加载完后运行播放脚本——path 指定的模块的 player.js，
 * 或 module_type 中 {PARAM_JS_CODE} 之后的脚本（可调用 _bgd_function(函数)）。右上角可复制最近请求的视频链接。
 */
public class ContentPlayerActivity extends AppCompatActivity {

    private static final String PARAM_JS_CODE = "{PARAM_JS_CODE}";

    AgentWeb agentWeb;
    /**
     * Makes the copy-link hint toast appear only on the first finished page load of this activity.
     */
    boolean toolbarHint = false;
    /**
     * Replaced on every intercepted request, so it holds the address of whichever request came
     * last. It stays empty until the first request.
     */
    String videoUrl = "";
    /**
     * Stays empty when neither a path nor a marked module_type is supplied, and the empty script
     * is then evaluated after each load.
     */
    String playerScript = "";

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!toolbarHint) {
                Toast.makeText(ContentPlayerActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
                toolbarHint = true;
            }
            // Runs after every finished load, including later navigations inside the page, so the
            // player script can run more than once per screen.
            view.evaluateJavascript(playerScript, null);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // 记录最近一次请求的地址，作为可复制的视频链接
            videoUrl = request.getUrl().toString();
            return super.shouldInterceptRequest(view, request);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buding520_view);

        setSupportActionBar(findViewById(R.id.main_toolbar));

        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String path = getIntent().getStringExtra("path");
        String moduleType = getIntent().getStringExtra("module_type");
        // path wins over module_type. A module_type without the marker leaves the script empty.
        if (path != null) {
            playerScript = ModuleOpener.getAssetsStringData(this, path, "player.js");
        } else if (moduleType != null && moduleType.startsWith(PARAM_JS_CODE)) {
            // Example: a module_type of {PARAM_JS_CODE}play(); becomes a script that defines
            // _bgd_function and then runs play();. Inline code can call _bgd_function(fn) to run
            // fn at once.
            playerScript = "function _bgd_function(fn) { fn(); }\n" + moduleType.substring(PARAM_JS_CODE.length());
        }

        Toast.makeText(ContentPlayerActivity.this, "正在加载中...", Toast.LENGTH_SHORT).show();

        agentWeb = AgentWeb.with(ContentPlayerActivity.this)
                .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(getIntent().getStringExtra("play_url"));

        ((Toolbar) findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Read when the item is tapped, so the copied link is whatever request was last
                // seen at that moment.
                if (videoUrl.equals("")) {
                    Toast.makeText(ContentPlayerActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
                } else {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("content_player_videourl", videoUrl));
                    Toast.makeText(ContentPlayerActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the toolbar menu item whose clicks the listener set in onCreate handles.
        getMenuInflater().inflate(R.menu.content_player_dump_video, menu);
        return true;
    }
}
