/*
 * Runs a keyword search for one result page, scrapes the returned HTML into a list of tappable
 * rows, and adds paging controls at the bottom. onCreate reads the "keyword" and "page" extras,
 * builds the search URL and sends it with OkHttp. The response body is read on the callback
 * thread, and all view work is posted back with runOnUiThread. Each row passes its link, name,
 * image and introduction on to GimyJuMiDetailsActivity. The next-page button starts a fresh copy
 * of this activity with page + 1 and finishes the current one.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.net.URLEncoder;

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

public class GimyJuMiActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GimyJuMiActivity activity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchlist_gimyjumi);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		// Both extras are strings. The page is sent into the URL as text and is parsed as an
		// integer only when the next-page button is pressed.
		final String keyword = getIntent().getStringExtra("keyword");
		final String page = getIntent().getStringExtra("page");
		
		OkHttpClient httpClient = new OkHttpClient();
    	// Keyword and page are URL-encoded into the fixed dash-separated path, so keyword "abc"
    	// with page "2" gives search/abc----------2---.html. The same ten-dash pattern is read
    	// back out of the pager links below.
    	Request httpRequest = new Request.Builder().url("https://gimytv.tv/search/" + URLEncoder.encode(keyword) + "----------" + URLEncoder.encode(page) + "---.html" ).build();
		// enqueue runs the call on OkHttp's worker thread, so both callbacks post their view
		// changes back to the main thread.
		httpClient.newCall(httpRequest).enqueue(new Callback() {
			@Override
            public void onFailure(Call call, final IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView statusText = (TextView) findViewById(R.id.search_loading);
						statusText.setText("加载失败：" + e.toString());
					}
				});
            }
 
            @Override
            public void onResponse(Call call, Response response) throws IOException {
            	// The body is read off the main thread. Any HTTP status arrives here, so an error
            	// page goes through the same marker checks as a normal page.
            	final String data = response.body().string();
            	
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The page's own "no results" heading means an empty search, which is
						// shown as a status message instead of being parsed.
						if (data.contains("<h4>没有找到您想要的结果哦！您可以 <a class=\"text-color\" href=\"/gbook.html\">“留言反馈”</a> 给我们</h4>")) {
							TextView statusText = (TextView) findViewById(R.id.search_loading);
							statusText.setText("未查询到搜索结果");
						} else if (data.contains("<h3>你似乎來到了沒有視頻存在的荒原<b id=\"wait\">")) {
							TextView statusText = (TextView) findViewById(R.id.search_loading);
							statusText.setText("搜索出现错误，可能是提交速度过快，可尝试等一会再试。");
						} else {
							// Loading Stopped
							TextView statusText = (TextView) findViewById(R.id.search_loading);
							statusText.setVisibility(View.GONE);

							// Show Search Result
							LinearLayout loadedZone = (LinearLayout) findViewById(R.id.search_result);
							loadedZone.setVisibility(View.VISIBLE);
							
							try {
								// Read Data
								String BoxCode = data.substring(data.indexOf("<div class=\"myui-panel_bd col-pd clearfix\">"), data.indexOf("<div class=\"col-pd text-center\">"));
								// Piece 0 is the markup before the first list item, so the loop
								// starts at 1 and builds one row per remaining piece.
								String[] data_al = BoxCode.split("<li class=\"clearfix\">");
								for (int i = 1; i < data_al.length; i++) {
									String itemlist = data_al[i];
									
									String il_name = Jsoup.parse(itemlist).getElementsByClass("title").first().text();
									// 50 is the length of the detail-button prefix up to and
									// including href=", so the cut is the raw href up to the
									// button's label. pathConvert is given host and scheme to make
									// it a full link.
									String il_link = UrlUtils.pathConvert(itemlist.substring((itemlist.indexOf("<a class=\"btn btn-sm btn-default hidden-xs\" href=\"") + 50), itemlist.indexOf("\">查看詳情 <i class=\"fa fa-angle-right\"></i></a>")), "gimytv.tv", "https");
									// 17 is the length of the data-original prefix, so the cut
									// starts at the lazy-load image address and runs to the play
									// span. The leftover quote-bracket and any whitespace are then
									// stripped.
									String il_image = UrlUtils.pathConvert(itemlist.substring((itemlist.indexOf("\" data-original=\"") + 17), itemlist.indexOf("<span class=\"play hidden-xs\"></span>")).replace("\">", "").replace("\n", "").replace(" ", "").replace("\t", ""), "gimytv.tv", "https");
									
									String is_introduce_box = itemlist.substring(itemlist.indexOf("<div class=\"detail\">"));
									String[] is_introduce_box_div = is_introduce_box.split("<p>");
								
									String is_introduce = "";
									for (int ii = 1; ii < is_introduce_box_div.length; ii++) {
										// Splitting removed the opening paragraph tag, so it is
										// rebuilt with an id that getElementById can find. That
										// way only this paragraph's text is taken.
										String is_introduce_spl = "<p id=\"id_con\">" + is_introduce_box_div[ii];
										// Paragraphs with these two classes are left out of the
										// introduction. Every other paragraph adds one line.
										if (is_introduce_spl.contains("<p class=\"margin-0\">") || is_introduce_spl.contains("<p class=\"hidden-xs\">")) {
											// Nothing to do;
										} else {
											is_introduce += Jsoup.parse(is_introduce_spl).getElementById("id_con").text() + "\n";
											// After each paragraph, every ASCII space in the whole
											// accumulated text is removed, so "a b\n" becomes
											// "ab\n" while the newlines stay.
											is_introduce = is_introduce.replaceAll(" ", "");
										}
									}
									final String il_introduce = is_introduce;

									ViewGroup.LayoutParams LLPmatch = new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT);

									LayoutInflater inflater = LayoutInflater.from(GimyJuMiActivity.this);
									// The row is inflated without a parent, so it is given
									// match-parent width explicitly before it is added to the
									// list.
									View Itemlist_item = inflater.inflate(R.layout.common_image_title_subtitle_list_widget, null);
									Itemlist_item.setLayoutParams(LLPmatch);
									
									((LinearLayout) Itemlist_item.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
										@Override
										public boolean onLongClick(View v) {
											// Returning true consumes the long press, so the tap
											// handler below does not also fire.
											IntentUtils.openUrl(il_link, GimyJuMiActivity.this);
											return true;
										}
									});

									TextView title_text = (TextView) Itemlist_item.findViewById(R.id.common_itst_list_title);
									title_text.setText(il_name);

									ImageView image_img = (ImageView) Itemlist_item.findViewById(R.id.common_itst_list_image);
									// xUtils binds the cover asynchronously, so the row is added
									// before its image arrives.
									x.image().bind(image_img, il_image);

									if (UIUtils.isDarkMode(GimyJuMiActivity.this)) {
										LinearLayout list_hr = (LinearLayout) Itemlist_item.findViewById(R.id.main_hr_1);
										list_hr.setBackgroundColor(getResources().getColor(R.color.grey_800));
										TextView list_title_dark = (TextView) Itemlist_item.findViewById(R.id.common_itst_list_title);
										list_title_dark.setTextColor(getResources().getColor(R.color.grey_400));
										TextView list_subtitle_dark = (TextView) Itemlist_item.findViewById(R.id.common_itst_list_subtitle);
										list_subtitle_dark.setTextColor(getResources().getColor(R.color.grey_600));

									}
									
									TextView introduce_text = (TextView) Itemlist_item.findViewById(R.id.common_itst_list_subtitle);
									introduce_text.setText(is_introduce.toString());
									
									
									LinearLayout Itemlist_item_clickable = (LinearLayout) Itemlist_item.findViewById(R.id.common_image_title_subtitle_list_widget);
									Itemlist_item_clickable.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// These extra keys match the ones
											// GimyJuMiDetailsActivity reads. il_link is the page
											// it will fetch.
											startActivity(
												new Intent(
														GimyJuMiActivity.this,
														GimyJuMiDetailsActivity.class
												).putExtra("url", il_link
												).putExtra("name", il_name
												).putExtra("image", il_image
												).putExtra("introduce", il_introduce)
											);
										}
									});
									
									LinearLayout result = (LinearLayout) findViewById(R.id.search_result);
									result.addView(Itemlist_item);
								}
								
								
								TextView end_text = new TextView(GimyJuMiActivity.this);
								end_text.setText("已经到底啦~");
								end_text.setPadding(40, 40, 40, 40);
								if (UIUtils.isDarkMode(GimyJuMiActivity.this)) {
									end_text.setTextColor(getResources().getColor(R.color.grey_500));
								}
								end_text.setGravity(Gravity.CENTER);
								// No pager list means all results fit on one page, so only the end
								// label is added.
								if (!data.contains("<ul class=\"myui-page text-center clearfix\">")) {
									LinearLayout result = (LinearLayout) findViewById(R.id.search_result);
									result.addView(end_text);
								} else {
									// The last page link holds the total page count
									String page_num = "1";
									String[] page_codebox = data.split("<li><a class=\"btn btn-default\" href=\"");
									// The increment sits in the condition, so the body sees i from
									// 2 up to length and acts only on the last pass. With 4 pieces
									// it reads page_codebox[3], the last pager link. With fewer
									// than 2 pieces page_num stays "1".
									for (int i = 1; i++ < page_codebox.length;) {
										if (i == page_codebox.length) {
											String page_code = page_codebox[i-1];
											// The number sits after the ten-dash run (hence +10)
											// and before "---.html", so
											// "abc----------7---.html\">" gives "7".
											page_num = page_code.substring(page_code.indexOf("----------") + 10, page_code.indexOf("---.html\">"));
										}
									}

									// Compared as strings, so page "3" with total "3" gets the end
									// label instead of the paging controls.
									if (page.equals(page_num)) {
										LinearLayout result = (LinearLayout) findViewById(R.id.search_result);
										result.addView(end_text);
									} else {
										
										TextView pagenow = new TextView(GimyJuMiActivity.this);
										pagenow.setPadding(40, 40, 40, 0);
										pagenow.setText("页数：" + page + " / " + page_num + " 页");
										if (UIUtils.isDarkMode(GimyJuMiActivity.this)) {
											pagenow.setTextColor(getResources().getColor(R.color.grey_500));
										}
										pagenow.setGravity(Gravity.CENTER);

										LinearLayout next_box = new LinearLayout(GimyJuMiActivity.this);
										next_box.setPadding(40, 10, 40, 60);
										next_box.setGravity(Gravity.CENTER);

										Button next = new Button(GimyJuMiActivity.this);
										next.setText("下一页");
										if (UIUtils.isDarkMode(GimyJuMiActivity.this)) {
											next.setBackgroundColor(getResources().getColor(R.color.grey_800));
											next.setTextColor(getResources().getColor(R.color.grey_400));
										}

										next.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Opens the same keyword at page + 1 (for example
												// "3" becomes "4") and finishes this screen, so back
												// skips all earlier result pages.
												startActivity(
														new Intent(
																GimyJuMiActivity.this,
																GimyJuMiActivity.class
														).putExtra("keyword", keyword)
														.putExtra("page", (String.valueOf(Integer.parseInt(page) + 1)))
												);
												finish();
											}
										});
										

										next_box.addView(next);

										LinearLayout result = (LinearLayout) findViewById(R.id.search_result);
										result.addView(pagenow);

										result.addView(next_box);
									}
								}
							} catch (Exception e) {
								Toast.makeText(GimyJuMiActivity.this, "解析该搜索源时出现问题。该搜索源不建议使用魔法上网，建议关闭魔法上网后再试！", Toast.LENGTH_SHORT).show();
								TextView fail_text = (TextView) findViewById(R.id.search_loading);
								fail_text.setVisibility(View.VISIBLE);
								fail_text.setText("解析该搜索源时出现问题。");
							}
						}
					}
				});
            }
		});

		// Dark Mode
		if (UIUtils.isDarkMode(this)) {
			// This runs during onCreate, before either posted callback, since those run on the
			// main thread only after onCreate returns.
			LinearLayout main_frame = (LinearLayout) findViewById(R.id.main_frame);
			main_frame.setBackgroundColor(getResources().getColor(R.color.grey_900));

			Toolbar main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
			main_toolbar.setBackgroundColor(getResources().getColor(R.color.blue_600));

			TextView search_loading = (TextView) findViewById(R.id.search_loading);
			search_loading.setTextColor(getResources().getColor(R.color.grey_400));
		}
	}
}
