/*
 * Runs a keyword search against a torrent index web page and lists the results, using the keyword
 * and page number from the launching intent. The page is fetched asynchronously with OkHttp. The
 * HTML result table is cut up by string splitting and then read with Jsoup, and each result row
 * becomes an inflated item view in the search_result container. Every view change from the network
 * callbacks is posted back to the main thread. Paging works by starting a fresh copy of this
 * activity with the page number plus one and finishing the current one.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;

import m20.bgm.downloader.BrowserActivity;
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

public class MioBTActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras must be supplied by the caller. page stays a string: it is appended raw to
        // the URL, and it is parsed as an integer only when compared with the page count or when
        // building the next page's extra.
        final String keyword = getIntent().getStringExtra("keyword");
        final String page = getIntent().getStringExtra("page");

        // The layout must be set before any findViewById call below, including those inside the
        // network callbacks.
        setContentView(R.layout.activity_searchlist_miobt);

        // A dark theme gets a black status bar. A light theme gets a white bar plus dark status
        // icons so they stay visible against it.
        if(UIUtils.isDarkMode(this)) {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));

        } else {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }

        ((ImageView) findViewById(R.id.main_toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MioBTActivity.this.finish();
            }
        });

        final OkHttpClient client = new OkHttpClient();
        // The keyword is URL-encoded with the platform default charset, while page is inserted
        // unencoded. Removing and then adding User-Agent leaves exactly one desktop browser string
        // on the request.
        Request request = new Request.Builder()
                .url("https://www.miobt.com/search.php?keyword=" + URLEncoder.encode(keyword) + "&page=" + page)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.93 Safari/537.36")
                .build();
        Call call = client.newCall(request);
        // OkHttp runs both callbacks on a background thread, which is why every view access inside
        // them is wrapped in runOnUiThread.
        call.enqueue(new Callback() {
            // A network failure shows the exception text in the loading label; no result list is
            // built.
            public void onFailure(Call call, final IOException e) {
                MioBTActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully on the background thread, because string() blocks. Only
                // the finished string is handed to the UI thread.
                final String data = response.body().string();

                MioBTActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The two known message pages are recognised by exact markup fragments and
                        // checked before any table parsing. The no-results check comes first.
                        if(data.contains("<td colspan=\"8\">没有可显示资源</td>")) {
                            /*      没找到资源        */
                            ((TextView) findViewById(R.id.search_loading)).setText("没有找到资源");
                        } else if (data.contains("<div class=\"content\">搜索关键字长度不能少于 3 个字符！<br />")) {
                            /*      关键词太短        */
                            ((TextView) findViewById(R.id.search_loading)).setText("搜索关键字长度不能少于 3 个字符");
                        } else {
                            // Any exception from the parsing below ends up in the catch. Examples
                            // are a missing marker making substring fail, or first() returning
                            // null and then being dereferenced.
                            try {
                                /*      正常返回        */
                                String[] search_rows = data.substring(data.indexOf("<tbody class=\"tbody\" id=\"data_list\">"), data.indexOf("<div class=\"footer\">")).split("<tr class=\"alt");     // 0：空
                                ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                                // The table slice runs from the tbody start to the footer and is
                                // split on each row opening. Index 0 is the text before the first
                                // row, so the loop starts at 1.
                                for(int i=1; i<search_rows.length; i++) {
                                    // Splitting on "<td" strips that prefix from every piece, so
                                    // the pieces that need it get it prepended again before
                                    // parsing. Index 0 is the rest of the row tag. The cells used
                                    // are 1 time, 2 type, 3 title and link, 4 size, and 8 poster.
                                    String[] single_tds = search_rows[i].split("<td");   // 0：垃圾

                                    // The time cell opens with a nowrap attribute. Its content is
                                    // wrapped in a p element by rewriting the opening and closing
                                    // tags, so the text can be picked out by tag name.
                                    String time = Jsoup.parse("<td" + single_tds[1].replace("nowrap=\"nowrap\">", "nowrap=\"nowrap\"><p>").replace("</td>", "</p></td>")).getElementsByTag("p").first().text();
                                    final String type = Jsoup.parse(single_tds[2]).getElementsByTag("a").first().text();
                                    final String displayname = Jsoup.parse("<td" + single_tds[3]).getElementsByTag("a").first().text();
                                    // The size cell opens as a plain "<td>", so the same
                                    // p-wrapping trick keys on that form instead.
                                    String size = Jsoup.parse(("<td" + single_tds[4]).replace("<td>", "<td><p>").replace("</td>", "</p></td>")).getElementsByTag("p").first().text();
                                    String poster = Jsoup.parse(single_tds[8]).getElementsByTag("a").first().text();
                                    // The 9 skipped characters are the length of "<a href=\"". The
                                    // href runs up to the target attribute, gets a leading slash,
                                    // and goes to pathConvert together with the host and scheme.
                                    // For example, an href of "show-x.html" is passed on as
                                    // "/show-x.html".
                                    final String itemLink = UrlUtils.pathConvert("/" + single_tds[3].substring(single_tds[3].indexOf("<a href=\"") + 9, single_tds[3].indexOf("\" target=\"_blank\">")), "miobt.com", "http");

                                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // The view is inflated without a parent, so it gets no layout
                                    // params from the inflater. The full-width params are
                                    // therefore set explicitly on the next line.
                                    final View itemView = LayoutInflater.from(MioBTActivity.this).inflate(R.layout.acgrip_item_widget, null);
                                    itemView.setLayoutParams(lp);

                                    ((TextView) itemView.findViewById(R.id.mikan_item_name)).setText(displayname);
                                    ((TextView) itemView.findViewById(R.id.mikan_item_info)).setText("类型：" + type + " 发布者：" + poster + " 发布时间：" + time + " 大小：" + size);


                                    // In dark mode each item is recoloured one by one, because the
                                    // inflated layout carries the light colours.
                                    if(UIUtils.isDarkMode(MioBTActivity.this)) {
                                        ((TextView) itemView.findViewById(R.id.mikan_item_name)).setTextColor(getResources().getColor(R.color.grey_400));
                                        ((TextView) itemView.findViewById(R.id.mikan_item_info)).setTextColor(getResources().getColor(R.color.grey_600));
                                        ((LinearLayout) itemView.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        ((ImageView) itemView.findViewById(R.id.copyicon)).setImageDrawable(getResources().getDrawable(R.drawable.copy_icon_light));
                                    }


                                    ((LinearLayout) itemView.findViewById(R.id.mikan_item)).setOnLongClickListener(new View.OnLongClickListener() {
                                        // A long press hands the link to IntentUtils.openUrl.
                                        // Returning true consumes the event.
                                        public boolean onLongClick(View view) {
                                            IntentUtils.openUrl(itemLink, MioBTActivity.this);
                                            return true;
                                        }
                                    });
                                    ((LinearLayout) itemView.findViewById(R.id.mikan_item)).setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // A normal tap opens the item link inside
                                            // BrowserActivity, with a fixed title.
                                            MioBTActivity.this.startActivity(new Intent(MioBTActivity.this, BrowserActivity.class).putExtra("url", itemLink).putExtra("title", "资源详情"));
                                        }
                                    });


                                    ((LinearLayout) findViewById(R.id.search_result)).addView(itemView);
                                }
                                ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);

                                // This end-of-list label is added only on the last page, or when
                                // the page has no pager at all.
                                TextView textView = new TextView(MioBTActivity.this);
                                textView.setText("已经到底啦~");
                                if(UIUtils.isDarkMode(MioBTActivity.this)) {
                                    textView.setTextColor(getResources().getColor(R.color.grey_500));
                                }
                                textView.setPadding(40, 40, 40, 40);
                                textView.setGravity(Gravity.CENTER);

                                // Without the pager block, everything fits on one page and only
                                // the end label is appended.
                                if(data.contains("<div class=\"pages clear\">")) {
                                    // Total matches sit between the "- &nbsp;共找到" marker (11
                                    // characters, skipped by the +11) and "条匹配资源"; at 50 results
                                    // per page, 120 matches give ceil(2.4) = 3 pages.
                                    int page_amount = (int) Math.ceil(Double.parseDouble(data.substring(data.indexOf("- &nbsp;共找到") + 11, data.indexOf("条匹配资源</span>&nbsp;&nbsp;"))) / 50.0);
                                    // An exact match marks the last page. Any other value,
                                    // including a page number beyond the count, shows the pager
                                    // and a next button.
                                    if(page_amount == Integer.parseInt(page)) {
                                        /*      最后一页        */
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(textView);

                                    } else {
                                        /*      不是最后一页        */
                                        TextView pageTextView = new TextView(MioBTActivity.this);
                                        pageTextView.setPadding(40, 40, 40, 0);
                                        // For example, page "2" of 3 reads "页数：2 / 3 页".
                                        pageTextView.setText("页数：" + page + " / " + page_amount + " 页");
                                        if(UIUtils.isDarkMode(MioBTActivity.this)) {
                                            pageTextView.setTextColor(getResources().getColor(R.color.grey_500));
                                        }
                                        pageTextView.setGravity(Gravity.CENTER);
                                        LinearLayout nextLayout = new LinearLayout(MioBTActivity.this);
                                        nextLayout.setPadding(40, 10, 40, 60);
                                        nextLayout.setGravity(Gravity.CENTER);
                                        Button button = new Button(MioBTActivity.this);
                                        button.setText("下一页");
                                        if(UIUtils.isDarkMode(MioBTActivity.this)) {
                                            button.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                            button.setTextColor(getResources().getColor(R.color.grey_400));
                                        }
                                        button.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // The next page is a new instance of this activity,
                                                // for example with page "2" becoming "3". Finishing
                                                // the current one keeps the back stack from growing
                                                // with every page.
                                                MioBTActivity.this.startActivity(new Intent(MioBTActivity.this, MioBTActivity.class).putExtra("keyword", keyword).putExtra("page", String.valueOf((Integer.parseInt(page) + 1))));
                                                MioBTActivity.this.finish();
                                            }
                                        });
                                        nextLayout.addView(button);

                                        ((LinearLayout) findViewById(R.id.search_result)).addView(pageTextView);
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(nextLayout);

                                    }
                                } else {
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(textView);
                                }

                            } catch (Exception e) {
                                ((TextView) findViewById(R.id.search_loading)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.search_loading)).setText("解析搜索源失败：" + e.toString() + "\n\n该搜索源可能需要魔法连接。");
                                // The loading label was hidden before the row loop, so it is shown
                                // again here. Rows added before the failure remain in the list
                                // above it.
                                Toast.makeText(MioBTActivity.this, "解析搜索源失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });

        // onCreate runs on the main thread, so the Runnables posted by the callbacks cannot run
        // until it returns. This theming of the static views is therefore always applied before
        // any results appear.
        if(UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            
            ((TextView) findViewById(R.id.search_result_text)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.search_result_hint)).setTextColor(getResources().getColor(R.color.grey_600));
            
            ((LinearLayout) findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView) findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
        }
    }
}
