/*
 * Runs a keyword search on yanetflix.com for one page of results and lists each hit with its
 * cover, title and up to two info lines. The keyword and page number arrive as string intent
 * extras and are placed into the search URL. The OkHttp callback reads the page off the UI thread
 * and builds every view inside runOnUiThread. Each result is a row inflated from a shared list
 * layout: a tap opens YanetflixDetailsActivity and a long press opens the result in a browser. A
 * total count scraped from an inline script decides whether the list ends with an end marker or
 * with a page indicator and a next-page button that replaces this activity with one for the
 * following page.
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
 * Holds no fields; keyword and page are locals captured by the callbacks and listeners.
 */
public class YanetflixActivity extends Activity{

    /**
     * Lays out the screen, fires the search asynchronously, and applies dark-mode colors before
     * any result view exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_yanetflix);

        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both extras are read as strings. The page value is used verbatim in the URL, compared as
        // text with the page count, and parsed as an int for the next page, so it must hold a
        // plain decimal number.
        String keyword = getIntent().getStringExtra("keyword");
        String page = getIntent().getStringExtra("page");

        // Uses longer timeouts than OkHttp's defaults: 30 s to connect and to write, and 50 s to
        // read.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(50L, TimeUnit.SECONDS)
                .build();
        // The keyword is URL-encoded with the platform default charset and placed after the search
        // path, followed by ten dashes, the page number, three dashes and .html. For example,
        // keyword a b on page 2 gives a path ending in a+b, ten dashes, 2, three dashes and .html.
        Request request = new Request.Builder()
                .url("https://yanetflix.com/vodsearch/" + URLEncoder.encode(keyword) + "----------" + page + "---.html")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures show the exception text in the loading view; nothing else is
                // revealed.
                YanetflixActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Blocking body read on the OkHttp thread; only the resulting string is used on
                // the UI thread.
                String data = response.body().string();
                YanetflixActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The site's no-result block is detected by its opening markup and quoted
                        // phrase. When it is present, the loading view shows the no-records text
                        // and no list is built.
                        if (!data.contains("<div class=\"nofound\">没有找到与 \"")) {
                            ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                            ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);

                            // Piece 0 holds the page before the first result card, so the loop
                            // starts at 1. Each later piece is one card plus whatever follows it
                            // up to the next card.
                            String[] entrys = data.split("<div class=\"module-card-item module-item\">");
                            for (int i = 1; i < entrys.length; i++) {
                                String entry = entrys[i];
                                // The title is the text of the first strong element in the card; a
                                // card without one makes first() return null, and the text() call
                                // then throws.
                                String entryTitle = Jsoup.parse(entry).getElementsByTag("strong").first().text();
                                // The cover path lies between the data-original attribute and the
                                // alt attribute; the offset skips the 17-character lead-in, which
                                // includes the previous attribute's closing quote. pathConvert
                                // then receives the path with the site host and https.
                                String entryImage = UrlUtils.pathConvert(
                                        entry.substring(
                                                entry.indexOf("\" data-original=\"") + 17,
                                                entry.indexOf("\" alt=\"")
                                        ),
                                        "yanetflix.com",
                                        "https"
                                );
                                // The detail link is read the same way: the offset skips the 9
                                // characters of the anchor's href opening, and the link runs up to
                                // the poster class attribute.
                                String entryUrl = UrlUtils.pathConvert(
                                        entry.substring(
                                                entry.indexOf("<a href=\"") + 9,
                                                entry.indexOf("\" class=\"module-card-item-poster\"")
                                        ),
                                        "yanetflix.com",
                                        "https"
                                );

                                // Each info line is fetched in its own try block. With two or more
                                // matches the subtitle is the first, a newline, then the second;
                                // with one match it is that text alone; with none it stays empty.
                                String entry_subtitle = "";
                                try {
                                    entry_subtitle = entry_subtitle + Jsoup.parse(entry).getElementsByClass("module-info-item-content").first().text();
                                } catch (Exception e) {}
                                try {
                                    entry_subtitle = entry_subtitle + "\n" + Jsoup.parse(entry).getElementsByClass("module-info-item-content").get(1).text();
                                } catch (Exception e) {}

                                //list widget创建
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                // Inflating with a null parent drops the layout root's params, so
                                // match-parent width and wrap-content height are set explicitly on
                                // the next line.
                                View view = LayoutInflater.from(YanetflixActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                view.setLayoutParams(params);

                                //设置组件内容
                                //标题
                                ((TextView) view.findViewById(R.id.common_itst_list_title)).setText(entryTitle);
                                //图片
                                x.image().bind(((ImageView) view.findViewById(R.id.common_itst_list_image)), entryImage);
                                //暗色模式处理
                                if (UIUtils.isDarkMode(YanetflixActivity.this)) {
                                    ((LinearLayout) view.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    ((TextView) view.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                    ((TextView) view.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                }
                                //内容
                                ((TextView) view.findViewById(R.id.common_itst_list_subtitle)).setText(entry_subtitle);

                                //长按事件处理：直接在浏览器中打开
                                ((LinearLayout) view.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        // Long press opens the detail link in a browser and
                                        // returns true so the tap handler does not also fire.
                                        IntentUtils.openUrl(entryUrl, YanetflixActivity.this);
                                        return true;
                                    }
                                });

                                //点击事件处理：打开详情页，传递url、名称、图片和简介
                                // This copy is captured by the anonymous listener, which may
                                // only use effectively final variables.
                                String finalEntry_subtitle = entry_subtitle;
                                ((LinearLayout) view.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Passes the detail link, title, cover URL and the
                                        // assembled subtitle; the subtitle goes under the
                                        // introduce key.
                                        startActivity(
                                                new Intent(YanetflixActivity.this, YanetflixDetailsActivity.class)
                                                        .putExtra("url", entryUrl)
                                                        .putExtra("name", entryTitle)
                                                        .putExtra("image", entryImage)
                                                        .putExtra("introduce", finalEntry_subtitle)
                                        );
                                    }
                                });

                                //把list组件放到主要内容组件中
                                ((LinearLayout) findViewById(R.id.search_result)).addView(view);
                            }

                            // The result total is the integer between the mac_total html call's
                            // opening, whose 22 characters the offset skips, and the first quote,
                            // paren and semicolon sequence in the page.
                            int total = Integer.parseInt(data.substring(data.indexOf("$('.mac_total').html('") + 22, data.indexOf("');")));
                            // The end marker is built up front because either of two branches
                            // below may add it.
                            TextView view_no_page = new TextView(YanetflixActivity.this);
                            view_no_page.setText("已经到底啦~");
                            view_no_page.setPadding(40, 40, 40, 40);
                            if (UIUtils.isDarkMode(YanetflixActivity.this)) {
                                view_no_page.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            view_no_page.setGravity(Gravity.CENTER);
                            // Sixteen results fit on one page, so any total up to 16 means there
                            // is nothing more; the marker is added and no paging controls are
                            // shown.
                            if (total < 17) {
                                ((LinearLayout) findViewById(R.id.search_result)).addView(view_no_page);
                                return;
                            }

                            // The page count rounds up: 40 results give 40/16 = 2.5, which becomes
                            // 3 pages.
                            int total_page = (int) Math.ceil((double) total / 16);
                            // The current page is compared as text with the computed count, so on
                            // page 3 of 3 only the end marker appears.
                            if (Objects.equals(page, total_page + "")) {
                                ((LinearLayout) findViewById(R.id.search_result)).addView(view_no_page);
                                return;
                            }

                            //页数指示器
                            TextView text_page_numindicator = new TextView(YanetflixActivity.this);
                            text_page_numindicator.setPadding(40, 40, 40, 0);
                            // Shows the current page over the total, for example 2 / 3.
                            text_page_numindicator.setText("页数：" + page + " / " + total_page + " 页");
                            //暗色模式处理
                            if (UIUtils.isDarkMode(YanetflixActivity.this)) {
                                text_page_numindicator.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            text_page_numindicator.setGravity(Gravity.CENTER);

                            //按钮布局
                            LinearLayout page_next_frame = new LinearLayout(YanetflixActivity.this);
                            // Padding and centering place the single button under the indicator.
                            page_next_frame.setPadding(40, 10, 40, 60);
                            page_next_frame.setGravity(Gravity.CENTER);
                            //下一页
                            Button page_next = new Button(YanetflixActivity.this);
                            page_next.setText("下一页");
                            //暗色模式处理
                            if (UIUtils.isDarkMode(YanetflixActivity.this)) {
                                page_next.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                page_next.setTextColor(getResources().getColor(R.color.grey_400));
                            }
                            // Starts a fresh search activity with the same keyword and the next
                            // page number, then finishes this one, so the back stack holds one
                            // results page rather than one per page visited. For example, page 2
                            // becomes 3.
                            page_next.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(
                                            new Intent(YanetflixActivity.this, YanetflixActivity.class)
                                                    .putExtra("keyword", keyword)
                                                    .putExtra("page", "" + (Integer.parseInt(page) + 1))
                                    );
                                    finish();
                                }
                            });
                            page_next_frame.addView(page_next);

                            //组件放置
                            ((LinearLayout) findViewById(R.id.search_result)).addView(text_page_numindicator);
                            ((LinearLayout) findViewById(R.id.search_result)).addView(page_next_frame);
                        } else {
                            ((TextView) findViewById(R.id.search_loading)).setText("没有找到任何记录");
                        }
                    }
                });
            }
        });

        //暗色模式处理
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) (findViewById(R.id.main_frame))).setBackgroundColor(getResources().getColor(R.color.grey_900));
            //toolbar容器设置
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            //加载
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }
    }
}
