/*
 * Shows one page of search results for a keyword. It reads keyword, page and tpage from the
 * launching Intent, sends the search request, and on the UI thread first checks the body for known
 * error markers, showing a message for the first match. Otherwise it cuts the results block out of
 * the HTML, inflates one image, title and subtitle row per result, and wires a tap to
 * MandaoTVDetailsActivity and a long press to the browser. Paging reads the total page count from
 * the pager markup only when tpage is "0" and then passes it along, and the next-page button
 * restarts this activity with page plus one while finishing the current one.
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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xutils.x;

public class MandaoTVActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_mandaotv);

        // 返回按钮
        Toolbar toolbar = findViewById(R.id.main_toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 搜索请求
        final String keyword = getIntent().getStringExtra("keyword");
        // Both values arrive as strings; page must parse as an integer for the next-page button,
        // and tpage "0" means the total page count is not known yet.
        final String page = getIntent().getStringExtra("page");
        final String t_page = getIntent().getStringExtra("tpage");

        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("searchword", keyword);
        params.put("searchtype", "");

        // 获取搜索结果
        OkHttpClient okHttpClient_search = new OkHttpClient();
        // UrlUtils.getParamUrl builds the GET URL from the page, keyword and type parameters.
        Request request = new Request.Builder().url(UrlUtils.getParamUrl("https://www.mandao.tv/search.php", params)).build();

        okHttpClient_search.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only the loading text changes, to the exception message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView text_loading = findViewById(R.id.search_loading);
                        text_loading.setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully on the worker thread; all checks and view building then
                // run on the main thread.
                final String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The checks run in this order and the first match wins; only a body
                        // matching none of the empty, rate-limit, empty-keyword, doctype or
                        // no-result markers is parsed as results.
                        if (data.equals("")) {
                            TextView text_loading = findViewById(R.id.search_loading);
                            text_loading.setText("请求数据为空，该搜索源不建议使用魔法上网。");
                        } else if (data.contains("document.write(\"搜索限制为3秒一次\");")) {
                            TextView text_loading = findViewById(R.id.search_loading);
                            text_loading.setText("搜索间隔过短，请重新提交搜索请求");
                        } else if (data.contains("document.write(\"关键字不能为空！\");")) {
                            TextView text_loading = findViewById(R.id.search_loading);
                            text_loading.setText("关键字错误，请换个关键词重试");
                        } else if (data.startsWith("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">")) {
                            TextView text_loading = findViewById(R.id.search_loading);
                            text_loading.setText("关键词中含有特殊字符，请避免关键词中含有英文符号。");
                        } else if (data.contains("对不起，没有找到任何记录,<a target='_blank' href='gbook.php")) {
                            TextView text_loading = findViewById(R.id.search_loading);
                            text_loading.setText("没有找到搜索结果");
                        } else {
                            TextView text_loading = findViewById(R.id.search_loading);
                            text_loading.setVisibility(View.GONE);

                            // Results lie between the recommendation block div and the pager div;
                            // splitting on the list-item prefix gives one chunk per result, with
                            // the text before the first one at index 0, which the loop skips.
                            String search_result_replace = data.substring(data.indexOf("<div class=\"index-tj mb clearfix\">"), data.indexOf("<div class=\"page mb clearfix\">"));
                            String[] search_result_lines = search_result_replace.split("<li class=\"mb");
                            for (int i = 1; i < search_result_lines.length; i++) {
                                // 分别处理每个结果
                                String search_result_lines_i = search_result_lines[i];

                                // The image URL starts after the 15-character marker
                                // data-original=" and ends before the src attribute; stray quotes
                                // are removed and pathConvert makes it an https URL on the site's
                                // host.
                                String bgm_image = search_result_lines_i.substring(search_result_lines_i.indexOf("data-original=\"") + 15, search_result_lines_i.indexOf("\" src=\""));
                                bgm_image = bgm_image.replaceAll("\"", "");
                                bgm_image = UrlUtils.pathConvert(bgm_image, "www.mandao.tv", "https");
                                final String bgm_image_url = bgm_image;

                                // Name and info are the text of the first elements with classes
                                // "name" and "bz" in this result's fragment; a result with neither
                                // element makes first() return null.
                                Document doc_name = Jsoup.parse(search_result_lines_i);
                                Elements elements_name = doc_name.getElementsByClass("name");
                                final String bgm_name = elements_name.first().text();

                                Document doc_info = Jsoup.parse(search_result_lines_i);
                                Elements elements_info = doc_info.getElementsByClass("bz");
                                String bgm_info = elements_info.first().text();

                                // The detail link starts after the 23-character anchor prefix with
                                // class li-hv and ends before its title attribute, then is made
                                // absolute like the image.
                                String bgm_link = search_result_lines_i.substring(search_result_lines_i.indexOf("<a class=\"li-hv\" href=\"") + 23, search_result_lines_i.indexOf("\" title=\""));
                                bgm_link = UrlUtils.pathConvert(bgm_link, "www.mandao.tv", "https");
                                final String bgm_url = bgm_link;

                                ViewGroup.LayoutParams layoutParams_frame = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                LayoutInflater inflater = LayoutInflater.from(MandaoTVActivity.this);
                                // Inflating with a null parent drops the root's XML layout params,
                                // so full-width, wrap-content params are set by hand on the next
                                // line.
                                View bgm_image_title_subtitle_list_frame = inflater.inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                bgm_image_title_subtitle_list_frame.setLayoutParams(layoutParams_frame);
                                if (UIUtils.isDarkMode(MandaoTVActivity.this)) {
                                    LinearLayout main_hr_1 = bgm_image_title_subtitle_list_frame.findViewById(R.id.main_hr_1);
                                    main_hr_1.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    TextView common_itst_list_title = bgm_image_title_subtitle_list_frame.findViewById(R.id.common_itst_list_title);
                                    common_itst_list_title.setTextColor(getResources().getColor(R.color.grey_400));
                                    TextView common_itst_list_subtitle = bgm_image_title_subtitle_list_frame.findViewById(R.id.common_itst_list_subtitle);
                                    common_itst_list_subtitle.setTextColor(getResources().getColor(R.color.grey_600));
                                }
                                TextView title_view = bgm_image_title_subtitle_list_frame.findViewById(R.id.common_itst_list_title);
                                title_view.setText(bgm_name);
                                ImageView imageView = bgm_image_title_subtitle_list_frame.findViewById(R.id.common_itst_list_image);
                                x.image().bind(imageView, bgm_image);
                                TextView subtitle_view = bgm_image_title_subtitle_list_frame.findViewById(R.id.common_itst_list_subtitle);
                                subtitle_view.setText(bgm_info);
                                LinearLayout common_image_title_subtitle_list_widget = bgm_image_title_subtitle_list_frame.findViewById(R.id.common_image_title_subtitle_list_widget);
                                // A long press opens the detail page in a browser; returning true
                                // stops the tap handler from also running.
                                common_image_title_subtitle_list_widget.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        IntentUtils.openUrl(bgm_url, MandaoTVActivity.this);
                                        return true;
                                    }
                                });
                                common_image_title_subtitle_list_widget.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The details screen gets the detail URL, name and image
                                        // URL; the info line is shown only in this list.
                                        startActivity(new Intent(MandaoTVActivity.this, MandaoTVDetailsActivity.class)
                                                .putExtra("url", bgm_url)
                                                .putExtra("name", bgm_name)
                                                .putExtra("image", bgm_image_url));
                                    }
                                });

                                LinearLayout search_result = findViewById(R.id.search_result);
                                search_result.addView(bgm_image_title_subtitle_list_frame);
                            }
                            // The results container is shown only after every row has been added.
                            LinearLayout search_result = findViewById(R.id.search_result);
                            search_result.setVisibility(View.VISIBLE);

                            // 页末文本
                            final TextView textView_loadfinish = new TextView(MandaoTVActivity.this);
                            textView_loadfinish.setText("已经到底啦~");
                            if (UIUtils.isDarkMode(MandaoTVActivity.this)) {
                                textView_loadfinish.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            textView_loadfinish.setPadding(40, 40, 40, 40);
                            textView_loadfinish.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                            // 判断页数
                            String search_page_replace = data.substring(data.indexOf("<div class=\"page mb clearfix\">"), data.indexOf("<div class=\"footer clearfix\">"));
                            // The pager region runs from the pager div to the footer div; with no
                            // links in it, the results fit on one page and the end-of-list text is
                            // added.
                            if (!search_page_replace.contains("<a href=\"")) {
                                search_result = findViewById(R.id.search_result);
                                search_result.addView(textView_loadfinish);
                            } else {
                                String total_page;
                                // The total is parsed only on the first visit, when tpage is "0":
                                // the pager text after ".." is wrapped in an anchor so Jsoup's
                                // text() gives it without tags.
                                if (t_page.equals("0")) {
                                    Document doc_count = Jsoup.parse("<a id=\"page\">" + search_page_replace.substring(search_page_replace.indexOf("..") + 2));
                                    Element till_count = doc_count.getElementById("page");
                                    total_page = till_count.text();
                                } else {
                                    total_page = t_page;
                                }

                                // The two strings are compared exactly, so page "3" with total "3"
                                // counts as the last page and ends the list with the end-of-list
                                // text instead of paging controls.
                                if (page.equals(total_page)) {
                                    search_result = findViewById(R.id.search_result);
                                    search_result.addView(textView_loadfinish);
                                } else {
                                    TextView textView_pages = new TextView(MandaoTVActivity.this);
                                    textView_pages.setPadding(40, 40, 40, 0);
                                    if (UIUtils.isDarkMode(MandaoTVActivity.this)) {
                                        textView_pages.setTextColor(getResources().getColor(R.color.grey_500));
                                    }
                                    textView_pages.setText("页数：" + page + " / " + total_page + " 页");
                                    textView_pages.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                                    LinearLayout linearLayout = new LinearLayout(MandaoTVActivity.this);
                                    linearLayout.setPadding(40, 10, 40, 60);
                                    linearLayout.setGravity(Gravity.CENTER);

                                    Button button_next_page = new Button(MandaoTVActivity.this);
                                    button_next_page.setText("下一页");
                                    if (UIUtils.isDarkMode(MandaoTVActivity.this)) {
                                        button_next_page.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        button_next_page.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    // The total is carried to the next page through tpage, so
                                    // later pages skip parsing it again.
                                    final String finalTotal_page = total_page;
                                    button_next_page.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The next page is the current one plus one, for
                                            // example "2" becomes "3"; finishing this activity
                                            // keeps the back stack from growing with every page.
                                            startActivity(new Intent(MandaoTVActivity.this, MandaoTVActivity.class)
                                                    .putExtra("keyword", keyword)
                                                    .putExtra("page", "" + (Integer.parseInt(page) + 1))
                                                    .putExtra("tpage", finalTotal_page));
                                            finish();
                                        }
                                    });
                                    linearLayout.addView(button_next_page);
                                    search_result = findViewById(R.id.search_result);
                                    // The page counter text is added first and the row holding the
                                    // next-page button below it, both after the results.
                                    search_result.addView(textView_pages);
                                    search_result = findViewById(R.id.search_result);
                                    search_result.addView(linearLayout);
                                }
                            }
                        }
                    }
                });
            }
        });

        // 夜间模式
        if (UIUtils.isDarkMode(this)) {
            // 背景色
            LinearLayout main_frame = findViewById(R.id.main_frame);
            // Dark-mode colours for the static views are set in onCreate, before the search
            // response's UI work runs.
            main_frame.setBackgroundColor(getResources().getColor(R.color.grey_900));

            // 标题栏颜色
            Toolbar main_toolbar = findViewById(R.id.main_toolbar);
            main_toolbar.setBackgroundColor(getResources().getColor(R.color.blue_600));

            // 文本颜色
            TextView textView = findViewById(R.id.search_loading);
            textView.setTextColor(getResources().getColor(R.color.grey_400));
        }
    }
}
