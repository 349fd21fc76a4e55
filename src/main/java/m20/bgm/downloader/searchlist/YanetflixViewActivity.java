/*
 * Loads an episode page in an AgentWeb WebView and, after the first page finish, hides page
 * clutter with injected JavaScript. It also records the URL of every resource request so a toolbar
 * menu item can copy the latest one. onCreate builds the web view and the toolbar listener. The
 * custom WebViewClient writes toolbarHint and videoUrl, and the menu listener reads videoUrl.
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

public class YanetflixViewActivity extends AppCompatActivity {
	/**
	 * This flag is set after the first onPageFinished, so the hint toast and the hiding script run
	 * only once per activity instance, even when later page loads finish.
	 */
	boolean toolbarHint = false;
	/**
	 * An empty string means no resource request has been seen yet; the menu handler checks for it.
	 */
	String videoUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yanetflix_view);

		setSupportActionBar((Toolbar)findViewById(R.id.main_toolbar));

		((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		String view_url = getIntent().getStringExtra("url");

		// When the web page player setting is off, the container stays hidden until the hiding
		// script's callback makes it visible.
		if (!SettingsInfo.getShowWebPagePlayer(this)) {
			findViewById(R.id.view_agentweb).setVisibility(View.GONE);
		}


		Toast.makeText(this, "正在加载中...", Toast.LENGTH_SHORT).show();

		//加载播放页，隐藏多余内容
		AgentWeb.with(this)//传入Activity
				.setAgentWebParent(findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb的父控件
				.useDefaultIndicator()// 使用默认进度条
				.setWebViewClient(mWebViewClient)
				.createAgentWeb()//创建AgentWeb
				.ready()//设置 WebSettings
				.go(view_url); //WebView载入该url地址的页面并显示


		//设置Toolbar右侧点击事件
		((Toolbar)findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Any menu item click lands here; with no recorded request there is nothing to
				// copy.
				if (videoUrl.equals("")) {
					Toast.makeText(YanetflixViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
				}
				else {
					//获取剪贴板服务并复制
					ClipboardManager manager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData data = ClipData.newPlainText("yanetflix_videourl", videoUrl);
					manager.setPrimaryClip(data);
					Toast.makeText(YanetflixViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
				}

				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.yanetflix_dump_video, menu);
		return true;
	}


	//自定义WebViewClient，在WebView加载网页结束后删除多余内容
	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (!toolbarHint) {
				Toast.makeText(YanetflixViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();

				// Each statement hides the first match of its class, except "module", which hides
				// the second match. If any element is missing, the JavaScript error stops the
				// statements after it.
				String removePlayerEx = "document.getElementsByClassName(\"player-rm rm-list\")[0].style.display = 'none';" +
						"document.getElementsByClassName(\"sidebar\")[0].style.display = 'none';" +
						"document.getElementsByClassName(\"module-player-side\")[0].style.display = 'none';" +
						"document.getElementsByClassName(\"module\")[1].style.display = 'none';" +
						"document.getElementsByClassName(\"footer\")[0].style.display = 'none';" +
						"document.getElementsByClassName(\"mxprofoot\")[0].style.display = 'none';" +
						"document.getElementsByClassName(\"fixedGroup\")[0].style.display = 'none';";

				view.evaluateJavascript(removePlayerEx, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						// This runs after the script returns and reveals the container, whether or
						// not it was hidden in onCreate.
						findViewById(R.id.view_agentweb).setVisibility(View.VISIBLE);
					}
				});

				toolbarHint = true;
			}
		}

		// WebView calls this off the UI thread for every resource the page loads. videoUrl
		// therefore holds the URL of the last request of any type, and returning super's result
		// leaves loading unchanged.
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			videoUrl = request.getUrl().toString();
			return super.shouldInterceptRequest(view, request);
		}
	};
}
