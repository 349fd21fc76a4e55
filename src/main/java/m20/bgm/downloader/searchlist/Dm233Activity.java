/*
 * Runs one page of a keyword search against a remote listing and renders the hits as tappable
 * rows. onCreate builds the query from the "keyword" and "page" extras and sends it asynchronously
 * with OkHttp. The response callback reads the body on the network thread, then posts the parsing
 * and view building to the UI thread. Items are cut out of the HTML with fixed marker strings and
 * character offsets, then added to search_result with either an end marker or a page counter and
 * next-page button. Going to the next page starts a new instance of this activity with page + 1
 * and finishes the current one.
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
import java.util.HashMap;
import java.util.Map;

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

public class Dm233Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_dm233);

        // Toolbar
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 获取数据
        final String keyword = getIntent().getStringExtra("keyword");
        // page is the 1-based page number as a string and is parsed in several places, so a null
        // or non-numeric extra makes parseInt throw.
        final String page = getIntent().getStringExtra("page");

        // 启动搜索请求
        Map<String, String> get_data = new HashMap<String, String>();
        get_data.put("keyword", keyword);
        get_data.put("seaex", "1");
        get_data.put("pagesize", "24");
        // The server index is zero-based: page "1" sends pageindex 0, and page "3" sends 2.
        // pagesize 24 must match the 24.0 divisor used for the page count below.
        get_data.put("pageindex", "" + (Integer.parseInt(page) - 1));
        Request request = new Request.Builder()
                .url(UrlUtils.getParamUrl("https://www.dm233.cc/search", get_data))
                .build();
        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once and the callbacks run on an OkHttp worker thread, which is why
        // every view change goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            // Fires when no response arrives at all; it only replaces the loading text.
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.search_loading)).setText("加载错误：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the body, so it is called here on the worker thread; the UI
                // runnable then captures data.
                final String data = response.body().string();
                // Checks run in order. The zero-results banner wins even on an error status. Next,
                // a non-2xx code or a missing list or pager marker counts as an error. Only then
                // is the page parsed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 判定搜索结果
                        if (data.contains("<span class=\"pageinfo\">搜索到<strong>0</strong>部动画</span>")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("没有搜索到相关条目");
                        } else if (!response.isSuccessful() || !data.contains("<div class=\"dhnew adj1\">") || !data.contains("<div class=\"pagelist\">")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("加载错误：HTTP " + response.code());
                        } else {
                            ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                            // 提取信息
                            String info, animations[];
                            // Results lie between the list block and the pager; a page without
                            // either was reported as an error above.
                            info = data.substring(data.indexOf("<div class=\"dhnew adj1\">"), data.indexOf("<div class=\"pagelist\">"));
                            // Each result ends with </li>, so the split leaves a trailing fragment
                            // after the last item, which the loop skips by stopping at length - 1.
                            // With no </li>, the loop never runs.
                            animations = info.split("</li>");
                            for (int i = 0; i < animations.length - 1; i++) {
                                // 解析
                                String animation = animations[i];
                                // 10 is the length of the opening title attribute text, so the
                                // name starts at the attribute value and ends at the first
                                // quote-href marker in this item.
                                String name = animation.substring(animation.indexOf("<a title=\"") + 10, animation.indexOf("\" href=\""));
                                // Wrapping in <p> and reading text() decodes HTML entities in the
                                // title, so &amp; becomes &.
                                name = Jsoup.parse("<p>" + name + "</p>").getElementsByTag("p").first().text();
                                // 39 is the length of the img prefix up to src's opening quote;
                                // the value ends at the first quote followed by </a>.
                                String image = animation.substring(animation.indexOf("<img referrerpolicy=\"no-referrer\" src=\"") + 39, animation.indexOf("\"></a>"));
                                image = UrlUtils.pathConvert(image, "www.dm233.cc", "https");
                                // 8 skips the quote-href marker; the link ends where the target
                                // attribute begins. It is then made absolute against the https
                                // host, like the image.
                                String url = animation.substring(animation.indexOf("\" href=\"") + 8, animation.indexOf("\" target=\"_self\""));
                                url = UrlUtils.pathConvert(url, "www.dm233.cc", "https");
                                // The subtitle has two lines. The first is the update paragraph's
                                // text, cut up to the date paragraph. The second, after a newline,
                                // is the date paragraph, cut before its closing tags, which are
                                // re-appended so Jsoup parses a complete p element.
                                String subtitle = animation.substring(animation.indexOf("<p>更新至："), animation.indexOf("<p>日期："));
                                subtitle = Jsoup.parse(subtitle).getElementsByTag("p").first().text();
                                subtitle += "\n" + Jsoup.parse(animation.substring(animation.indexOf("<p>日期："), animation.indexOf("</font></p>")) + "</font></p>").getElementsByTag("p").first().text();

                                // 处理
                                final String final_name = name;
                                final String final_image = image;
                                final String final_url = url;

                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                LayoutInflater inflater = LayoutInflater.from(Dm233Activity.this);
                                // Inflated without a parent, so the layout params are set
                                // explicitly before the row is added to search_result.
                                final View view = inflater.inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                view.setLayoutParams(lp);
                                ((TextView) view.findViewById(R.id.common_itst_list_title)).setText(name);

                                // 日间/夜间模式颜色适配
                                if (UIUtils.isDarkMode(Dm233Activity.this)) {
                                    // hr
                                    ((LinearLayout) view.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    // Title
                                    ((TextView) view.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                    // Subtitle
                                    ((TextView) view.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                }

                                ImageView imageView = (ImageView) view.findViewById(R.id.common_itst_list_image);
                                x.image().bind(imageView, image);
                                ((TextView) view.findViewById(R.id.common_itst_list_subtitle)).setText(subtitle);
                                ((LinearLayout) view.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(
                                        new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                // A long press opens the item URL through
                                                // IntentUtils instead of the details screen.
                                                IntentUtils.openUrl(final_url, Dm233Activity.this);
                                                return true;
                                            }
                                        }
                                );
                                ((LinearLayout) view.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // A normal tap opens the details activity with the
                                                // item's url, name and image.
                                                startActivity(new Intent(Dm233Activity.this, Dm233DetailsActivity.class).putExtra("url", final_url).putExtra("name", final_name).putExtra("image", final_image));
                                            }
                                        }
                                );
                                ((LinearLayout) findViewById(R.id.search_result)).addView(view);

                                // The results container is shown when the first row is added; if
                                // no row is parsed, it keeps the visibility the layout gives it.
                                if (i == 0) {
                                    ((LinearLayout)findViewById(R.id.search_result)).setVisibility(View.VISIBLE);
                                }

                            }

                            // 显示“已经到底啦~”或“下一页”
                            int result_count = Integer.parseInt(
                                    data.substring(
                                            data.indexOf("<span class=\"pageinfo\">搜索到<strong>") + 34,
                                            data.indexOf("</strong>部动画</span>")
                                    )
                            );
                            // result_count is the total from the page header; 34 is the
                            // length of the header prefix up to <strong>. For example, 50 results
                            // give ceil(50 / 24.0) = 3 pages.
                            final TextView to_the_end = new TextView(Dm233Activity.this);
                            to_the_end.setText("已经到底啦~");
                            if (UIUtils.isDarkMode(Dm233Activity.this)) {
                                to_the_end.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            to_the_end.setPadding(40, 40, 40, 40);
                            to_the_end.setGravity(Gravity.CENTER);
                            // Up to 24 results fit on one page, so the end marker shows without a
                            // counter. Otherwise it shows only when the current page equals the
                            // total. For example, 30 results on page 2 gives ceil(30 / 24.0) = 2,
                            // so the end marker shows. On page 1 the counter reads 1 / 2 with a
                            // next button.
                            if (result_count < 25) {
                                // 显示“已经到底啦~”
                                ((LinearLayout) findViewById(R.id.search_result)).addView(to_the_end);
                            } else if ((int) Math.ceil(result_count / 24.0) == Integer.parseInt(page)) {
                                // 显示“已经到底啦~”
                                ((LinearLayout) findViewById(R.id.search_result)).addView(to_the_end);
                            } else {
                                // 显示“当前页数”和“下一页”
                                final int page_current = Integer.parseInt(page);
                                final int page_total = (int) Math.ceil(result_count / 24.0);
                                final TextView output_page = new TextView(Dm233Activity.this);
                                output_page.setPadding(40, 40, 40, 0);
                                output_page.setText("页数：" + page_current + " / " + page_total + " 页");
                                if (UIUtils.isDarkMode(Dm233Activity.this)) {
                                    output_page.setTextColor(getResources().getColor(R.color.grey_500));
                                }
                                output_page.setGravity(Gravity.CENTER);
                                LinearLayout next_page_layout = new LinearLayout(Dm233Activity.this);
                                next_page_layout.setPadding(40, 10, 40, 60);
                                next_page_layout.setGravity(Gravity.CENTER);
                                Button next_page = new Button(Dm233Activity.this);
                                next_page.setText("下一页");
                                if (UIUtils.isDarkMode(Dm233Activity.this)) {
                                    next_page.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    next_page.setTextColor(getResources().getColor(R.color.grey_400));
                                }
                                next_page.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The next page is a fresh activity with the same keyword;
                                        // finishing this one keeps a single result page on the
                                        // back stack.
                                        startActivity(new Intent(Dm233Activity.this, Dm233Activity.class).putExtra("keyword", keyword).putExtra("page", "" + (page_current + 1)));
                                        finish();
                                    }
                                });
                                next_page_layout.addView(next_page);
                                ((LinearLayout) findViewById(R.id.search_result)).addView(output_page);
                                ((LinearLayout) findViewById(R.id.search_result)).addView(next_page_layout);
                            }

                        }
                    }
                });
            }
        });

        // 日间/夜间模式颜色适配
        if ( UIUtils.isDarkMode(this) ) {
            // MainFrame
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));

            // Toolbar
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));

            // Loading
            TextView loading = findViewById(R.id.search_loading);
            // This theming runs synchronously in onCreate right after the request is enqueued,
            // whenever the response arrives.
            loading.setTextColor(getResources().getColor(R.color.grey_400));
        }

    }

}
