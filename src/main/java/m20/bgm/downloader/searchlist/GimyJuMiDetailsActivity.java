/*
 * Shows one search result's details. Name, cover and short introduction arrive as extras and are
 * displayed at once, then two OkHttp calls run in parallel. One downloads the cover bytes so
 * WidgetUtils can colour the info frame's background. The other fetches the detail page, whose
 * introduction and playlists are scraped into views. Each playlist becomes a heading plus a
 * wrapping row of episode buttons: a tap opens GimyJuMiViewActivity with the episode link, and a
 * long press offers opening it in a browser or saving it through WaitingWatchUtils.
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

public class GimyJuMiDetailsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GimyJuMiDetailsActivity activity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gimyjumi_details);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		// These keys match the extras put by the result list. url is the detail page fetched
		// below, and image is the cover address.
		final String name = getIntent().getStringExtra("name");
		final String image = getIntent().getStringExtra("image");
		final String introduce = getIntent().getStringExtra("introduce");
		String url = getIntent().getStringExtra("url");

		TextView title = (TextView) findViewById(R.id.details_bgmtitle);
		title.setText(name);

		TextView info = (TextView) findViewById(R.id.details_bgminfo);
		info.setText(introduce);
		
		// 读取图片
		ImageView bgmimage = (ImageView) findViewById(R.id.details_bgmimage);
		// Cover corners are rounded by 5 dp, converted to pixels for the current screen.
		x.image().bind(
			bgmimage, 
			image, 
			new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build()
		);

		// The cover is requested again as raw bytes, because WidgetUtils takes the image data
		// itself rather than a view. A failure is only logged and leaves the frame's default
		// background.
		OkHttpClient httpClient_image = new OkHttpClient();
    	Request httpRequest_image = new Request.Builder().url(image).build();
    	httpClient_image.newCall(httpRequest_image).enqueue(new Callback() {
    		@Override
			public void onFailure(Call call, IOException e) {
				Log.e("image_load", e.toString());
			}
 
            @Override
            public void onResponse(Call call, Response response) throws IOException {
            	final byte[] imageData = response.body().bytes();
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    // Dark and light backgrounds come from separate WidgetUtils methods fed
					    // the same bytes.
					    if (UIUtils.isDarkMode(GimyJuMiDetailsActivity.this)) {
							WidgetUtils.setBgmInfoBackgroundDark(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
						} else {
							WidgetUtils.setBgmInfoBackground(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        }
					}
				});
            }
        }) ;

		// 读取介绍等
       	OkHttpClient httpClient = new OkHttpClient();
    	Request httpRequest = new Request.Builder().url(url).build();
    	httpClient.newCall(httpRequest).enqueue(new Callback() {
			@Override
            public void onFailure(Call call, final IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView statusText = (TextView) findViewById(R.id.details_loading);
						statusText.setText("加载失败：" + e.toString());
					}
				});
            }
 
            @Override
            public void onResponse(Call call, Response response) throws IOException {
            	// The body is read on OkHttp's worker thread, and every view change is posted to
            	// the main thread.
            	final String data = response.body().string();
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Loading Stopped
						TextView statusText = (TextView) findViewById(R.id.details_loading);
						// The loading text is hidden and both frames revealed before parsing, so
						// they appear even if both sections below fail. Each section has its own
						// try, so a failed introduction does not stop the playlists.
						statusText.setVisibility(View.GONE);

						// Show Others
						LinearLayout loadedZone = (LinearLayout) findViewById(R.id.details_bgminfo_frame);
						loadedZone.setVisibility(View.VISIBLE);
						LinearLayout loadedZone2 = (LinearLayout) findViewById(R.id.details_playlist_frame);
						loadedZone2.setVisibility(View.VISIBLE);

						// Introduction
						try {
							// Without the marker, indexOf gives -1 and the +42 below would
							// silently start at index 41 instead of failing. The throw sends
							// control to the catch, which logs it and leaves the introduction
							// section hidden.
							if (!data.contains("<div class=\"col-pd text-collapse content\">")) throw new IllegalStateException("no content block");
							// 42 is the marker's length, so the text starts just inside the
							// content div and runs to the end of the page.
							String bgmintro_box = data.substring(data.indexOf("<div class=\"col-pd text-collapse content\">") + 42);
							// The wrapper div takes the place of the cut-off opening tag. The
							// first unmatched closing div in the remainder ends it, so the id
							// lookup returns only the introduction's text.
							String bgmintro = Jsoup.parse("<div id=\"ypp_details\">" + bgmintro_box).getElementById("ypp_details").text();
							TextView info = (TextView) findViewById(R.id.details_introduce_content);
							info.setText(bgmintro);
							LinearLayout loadedZone3 = (LinearLayout) findViewById(R.id.details_introduce);
							loadedZone3.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							Log.e("gimyjumi_bgminfo", e.toString());
						}

						// BGMList
						try {
							// The block runs from the episode column's div to the download-section
							// comment. Each panel piece after the split is one playlist, and piece
							// 0, the markup before the first panel, is skipped. A failure is
							// logged, and any panels already added stay.
							String BoxCode = data.substring(data.indexOf("<div class=\"col-md-wide-7 col-xs-1 padding-0\">"), data.indexOf("<!-- 下載地址-->"));
							String[] data_al = BoxCode.split("<div class=\"myui-panel myui-panel-bg clearfix\">");

							for (int i = 1; i < data_al.length; i++) {
								String itemlist = data_al[i];

								// The first element with class "title" in the panel gives the
								// playlist heading.
								String l_title_cd =  Jsoup.parse(itemlist).getElementsByClass("title").first().text();

								TextView tt = new TextView(GimyJuMiDetailsActivity.this);
								tt.setText(l_title_cd);
								if (UIUtils.isDarkMode(GimyJuMiDetailsActivity.this)) {
									tt.setTextColor(getResources().getColor(R.color.grey_400));
								} else {
									tt.setTextColor(getResources().getColor(R.color.grey_800));
								}
								tt.setTextSize(15);
								tt.setPadding(0, 0, 0, 15);

								LinearLayout result = (LinearLayout) findViewById(R.id.details_playlist_frame);
								result.addView(tt);

								FlexboxLayout flexboxLayout = new FlexboxLayout(GimyJuMiDetailsActivity.this);
								flexboxLayout.setPadding(0, 0, 0, 35);
								flexboxLayout.setFlexWrap(FlexWrap.WRAP);

								// Each episode list item begins a piece. Piece 0 holds the panel
								// heading and is skipped.
								String[] l_item_cd = itemlist.split("<li class=\"col-lg-8 col-md-7 col-sm-6 col-xs-4\">");
								for (int ii = 1; ii < l_item_cd.length; ii++) {
									String litem = l_item_cd[ii];

									// 33 is the length of the button prefix through href=", and
									// the cut ends at the first quote-bracket in the piece.
									// pathConvert turns the path into a full https link.
									final String lisurl = UrlUtils.pathConvert(litem.substring(litem.indexOf("<a class=\"btn btn-default\" href=\"")+ 33, litem.indexOf("\">")), "gimytv.tv", "https");

									String lis_cd =  Jsoup.parse(litem).getElementsByTag("a").first().text();

									// The button is final so the long-press dialog can read its
									// label when saving.
									final Button bnt = new Button(GimyJuMiDetailsActivity.this);
									bnt.setText(lis_cd);

									if (UIUtils.isDarkMode(GimyJuMiDetailsActivity.this)) {
										bnt.setBackgroundColor(getResources().getColor(R.color.grey_900));
										bnt.setTextColor(getResources().getColor(R.color.grey_400));
									}

									// Returning true consumes the long press, so the tap handler
									// does not also open the player.
									bnt.setOnLongClickListener(new View.OnLongClickListener() {
										@Override
										public boolean onLongClick(View v) {
											final String[] long_click_selection = {"在浏览器中打开", "添加到稍后再看"};
											AlertDialog.Builder builderListDialog = new AlertDialog.Builder(GimyJuMiDetailsActivity.this);
											builderListDialog.setTitle("选择操作");
											builderListDialog.setItems(long_click_selection, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// The chosen row is matched by its label text, so a
													// label changed in the array above must be changed
													// here too.
													if (long_click_selection[which].toString().equals("在浏览器中打开")) {
														IntentUtils.openUrl(lisurl, GimyJuMiDetailsActivity.this);
													} else if (long_click_selection[which].toString().equals("添加到稍后再看")) {
														// A random double becomes the entry id passed to
														// createWWCFormat. It goes with a fixed source
														// label, the show name plus episode label, and the
														// episode link.
														double id = Math.random();
														String wwc = new WaitingWatchUtils().createWWCFormat(id, "Gimy 剧迷", (name + " " + bnt.getText()), lisurl);
														new WaitingWatchUtils().insertKeyword(wwc, GimyJuMiDetailsActivity.this);
														Toast.makeText(GimyJuMiDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
													}
												}
											});
											builderListDialog.create().show();
											return true;
										}
									});

									bnt.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// A tap passes only the episode link to the player
											// screen.
											startActivity(
													new Intent(
															GimyJuMiDetailsActivity.this,
															GimyJuMiViewActivity.class
													).putExtra("url", lisurl)
											);
										}
									});

									flexboxLayout.addView(bnt);
								}

								LinearLayout result2 = (LinearLayout) findViewById(R.id.details_playlist_frame);
								result2.addView(flexboxLayout);
							}

						} catch (Exception e) {
							Log.e("gimyjumi_playlist", e.toString());
						}
					}
				});
            }
		});

		// Dark Mode
		if (UIUtils.isDarkMode(this)) {
			// Dark colours are set during onCreate, before either request's posted work can run.
			LinearLayout main_frame = (LinearLayout) findViewById(R.id.main_frame);
			main_frame.setBackgroundColor(getResources().getColor(R.color.grey_900));

			Toolbar main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
			main_toolbar.setBackgroundColor(getResources().getColor(R.color.blue_600));

			TextView loading = (TextView) findViewById(R.id.details_loading);
			loading.setTextColor(getResources().getColor(R.color.grey_400));

			TextView bgmintro = (TextView) findViewById(R.id.bgmintro);
			bgmintro.setTextColor(getResources().getColor(R.color.grey_400));

			TextView introduce_content = (TextView) findViewById(R.id.details_introduce_content);
			introduce_content.setTextColor(getResources().getColor(R.color.grey_600));

			TextView bgmtitle = (TextView) findViewById(R.id.details_bgmtitle);
			bgmtitle.setTextColor(getResources().getColor(R.color.grey_200));

			TextView bgmintroduce = (TextView) findViewById(R.id.details_bgminfo);
			bgmintroduce.setTextColor(getResources().getColor(R.color.grey_300));
		}
	}
}
