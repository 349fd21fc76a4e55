/*
 * Shows Mikan site search results for the "keyword" extra. onCreate sizes the translucent header
 * around the status bar, then fetches the search page with OkHttp. On the UI thread it cuts the
 * returned HTML into recommendation cards and result rows using fixed string markers.
 * Recommendation cards fill a Flexbox grid and open MikanDetailsActivity with a "url" extra.
 * Result rows fill a vertical list, copy their torrent link on tap and open their detail page on
 * long press. Dark-mode colors are applied to the static views in onCreate and to each inflated
 * card as it is built.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.github.mmin18.widget.RealtimeBlurView;
import com.google.android.flexbox.FlexboxLayout;

import java.io.IOException;
import java.util.HashMap;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.xutils.x;

public class MikanActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchlist_mikan);


        // 透明状态栏 适配刘海屏
        UIUtils.setTranslucentStatus(this);
		RelativeLayout mActionBar = findViewById(R.id.main_headerbar);
		// The top padding adds the status bar height to dp10 because the translucent status bar
		// lets the layout draw beneath it; with a 24px status bar and dp10 resolving to 30px, the
		// top padding is 54px.
		mActionBar.setPadding(getResources().getDimensionPixelSize(R.dimen.dp10), UIUtils.getStatusBarHeight() + getResources().getDimensionPixelSize(R.dimen.dp10), getResources().getDimensionPixelSize(R.dimen.dp10), getResources().getDimensionPixelSize(R.dimen.dp8));

        mActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //占位,防止点击穿透
            }
        });

		View mActionBarBlur = findViewById(R.id.main_headerbar_blur);
		// The blur backdrop spans the status bar plus the 55dp header, so the frosted band covers
		// both.
		mActionBarBlur.getLayoutParams().height = UIUtils.getStatusBarHeight() + getResources().getDimensionPixelSize(R.dimen.dp55);
		if (UIUtils.isDarkMode(MikanActivity.this)) { //若深色模式开启
			// ActionBar 毛玻璃效果参数更改
			RealtimeBlurView mainheaderbarblurview = findViewById(R.id.main_headerbar_blur);
			mainheaderbarblurview.setOverlayColor(0xCC000000); // 更改Overlay颜色适应Dark Mode
			// 更改ActionBar字体颜色适应Dark Mode
			TextView mainheaderbartitle = findViewById(R.id.main_headerbar_title);
			mainheaderbartitle.setTextColor(getResources().getColor(R.color.white));
			// 更改ActionBar返回图标适应Dark Mode
			ImageView mainbackicon = findViewById(R.id.main_toolbar_back);
			mainbackicon.setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
		}

		// 设置总内容距顶距离 (ActionBar+ActionBar margin-bottom+statusBar)
		LinearLayout mainframe = findViewById(R.id.search_mikan_content);
		mainframe.setPadding(0, UIUtils.getStatusBarHeight() + getResources().getDimensionPixelSize(R.dimen.dp55) + getResources().getDimensionPixelSize(R.dimen.dp8), 0, 0);

		// 状态栏字体暗色 (非Dark Mode)
		if (!UIUtils.isDarkMode(MikanActivity.this)) {
            UIUtils.setStatusBarFontIconDark(MikanActivity.this);
		}

		// 给ActionBar的Back按钮添加回调事件，注意要放监听器
        ImageView toolbar_back = findViewById(R.id.main_toolbar_back);
		toolbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MikanActivity.this.finish(); // 关闭Activity
			}
		});

		// The keyword comes from the launching Intent and is sent as the searchstr query
		// parameter, built into the URL by UrlUtils.getParamUrl.
		String keyword = getIntent().getStringExtra("keyword");

		HashMap<String, Object> params = new HashMap<>();
		params.put("searchstr", keyword);
		String url = "https://mikanani.me/Home/Search";
		OkHttpClient okHttpClient = new OkHttpClient();
		LinearLayout mikan_search_content = findViewById(R.id.search_mikan_content);
		Request request = new Request.Builder()
				.url(UrlUtils.getParamUrl(url, params))
				.build();
		// enqueue returns at once and runs the callbacks on an OkHttp worker thread, so every view
		// access below is wrapped in runOnUiThread; onCreate goes on to the dark-mode block before
		// any result arrives.
		okHttpClient.newCall((request)).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure leaves the loading text visible and replaces it with the
				// exception text.
				MikanActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView mikan_search_loading = findViewById(R.id.mikan_search_loading);
						mikan_search_loading.setText("加载失败："+e.toString());
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read here, on the worker thread, because string() does blocking I/O
				// that must stay off the main thread; the Runnable only captures the finished
				// String.
				String responseBody = response.body().string();
				MikanActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView mikan_search_loading = findViewById(R.id.mikan_search_loading);
						// An error status is shown as a failure, not as an empty page.
						if (!response.isSuccessful()) {
							// A non-2xx status stops here, so an error page never reaches the
							// no-result check or the parsers.
							mikan_search_loading.setText("加载失败：HTTP " + response.code());
							return;
						}
						mikan_search_loading.setVisibility(View.GONE);
						// When the page carries the site's no-result message, the empty-state
						// layout is shown and neither section is parsed.
						if (responseBody.contains("找不到对应结果 &gt;_&lt; 试试别的关键词吧。</div>")) {
							LinearLayout mikan_noresult = findViewById(R.id.mikan_noresult);
							mikan_noresult.setVisibility(View.VISIBLE);
						} else {
							String jsoupsource = responseBody;
							// Recommendation parsing has its own try, so a malformed card is only
							// logged and the result list is still attempted; cards added before
							// the failure stay on screen.
							try {
								// 推荐项目解析
								if (jsoupsource.contains("<span class=\"header2-text\">相关推荐</span>") && jsoupsource.contains("<span class=\"header2-text\">搜索结果")) {
									// The recommendation block runs from its header up to the last
									// search-result header, and it is parsed only when both
									// headers exist.
									String recommendsource = jsoupsource.substring(jsoupsource.indexOf("<span class=\"header2-text\">相关推荐</span>"), jsoupsource.lastIndexOf("<span class=\"header2-text\">搜索结果"));
									// Splitting on <li> leaves the text before the first card in
									// element 0, which the i != 0 test skips; a block with three
									// <li> tags yields four elements and three cards.
									String[] content = recommendsource.split("<li>");
									for (int i = 0; i < content.length; i++) {
										if (i != 0) {
											String card = content[i];
											// Each offset is the length of the marker it skips: 28
											// for the an-text title opener, 9 for <a href=" and 16
											// for <span data-src=". The title is wrapped in a <p>
											// so that Jsoup's text() decodes the HTML entities in
											// the attribute value.
											String titleHtml = "<p id=\"name\">" + card.substring(card.indexOf("<div class=\"an-text\" title=\"") + 28, card.lastIndexOf("\" style=\"white-space:nowrap")) + "</p>";
											String recommend_title = Jsoup.parse(titleHtml).getElementById("name").text();
											String bgm_url = card.substring(card.indexOf("<a href=\"") + 9, card.lastIndexOf("\" target=\"_blank\""));
											// Paths taken from the page are passed to
											// UrlUtils.pathConvert together with the site host and
											// the https scheme.
											String recommend_bgmurl = UrlUtils.pathConvert(bgm_url, "mikanani.me", "https");
											String image = card.substring(card.indexOf("<span data-src=\"") + 16, card.lastIndexOf("\" class=\"b-lazy\"></span>"));
											String recommend_imageurl = UrlUtils.pathConvert(image, "mikanani.me", "https");
											ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
													ViewGroup.LayoutParams.WRAP_CONTENT,
													ViewGroup.LayoutParams.WRAP_CONTENT);
											// The card is inflated with no parent, so the
											// WRAP_CONTENT params set next are the ones the
											// Flexbox receives.
											View mikan_search_recommend_widget = LayoutInflater.from(MikanActivity.this).inflate(R.layout.mikan_recommend_widget, null);
											mikan_search_recommend_widget.setLayoutParams(layoutParams);
											TextView main_search_recommend_title = mikan_search_recommend_widget.findViewById(R.id.mikan_recommend_title);
											main_search_recommend_title.setText(recommend_title);
											ImageView main_search_recommend_image = mikan_search_recommend_widget.findViewById(R.id.mikan_recommend_image);
											x.image().bind(main_search_recommend_image, recommend_imageurl); //加载图片
											if (UIUtils.isDarkMode(MikanActivity.this)) { //若深色模式开启
												// 适应暗色模式颜色变化
												CardView maincard = mikan_search_recommend_widget.findViewById(R.id.maincard);
												maincard.setBackgroundColor(MikanActivity.this.getResources().getColor(R.color.grey_800)); //卡片背景颜色
												TextView recommend_title_dark = mikan_search_recommend_widget.findViewById(R.id.mikan_recommend_title);
												recommend_title_dark.setTextColor(MikanActivity.this.getResources().getColor(R.color.grey_400)); //卡片标题颜色
											}
											// 卡片点击事件
											LinearLayout mikan_search_recommend_widget_id = mikan_search_recommend_widget.findViewById(R.id.mikan_recommend_widget);
											mikan_search_recommend_widget_id.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															// The detail URL travels as the "url" extra, which
															// MikanDetailsActivity loads in its web view.
															startActivity(new Intent(MikanActivity.this, MikanDetailsActivity.class).putExtra("url", recommend_bgmurl));
														}
													}
											);
											// 卡片长按事件
											mikan_search_recommend_widget_id.setOnLongClickListener(
													new View.OnLongClickListener() {
														@Override
														public boolean onLongClick(View v) {
															IntentUtils.openUrl(recommend_bgmurl, MikanActivity.this);
															return true;
														}
													}
											);
											FlexboxLayout mikan_recommend = MikanActivity.this.findViewById(R.id.mikan_recommend_content);
											mikan_recommend.addView(mikan_search_recommend_widget);
											// Visibility is switched on only with the first card,
											// so a block with no <li> leaves the section as the
											// layout defines it.
											if (i == 1) {
												//i=1为第一次填充,此时显示该控件
												LinearLayout mikan_recommend_status = findViewById(R.id.mikan_recommend);
												mikan_recommend_status.setVisibility(View.VISIBLE);
											}

										}
									}
								}
							} catch (Exception e) {
								Log.e("jsoup_parse", e.toString());
							}
							// Result parsing runs after recommendations even if they failed. A
							// failure here logs and puts the error back into the loading text,
							// while rows added earlier remain.
							try {
								if (jsoupsource.contains("<span class=\"header2-text\">搜索结果") && jsoupsource.contains("<div class=\"search-results-pagination pull-right\"")) {
									// Trimming from the results header to the last pagination
									// block keeps the row split from seeing recommendation or
									// pager markup.
									jsoupsource = jsoupsource.substring(jsoupsource.indexOf("<span class=\"header2-text\">搜索结果"), jsoupsource.lastIndexOf("<div class=\"search-results-pagination pull-right\""));
									// Element 0 is the text before the first row and is skipped.
									// Each row is then split on <td>: item_data[0] is the rest of
									// the <tr> tag, [1] holds the detail link and name, [2] the
									// size, [3] the date and [4] the torrent link.
									String[] content = jsoupsource.split("<tr class=\"js-search-results-row\"");
									for (int i = 0; i < content.length; i++) {
										if (i != 0) {
											String[] item_data = content[i].split("<td>");
											String item_details_v = item_data[1].substring(item_data[1].indexOf("<a href=\"") + 9, item_data[1].lastIndexOf("\" target=\"_blank\" class=\"magnet-link-wrap\""));
											String item_details = UrlUtils.pathConvert(item_details_v, "mikanani.me", "https");
											// 25 is the length of class="magnet-link-wrap">, so
											// the name starts right after the anchor's opening tag
											// and ends before the last copy-button anchor.
											String item_name_v = "<p id=\"item_name\">" + item_data[1].substring(item_data[1].indexOf("class=\"magnet-link-wrap\">") + 25, item_data[1].lastIndexOf("</a> <a data-clipboard-text=")) + "</p>";
											String item_name = Jsoup.parse(item_name_v).getElementById("item_name").text();
											// The size and date cells are cut at their last </td>
											// and run through Jsoup so any inner tags and entities
											// collapse to plain text.
											String item_size_v = "<p id=\"item_size\">" + item_data[2].substring(0, item_data[2].lastIndexOf("</td>")) + "</p>";
											String item_size = Jsoup.parse(item_size_v).getElementById("item_size").text();
											String item_date_v = "<p id=\"item_date\">" + item_data[3].substring(0, item_data[3].lastIndexOf("</td>")) + "</p>";
											String item_date = Jsoup.parse(item_date_v).getElementById("item_date").text();
											String item_link_v = item_data[4].substring(item_data[4].indexOf("<a href=\"") + 9, item_data[4].lastIndexOf("\"><img src=\""));
											String item_link = UrlUtils.pathConvert(item_link_v, "mikanani.me", "https");
											// MATCH_PARENT width lets each row span the vertical
											// list, unlike recommendation cards, which wrap their
											// content.
											ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
													ViewGroup.LayoutParams.MATCH_PARENT,
													ViewGroup.LayoutParams.WRAP_CONTENT);
											View mikan_search_item_widget = LayoutInflater.from(MikanActivity.this).inflate(R.layout.mikan_search_item_widget, null);
											mikan_search_item_widget.setLayoutParams(layoutParams);
											TextView main_search_item_name = mikan_search_item_widget.findViewById(R.id.mikan_item_name);
											main_search_item_name.setText(item_name);
											TextView main_search_item_info = mikan_search_item_widget.findViewById(R.id.mikan_item_info);
											main_search_item_info.setText("大小：" + item_size + " 发布日期：" + item_date);
											if (UIUtils.isDarkMode(MikanActivity.this)) { //若深色模式开启
												// 适应暗色模式颜色变化
												TextView item_name_dark = mikan_search_item_widget.findViewById(R.id.mikan_item_name);
												item_name_dark.setTextColor(MikanActivity.this.getResources().getColor(R.color.grey_400)); //卡片标题颜色
												TextView item_info_dark = mikan_search_item_widget.findViewById(R.id.mikan_item_info);
												item_info_dark.setTextColor(MikanActivity.this.getResources().getColor(R.color.grey_600)); //卡片信息颜色
												LinearLayout main_hr_1 = mikan_search_item_widget.findViewById(R.id.main_hr_1);
												main_hr_1.setBackgroundColor(MikanActivity.this.getResources().getColor(R.color.grey_800)); // 分割线颜色
												ImageView copy_icon = mikan_search_item_widget.findViewById(R.id.copyicon);
												copy_icon.setImageDrawable(MikanActivity.this.getResources().getDrawable(R.drawable.copy_icon_light));
											}
											// 卡片长按事件
											LinearLayout mikan_item_id = mikan_search_item_widget.findViewById(R.id.mikan_item);
											// Long press opens the detail page through
											// IntentUtils.openUrl; returning true consumes the
											// event, so the tap listener does not also fire.
											mikan_item_id.setOnLongClickListener(
													new View.OnLongClickListener() {
														@Override
														public boolean onLongClick(View v) {
															IntentUtils.openUrl(item_details, MikanActivity.this);
															return true;
														}
													}
											);
											// 卡片点击事件
											mikan_item_id.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															ClipboardManager cmb = (ClipboardManager) MikanActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
															// A tap copies the torrent link as plain text
															// labelled mikan_torrent and confirms with a toast.
															cmb.setPrimaryClip(ClipData.newPlainText("mikan_torrent", item_link));
															Toast.makeText(MikanActivity.this, "已复制种子链接到剪贴板", Toast.LENGTH_SHORT).show();
														}
													}
											);
											LinearLayout mikan_search_item = MikanActivity.this.findViewById(R.id.mikan_search_result);
											mikan_search_item.addView(mikan_search_item_widget);
											// Visibility is set only on the first row; later rows
											// are added to the same container.
											if (i == 1) {
												//i=1为第一次填充,此时显示该控件
												LinearLayout mikan_search_status = findViewById(R.id.mikan_search_result);
												mikan_search_status.setVisibility(View.VISIBLE);
											}
										}
									}
								}
							} catch (Exception e) {
								Log.e("jsoup_parse", e.toString());
								mikan_search_loading.setText("加载失败：" + e.toString());
								mikan_search_loading.setVisibility(View.VISIBLE);
							}

						}
					}
				});
			}
		});
		// Respect Dark Mode
		if (UIUtils.isDarkMode(MikanActivity.this)) { //若深色模式开启
			// 主视图背景颜色
			RelativeLayout mainframe_color = findViewById(R.id.main_frame);
			mainframe_color.setBackgroundColor(getResources().getColor(R.color.black));
			// 加载状态颜色
			TextView mikan_search_loading = findViewById(R.id.mikan_search_loading);
			mikan_search_loading.setTextColor(getResources().getColor(R.color.grey_400));
			// “啊这”状态颜色
			TextView mikan_noresult_text = findViewById(R.id.mikan_noresult_text);
			mikan_noresult_text.setTextColor(getResources().getColor(R.color.grey_400));
			// 推荐项目标题颜色
			TextView mikan_recommend_title = findViewById(R.id.mikan_recommend_title);
			mikan_recommend_title.setTextColor(getResources().getColor(R.color.grey_400));
			// 搜索结果标题颜色
			TextView mikan_search_result_title = findViewById(R.id.search_result_text);
			mikan_search_result_title.setTextColor(getResources().getColor(R.color.grey_400));
			// 搜索结果提示颜色
			TextView mikan_search_result_hint = findViewById(R.id.search_result_hint);
			mikan_search_result_hint.setTextColor(getResources().getColor(R.color.grey_600));
		}
	}
}
