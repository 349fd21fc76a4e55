/*
 * Runs a keyword search against ococ.me and lists the results, one page at a time. The keyword and
 * page come from the launching intent, and OkHttp fetches the results HTML in the background. Rows
 * are built by slicing the raw HTML by its markers and parsing the slices with Jsoup. Reading the
 * body happens on OkHttp's thread, and all view work is posted to the UI thread. Tapping a row
 * opens OCOCDetailsActivity with the values scraped here, and a long press opens the row's page
 * URL. After the rows comes either an end marker or a page indicator with a button that relaunches
 * this activity for the next page.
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

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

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

/**
 * Builds the whole screen in onCreate and keeps no fields, so every value the listeners need is
 * captured from effectively final locals.
 */
public class OCOCActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_ococ);

        // The toolbar's navigation icon just finishes the activity, returning to whatever launched
        // it.
        Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OCOCActivity.this.finish();
            }
        });


        // Both extras are read as strings, so page must be a decimal string such as "1". It goes
        // into the URL unchanged, and the next-page button parses it with Integer.parseInt.
        String keyword = getIntent().getStringExtra("keyword");
        String page = getIntent().getStringExtra("page");
        OkHttpClient okHttpClient;
        Request request;

        // Connect and write time out after 30 s and reads after 50 s. A timeout arrives as
        // onFailure with the exception text shown in the loading view.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(50, TimeUnit.SECONDS)
                .build();
        // The keyword is escaped with the one-argument URLEncoder.encode, which uses the platform
        // default charset. For keyword "a b" and page "2" the path becomes
        // /vod/search/page/2/wd/a+b.html.
        request = new Request.Builder()
                .url("https://ococ.me/index.php/vod/search/page/"+page+"/wd/"+URLEncoder.encode(keyword)+".html")
                .build();
        Call call = okHttpClient.newCall(request);
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, so every
        // view change inside them is wrapped in runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                OCOCActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)findViewById(R.id.search_loading)).setText("加载失败："+e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the UI thread, because string() blocks on network I/O
                // and the body can be consumed only once.
                final String data = response.body().string();
                OCOCActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Besides rejecting non-2xx responses, the marker check guards the count
                        // parse below. Without the marker, indexOf would return -1 and the
                        // substring bounds would be wrong.
                        if (!response.isSuccessful() || !data.contains("$('.total').html('")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("加载失败：HTTP " + response.code());
                            return;
                        }
                        // The total result count is written into the page by a script call
                        int totalnum = Integer.parseInt(
                                data.substring(
                                        data.indexOf("$('.total').html('")+"$('.total').html('".length(),
                                        data.indexOf("');", data.indexOf("$('.total').html('"))
                                )
                        );

                        // A zero count replaces the loading text with a no-results message and
                        // leaves the result list hidden.
                        if (totalnum == 0) {
                            ((TextView) findViewById(R.id.search_loading)).setText("没有找到任何记录");
                        } else {
                            ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                            ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);

                            // Splitting on each result's list-item tag leaves the page text before
                            // the first result in element 0, which is why the loop starts at 1.
                            String[] contents = data.split("<li class=\"search list\">");
                            for (int i=1; i<contents.length; i++) {
                                String content = contents[i];

                                // The title is the text of the first element with class "title"
                                // inside this result's slice.
                                String bgmtitle = Jsoup.parse(content).getElementsByClass("title").first().text();
                                // The href is taken in two cuts. The first runs from just after
                                // the first <a href=" up to target="_blank", and the second ends
                                // at the first quote in that slice. For <a href="/vod/1.html"
                                // target="_blank", the first cut gives /vod/1.html" and the second
                                // gives /vod/1.html, which is then passed to UrlUtils.pathConvert
                                // with the ococ.me host and https scheme.
                                String url = UrlUtils.pathConvert(
                                        content.substring(
                                                content.indexOf("<a href=\"")+"<a href=\"".length(),
                                                content.indexOf("target=\"_blank\"")
                                        ).substring(
                                                0,
                                                content.substring(
                                                        content.indexOf("<a href=\"")+"<a href=\"".length(),
                                                        content.indexOf("target=\"_blank\"")
                                                ).indexOf("\"")
                                        ),
                                        "ococ.me",
                                        "https"
                                );
                                // The cover address is read from the data-echo attribute and ends
                                // where " alt=" begins, then goes through the same pathConvert
                                // call as the page link.
                                String imageUrl = UrlUtils.pathConvert(
                                        content.substring(
                                                content.indexOf("data-echo=\"")+"data-echo=\"".length(),
                                                content.indexOf("\" alt=\"")
                                        ),
                                        "ococ.me",
                                        "https"
                                );
                                // Stays empty if either type marker is missing or the parse
                                // throws, because the catch swallows every exception.
                                String type_text = "";
                                try {
                                    // The slice runs from the type div to the tags div, and the
                                    // text of its first div is the type description.
                                    type_text = Jsoup.parse(
                                            content.substring(
                                                    content.indexOf("<div class=\"type hide\">"),
                                                    content.indexOf("<div class=\"tags\">")
                                            )
                                    ).getElementsByTag("div").first().text();
                                } catch (Exception e) {}
                                // The click listener below can only capture effectively final
                                // locals. detail_text, type_text and actor_text are reassigned, so
                                // final copies are made.
                                String type = type_text;

                                // Details are collected in order; the first missing field ends the collection
                                String detail_text = "";
                                // Stays empty if the update-time span cannot be sliced.
                                try {
                                    detail_text = Jsoup.parse(
                                            content.substring(
                                                    content.indexOf("<span title=\"更新时间\""),
                                                    content.indexOf("<span title=\"观看\"")
                                            )
                                    ).getElementsByTag("span").first().text();
                                    // Each span is sliced from its own marker to the next field's
                                    // marker, so the fields must appear in this order on the page.
                                    // If this step throws, detail_text keeps only the update time.
                                    detail_text += " " + Jsoup.parse(
                                            content.substring(
                                                    content.indexOf("<span title=\"观看\""),
                                                    content.indexOf("<span title=\"年代\"")
                                            )
                                    ).getElementsByTag("span").first().text();
                                    // The year slice ends at the actor span, so a missing actor
                                    // marker also drops the year.
                                    detail_text += " " + Jsoup.parse(
                                            content.substring(
                                                    content.indexOf("<span title=\"年代\""),
                                                    content.indexOf("<span title=\"演员\"")
                                            )
                                    ).getElementsByTag("span").first().text();
                                } catch (Exception e) {}
                                // Carries the final copy of the details, update time, views and
                                // year joined by spaces, to the detail screen as introduce1.
                                String detail = detail_text;
                                // The actor slice runs to the end of this result's text, so only
                                // the actor marker itself has to be present.
                                String actor_text = "";
                                try {
                                    actor_text = Jsoup.parse(
                                            content.substring(
                                                    content.indexOf("<span title=\"演员\"")
                                            )
                                    ).getElementsByTag("span").first().text();
                                } catch (Exception e) {}
                                String actor = actor_text;


                                // The subtitle has two lines: the joined details, then the type
                                // text cut to 50 characters. An 80-character type shows its first
                                // 50 characters followed by "...", and one of 50 or fewer is shown
                                // whole.
                                String subtitle = detail_text+"\n"+(type_text.length()>50? type_text.substring(0,50)+"...":type_text);

                                // The layout params are set explicitly because inflating with a
                                // null parent drops the root's layout attributes.
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Each result gets its own inflated row, which is filled in and
                                // added to the search_result container at the end of the
                                // iteration.
                                View item = LayoutInflater.from(
                                        OCOCActivity.this)
                                        .inflate(
                                                R.layout.common_image_title_subtitle_list_widget,
                                                null
                                        );
                                item.setLayoutParams(params);

                                ((TextView)item.findViewById(R.id.common_itst_list_title)).setText(bgmtitle);
                                // xUtils loads the cover from imageUrl into the row's image view
                                // asynchronously, so the row appears before its image.
                                x.image().bind(((ImageView)item.findViewById(R.id.common_itst_list_image)), imageUrl);
                                // In dark mode the row's divider, title and subtitle are
                                // recoloured to grey shades.
                                if (UIUtils.isDarkMode(OCOCActivity.this)) {
                                    ((LinearLayout)item.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    ((TextView)item.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                    ((TextView)item.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                }
                                ((TextView)item.findViewById(R.id.common_itst_list_subtitle)).setText(subtitle.toString());

                                ((LinearLayout)item.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                    // Returns true so the long press is consumed and the tap
                                    // listener below does not also fire.
                                    @Override
                                    public boolean onLongClick(View v) {
                                        // Opens the result's page URL through IntentUtils.
                                        IntentUtils.openUrl(url, OCOCActivity.this);
                                        return true;
                                    }
                                });
                                ((LinearLayout)item.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The detail screen shows introduce1 and introduce2 in its
                                        // info block and introduce3 as the introduction, so the
                                        // order of these extras matters.
                                        startActivity(
                                                new Intent(
                                                        OCOCActivity.this,
                                                        OCOCDetailsActivity.class
                                                ).putExtra("url", url)
                                                .putExtra("name", bgmtitle)
                                                .putExtra("image", imageUrl)
                                                .putExtra("introduce1", detail)
                                                .putExtra("introduce2", actor)
                                                .putExtra("introduce3", type)
                                        );
                                    }
                                });
                                ((LinearLayout) OCOCActivity.this.findViewById(R.id.search_result)).addView(item);
                            }
                            // The end marker is added only when there is no further page to offer.
                            TextView end_text = new TextView(OCOCActivity.this);
                            end_text.setText("已经到底啦~");
                            end_text.setPadding(
                                    40,
                                    40,
                                    40,
                                    40
                            );
                            // In dark mode the end marker is greyed to match the background.
                            if (UIUtils.isDarkMode(OCOCActivity.this))
                                end_text.setTextColor(getResources().getColor(R.color.grey_500));
                            end_text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                            // The site shows 8 results per page
                            if (totalnum < 9) {
                                ((LinearLayout) OCOCActivity.this.findViewById(R.id.search_result)).addView(end_text);
                            } else {
                                // Pages are counted by rounding up at 8 results each. For 17
                                // results, 17 / 8.0 = 2.125, which ceils to 3 pages.
                                int page_count = (int) Math.ceil(totalnum / 8.0);
                                // The page extra is compared as a string with the computed count,
                                // and Objects.equals also accepts a null page. With 17 results,
                                // page "3" shows the end marker, while page "1" or "2" shows the
                                // indicator and button.
                                if (Objects.equals(page, "" + page_count)) {
                                    ((LinearLayout) OCOCActivity.this.findViewById(R.id.search_result)).addView(end_text);
                                } else {
                                    TextView page_text = new TextView(OCOCActivity.this);
                                    page_text.setPadding(
                                            40,
                                            40,
                                            40,
                                            0
                                    );
                                    // For page "2" of 3 the indicator reads the page number over
                                    // the count, as 2 / 3.
                                    page_text.setText("页数：" + page + " / " + page_count + " 页");
                                    if (UIUtils.isDarkMode(OCOCActivity.this))
                                        page_text.setTextColor(getResources().getColor(R.color.grey_500));
                                    page_text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

                                    // The panel only holds the next-page button and centres it,
                                    // with extra bottom padding below.
                                    LinearLayout btn_panel = new LinearLayout(OCOCActivity.this);
                                    btn_panel.setPadding(
                                            40,
                                            10,
                                            40,
                                            60
                                    );
                                    btn_panel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

                                    Button next_page = new Button(OCOCActivity.this);
                                    next_page.setText("下一页");
                                    if (UIUtils.isDarkMode(OCOCActivity.this)) {
                                        next_page.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        next_page.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    // There is only a next button, because the previous page stays
                                    // reachable through navigation.
                                    next_page.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Starts a fresh instance for page + 1 with the same
                                            // keyword. For page "2" it sends "3".
                                            startActivity(
                                                    new Intent(OCOCActivity.this, OCOCActivity.class)
                                                            .putExtra("keyword", keyword)
                                                            .putExtra("page", ""+(Integer.parseInt(page)+1))
                                            );
                                            // Finishing here leaves only one results page on the
                                            // back stack, so back from any page returns to the
                                            // screen that began the search.
                                            OCOCActivity.this.finish();
                                        }
                                    });
                                    btn_panel.addView(next_page);

                                    ((LinearLayout) OCOCActivity.this.findViewById(R.id.search_result)).addView(page_text);
                                    ((LinearLayout) OCOCActivity.this.findViewById(R.id.search_result)).addView(btn_panel);
                                }
                            }
                        }
                    }
                });
            }
        });

        // Dark-mode colours for the frame, toolbar and loading text are applied during onCreate
        // while the request is still pending, whatever its outcome.
        if (UIUtils.isDarkMode(OCOCActivity.this)) {
            ((LinearLayout) OCOCActivity.this.findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) OCOCActivity.this.findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) OCOCActivity.this.findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }
    }
}
