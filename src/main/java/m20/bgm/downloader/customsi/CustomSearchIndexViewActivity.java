/*
 * Shows a stored custom search source in an AgentWeb view and runs its script on the loaded pages,
 * with the user's keyword put into the script. CustomSIParser splits the intent's data string into
 * a name for the toolbar title, a link for the start page, and the script. The WebViewClient runs
 * the script each time a page finishes and stores request URLs in videoUrl, which a menu item
 * copies to the clipboard. Other menu items rerun the script by hand or open
 * EditCustomSearchIndexActivity with the same data string.
 */
package m20.bgm.downloader.customsi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import m20.bgm.downloader.utils.CustomSIParser;

public class CustomSearchIndexViewActivity extends AppCompatActivity {
	/**
	 * Empty until the client sees its first request; the copy menu item treats "" as nothing to
	 * copy yet.
	 */
	String videoUrl = "";
	/**
	 * Replaced in onCreate before the page loads, so the page-finished handler runs the script
	 * with the keyword filled in, not this initial value.
	 */
	String script = "script";
	/**
	 * Set after the first page finish, so the hint toast appears once per activity instance.
	 */
	boolean toolbarHint = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_customsi_view);
		Toolbar mToolbar = findViewById(R.id.main_toolbar);
		setSupportActionBar(mToolbar);

		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String sidataBackup = getIntent().getStringExtra("data");
		String keyword = getIntent().getStringExtra("keyword");
		// Backslashes are escaped before quotes so the keyword fits inside a JavaScript
		// double-quoted literal; the reverse order would double the backslash added before each
		// quote. For example, a"b\c becomes a"b\\c and then a\"b\\c.
		keyword = keyword.replace("\\", "\\\\");
		keyword = keyword.replace("\"", "\\\"");
		// Every occurrence of bgmdown_cusi_search_keyword becomes the quoted literal, so a script
		// uses the placeholder as a bare string expression.
		script = CustomSIParser.getSIScript(sidataBackup).replace("bgmdown_cusi_search_keyword", "\"" + keyword + "\"");
		String siname = CustomSIParser.getSIName(sidataBackup);
		((Toolbar)findViewById(R.id.main_toolbar)).setTitle(siname);
		String link = CustomSIParser.getSILink(sidataBackup);

		// mWebViewClient is a field initializer, so it already exists when onCreate passes it
		// here.
		AgentWeb agentWeb = AgentWeb.with(this)
			.setAgentWebParent((LinearLayout)findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
			.useDefaultIndicator().setWebViewClient(mWebViewClient)
			.createAgentWeb().ready().go(link);

		((Toolbar)findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(item.getItemId() == R.id.run_cusi_task) {
					Toast.makeText(CustomSearchIndexViewActivity.this, "手动执行脚本", Toast.LENGTH_SHORT).show();
					// The manual run uses the same keyword-filled script as the automatic runs,
					// and its result is ignored.
					agentWeb.getWebCreator().getWebView().evaluateJavascript(script, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) { }
					});
				} else if(item.getItemId() == R.id.run_cusi_video) {
					if(videoUrl.equals("")) {
						Toast.makeText(CustomSearchIndexViewActivity.this, "请先播放视频后再试", Toast.LENGTH_SHORT).show();
					} else {
						ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clipData = ClipData.newPlainText("videourl", videoUrl);
						cm.setPrimaryClip(clipData);
						Toast.makeText(CustomSearchIndexViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
					}
				} else if(item.getItemId() == R.id.run_cusi_edit) {
					// Passes the original data string to the editor; saving there does not update
					// the link or script already loaded in this view.
					startActivity(new Intent(CustomSearchIndexViewActivity.this, EditCustomSearchIndexActivity.class)
						.putExtra("data", sidataBackup)
					);
				}
				// Returning true marks every item as handled, including ids not matched above.
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cusi_control_menu, menu);
		return true;
	}

	private WebViewClient mWebViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Runs after every page finish, so a script that navigates will run again on the
				// page it loads.
				view.evaluateJavascript(script, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) { }
				});

				if(!toolbarHint) {
					Toast.makeText(CustomSearchIndexViewActivity.this, "播放视频后立即点击页面右上角可复制视频链接", Toast.LENGTH_LONG).show();
					toolbarHint = true;
				}
			}

			/**
			 * 记录最近一次请求的地址，作为可复制的视频链接
			 */
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// Overwritten by every request the page makes, so the copied value is the address
				// requested last.
				videoUrl = request.getUrl().toString();
				return super.shouldInterceptRequest(view, request);
			}
		};
}
