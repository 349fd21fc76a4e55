/*
 * Shows one title's details from the starting Intent's extras and builds its episode buttons from
 * the title's web page. It binds the poster, then queues two OkHttp calls. The first downloads the
 * poster bytes so the info frame can be tinted. The second fetches the page HTML, scrapes the
 * player-list text and each tab of episode links, and adds a title TextView plus a FlexboxLayout
 * of buttons per tab. Both callbacks run on OkHttp threads and hand every view change to
 * runOnUiThread. Tapping a button opens YanetflixViewActivity with that episode's URL; a long
 * press offers a browser or the watch-later list.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

import java.io.IOException;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;
import m20.bgm.downloader.utils.WaitingWatchUtils;
import m20.bgm.downloader.utils.WidgetUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class YanetflixDetailsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ococ_details);

		((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// These extras are set by the launching screen. The url is the page scraped below, and the
		// name is reused as the prefix of each watch-later entry.
		String bgmTitle = getIntent().getStringExtra("name");
		String bgmImageUrl = getIntent().getStringExtra("image");
		String bgmInfo = getIntent().getStringExtra("introduce");
		String bgmUrl = getIntent().getStringExtra("url");

		//获取页面内动画基本信息
		((TextView)findViewById(R.id.details_bgmtitle)).setText(bgmTitle);
		((TextView)findViewById(R.id.details_bgminfo)).setText(bgmInfo);


		//获取页面内动画海报
		x.image().bind((ImageView)findViewById(R.id.details_bgmimage), bgmImageUrl, new ImageOptions.Builder()
				.setRadius(DensityUtil.dip2px(5))
				.build());


		//获取和设置显示动画info内容框的颜色
		OkHttpClient client_imageload = new OkHttpClient();
		// The poster is fetched a second time as raw bytes, apart from the xUtils bind above,
		// because the background helpers below take a byte array.
		Request request_imageload = new Request.Builder().url(bgmImageUrl).build();
		client_imageload.newCall(request_imageload).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e("image_load", e.toString());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read on the OkHttp thread; only the helper call that touches the
				// frame is posted to the UI thread.
				byte[] image_data = response.body().bytes();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (UIUtils.isDarkMode(YanetflixDetailsActivity.this)) {
							WidgetUtils.setBgmInfoBackgroundDark(image_data, findViewById(R.id.details_bgminfo_frame));
						}
						else {
							//设置背景为提取到的海报底色
							WidgetUtils.setBgmInfoBackground(image_data, findViewById(R.id.details_bgminfo_frame));
						}

					}
				});
			}
		});


		//获取动画详细集数和播放选项
		OkHttpClient client_playlist = new OkHttpClient();
		Request request_playlist = new Request.Builder().url(bgmUrl).build();
		client_playlist.newCall(request_playlist).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				// On failure the error text replaces the loading message and both content frames
				// stay hidden.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((TextView)findViewById(R.id.details_loading)).setText("加载失败：" + e.toString());
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// string() blocks, so the whole page is read here, off the UI thread, and captured
				// for the Runnable.
				String bgmDetails = response.body().string();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//隐藏加载页并显示两个内容框
						((TextView)findViewById(R.id.details_loading)).setVisibility(View.GONE);
						((LinearLayout)findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);
						((LinearLayout)findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);


						//获取播放选项内容
						try {
							// If the marker is absent, indexOf returns -1 and substring throws.
							// The catch below then leaves the introduce section hidden, because
							// its visibility is only set after the text is found.
							String introduce = bgmDetails.substring(bgmDetails.indexOf("<div class=\"module-blocklist scroll-box scroll-box-y module-player-list\">"));
							String bgm_introduce = Jsoup.parse(introduce).getElementsByClass("module-player-list").first().text();
							((TextView)findViewById(R.id.details_introduce_content)).setText(bgm_introduce);
							findViewById(R.id.details_introduce).setVisibility(View.VISIBLE);
						} catch (Exception ignored) {}


						//获取播放选项
						try {
							// Piece 0 is the HTML before the first tab list, so the loop starts at
							// 1. For example, two lists give an array of length 3, and i takes the
							// values 1 and 2.
							String[] big_playlist = bgmDetails.split("<div class=\"module-list sort-list tab-list his-tab-list\"");
							for(int i = 1; i < big_playlist.length; i++) {
								String play_list = big_playlist[i];
								// The tab title comes from a separate split on the tab headers,
								// using the same index i. The i-th header is therefore paired with
								// the i-th list purely by position, and the title is the text of
								// the header's first span.
								String tab_title = Jsoup.parse(bgmDetails.split("<div class=\"module-tab-item tab-item\" data-dropdown-value=\"")[i]).getElementsByTag("span").first().text();

								//在布局中添加Tab页标题的TextView
								TextView title_of_list = new TextView(YanetflixDetailsActivity.this);
								title_of_list.setText(tab_title);
								if (UIUtils.isDarkMode(YanetflixDetailsActivity.this)) {
									title_of_list.setTextColor(getResources().getColor(R.color.grey_400));
								}
								else {
									title_of_list.setTextColor(getResources().getColor(R.color.grey_800));
								}
								title_of_list.setTextSize(15);
								// The bottom padding separates the tab title from its row of
								// buttons.
								title_of_list.setPadding(0, 0, 0, 15);
								((LinearLayout)findViewById(R.id.details_playlist_frame)).addView(title_of_list);


								//在布局中添加FlexboxLayout
								FlexboxLayout flexboxLayout = new FlexboxLayout(YanetflixDetailsActivity.this);
								// The padding separates this tab's buttons from the next tab's
								// title, and WRAP lets the buttons flow onto several rows.
								flexboxLayout.setPadding(0, 0, 0, 35);
								flexboxLayout.setFlexWrap(FlexWrap.WRAP);

								// Piece 0 precedes the first link, so j starts at 1, and each
								// later piece begins with that link's href value.
								for (int j = 1; j < play_list.split("<a class=\"module-play-list-link\" href=\"").length; j++) {
									String _url = play_list.split("<a class=\"module-play-list-link\" href=\"")[j];
									//生成集数按钮的链接并转换为绝对路径
									final String button_url = UrlUtils.pathConvert(_url.substring(0, _url.indexOf("\" title=\"")), "yanetflix.com", "https");
									// The button label is the text of the first span in the same
									// piece.
									final String episode_title = Jsoup.parse(_url).getElementsByTag("span").first().text();
									final Button play_to_button = new Button(YanetflixDetailsActivity.this);
									//设置按钮文字
									play_to_button.setText(episode_title);
									//设置按钮样式（若开启深色模式）
									if (UIUtils.isDarkMode(YanetflixDetailsActivity.this)) {
										play_to_button.setBackgroundColor(getResources().getColor(R.color.grey_900));
										play_to_button.setTextColor(getResources().getColor(R.color.grey_400));
									}


									//设置按钮长按打开选择对话框
									play_to_button.setOnLongClickListener(new View.OnLongClickListener() {
										@Override
										public boolean onLongClick(View v) {
											// The handler below matches the picked item by
											// comparing these exact strings, so editing an entry
											// here requires the same edit there.
											final String[] choice_menu = {"在浏览器中打开", "添加到稍后再看"};

											AlertDialog.Builder longClickDialog =new AlertDialog.Builder(YanetflixDetailsActivity.this);
											longClickDialog.setTitle("选择操作");
											longClickDialog.setItems(choice_menu, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													if (choice_menu[which].toString().equals("在浏览器中打开")) {
														IntentUtils.openUrl(button_url, YanetflixDetailsActivity.this);
													}
													else if (choice_menu[which].toString().equals("添加到稍后再看")) {
														// A random double in [0,1) is passed with the source
														// label, the title plus the episode label, and the
														// URL to build the stored entry.
														double random = Math.random();
														String keyword = new WaitingWatchUtils().createWWCFormat(random, "鸭奈飞影视", bgmTitle + " " + play_to_button.getText(), button_url);
														new WaitingWatchUtils().insertKeyword(keyword, YanetflixDetailsActivity.this);
														Toast.makeText(YanetflixDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
													}
												}
											});
											longClickDialog.create().show();

											// Returning true consumes the long press, so the plain
											// click handler does not also fire.
											return true;
										}
									});


									//设置按钮点击事件（-> YanetflixViewActivity）
									play_to_button.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											//获取播放地址并跳转
											startActivity(new Intent(YanetflixDetailsActivity.this, YanetflixViewActivity.class).putExtra("url", button_url));
										}
									});


									//生成按钮在布局内(item)
									flexboxLayout.addView(play_to_button);
								}

								//生成list在布局内(list)
								((LinearLayout)findViewById(R.id.details_playlist_frame)).addView(flexboxLayout);
							}
						} catch (Exception e) {
							// An exception here stops any further tabs from being built, but tabs
							// already added to the frame stay on screen.
							Log.e("qimiqimi_playlist", e.toString());
						}

					}
				});
			}
		});


		//深色模式下设置各控件颜色
		if (UIUtils.isDarkMode(this)) {
			((LinearLayout)findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
			((Toolbar)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
			((TextView)findViewById(R.id.details_loading)).setTextColor(getResources().getColor(R.color.grey_400));
			((TextView)findViewById(R.id.bgmintro)).setTextColor(getResources().getColor(R.color.grey_400));
			((TextView)findViewById(R.id.details_introduce_content)).setTextColor(getResources().getColor(R.color.grey_600));
			((TextView)findViewById(R.id.details_bgmtitle)).setTextColor(getResources().getColor(R.color.grey_200));
			((TextView)findViewById(R.id.details_bgminfo)).setTextColor(getResources().getColor(R.color.grey_300));
		}
	}
}
