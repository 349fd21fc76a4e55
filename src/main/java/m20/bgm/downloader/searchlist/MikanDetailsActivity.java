/*
 * Loads the Mikan page passed as the "url" extra in an AgentWeb view below a toolbar whose colors
 * follow dark mode. The shared WebViewClient hands each navigation the page requests to
 * IntentUtils.openUrl, so the view stays on the first page. After every load it injects a script
 * that hides the site's mobile header and header items and clears their top margins.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;

public class MikanDetailsActivity extends Activity {

	/**
	 * Both shouldOverrideUrlLoading overloads are overridden because older platform versions call
	 * the String form and newer ones the WebResourceRequest form; returning true cancels the load
	 * inside the WebView.
	 */
	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			IntentUtils.openUrl(url, MikanDetailsActivity.this);
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			IntentUtils.openUrl(request.getUrl().toString(), MikanDetailsActivity.this);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The script relies on the page's own $ function; the trailing void(0) keeps the
			// javascript: URL from replacing the document with its result.
			view.loadUrl("javascript:$(\"#sk-mobile-header\").css({display: \"none\"});$(\".m-detail-title\").css({marginTop: \"0\"});$(\".m-bangumi-header1 .item\").css({display: \"none\"});$(\".m-bangumi-header2\").css({marginTop: \"0\"});void(0);");
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mikan_details);

		// 如果深色模式开启
		if (UIUtils.isDarkMode(MikanDetailsActivity.this)) {
			UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
		} else{
			// 浅色顶栏背景颜色
			UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
			// 状态栏字体暗色 (非Dark Mode)
			UIUtils.setStatusBarFontIconDark(MikanDetailsActivity.this);
		}

		// 给ToolBar的Back按钮添加回调事件，注意要放监听器
		ImageView toolbar_back = findViewById(R.id.main_toolbar_back);
		toolbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MikanDetailsActivity.this.finish(); // 关闭Activity
			}
		});

		String details_url = getIntent().getStringExtra("url");

		LinearLayout mikan_details = findViewById(R.id.mikan_details_agentweb);
		// The WebView is built inside the mikan_details_agentweb container with a default progress
		// indicator and the client above, then opens details_url.
		AgentWeb.with(this)
				.setAgentWebParent(mikan_details, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
				.useDefaultIndicator()
				.setWebViewClient(mWebViewClient)
				.createAgentWeb()
				.ready()
				.go(details_url);

		//Respect Dark Mode
		if (UIUtils.isDarkMode(MikanDetailsActivity.this)) { //若深色模式开启
			// 更改工具栏下划线颜色适应Dark Mode
			LinearLayout maintoolbarhr = findViewById(R.id.main_toolbar_hr);
			maintoolbarhr.setBackgroundColor(getResources().getColor(R.color.grey_900));
			// 字体颜色
			TextView maintoolbartitle = findViewById(R.id.main_toolbar_title);
			maintoolbartitle.setTextColor(getResources().getColor(R.color.white));
			// 返回图标
			ImageView mainmikanback = findViewById(R.id.main_toolbar_back);
			mainmikanback.setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
			// ToolBar背景
			RelativeLayout maintopbarcolor = findViewById(R.id.main_toolbar);
			maintopbarcolor.setBackgroundColor(getResources().getColor(R.color.black));
		}


	}

}
