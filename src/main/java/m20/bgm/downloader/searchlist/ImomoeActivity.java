/*
 * Runs a keyword search against a site's search page and builds the result list from the returned
 * HTML. The keyword is GB2312-encoded and joined with the page number into a query URL. That URL
 * is fetched with OkHttp using the cookie held by ImomoeCookieStorageUtils, and the response is
 * handled on the UI thread. A verification page opens ImomoeCheckActivity with the same URL; that
 * activity stores the cookie this one sends on the next search. Pages reporting no results or too
 * many requests only set a message. Otherwise the HTML is cut into items by string markers and
 * each item becomes a clickable row. A footer then shows either an end hint or a next-page button
 * that restarts this activity with the page plus one.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.utils.ImomoeCookieStorageUtils;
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

public class ImomoeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_imomoe);
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // A null keyword makes URLEncoder.encode throw. The outer catch only logs that, so no
        // request is sent and the loading text stays as it is.
        String keyword = getIntent().getStringExtra("keyword");
        String page = getIntent().getStringExtra("page");
        try {
            String std_name = URLEncoder.encode(keyword, "GB2312");
            Map<String, Object> para_map = new HashMap<String, Object>();
            para_map.put("page", page);
            para_map.put("searchword", std_name);
            // The replace turns every %25 back into %. If getParamUrl encodes the already encoded
            // value again, the GB2312 escapes still survive: %25C4 becomes %C4.
            String urlPacked = UrlUtils.getParamUrl("http://www.dm88.me/search.asp", para_map).replace("%25", "%");
            OkHttpClient okHttpClient = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url(urlPacked)
                    .header("Cookie", ImomoeCookieStorageUtils.getCookieStorage(ImomoeActivity.this))
                    .build();
            final Call call = okHttpClient.newCall(request);
            // enqueue runs the callbacks on an OkHttp worker thread, which is why every view
            // change below goes through runOnUiThread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read on the worker thread because string() blocks while reading
                    // from the network. Only the finished text is handed to the UI thread.
                    final String data = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The checks run in order: verification page, then no results, then
                            // rate limit. Only a page matching none of them is parsed.
                            if (data.contains("<title>系统安全验证</title>")) {
                                ((TextView) findViewById(R.id.search_loading)).setText("需要进行验证，验证成功后退出该页面重新执行搜索即可查看结果。");
                                // The same urlPacked is passed on so the check page loads this
                                // exact search. The cookie it stores is read by getCookieStorage
                                // on the next search.
                                Intent intent = new Intent(ImomoeActivity.this, ImomoeCheckActivity.class);
                                intent.putExtra("url", urlPacked);
                                startActivity(intent);
                            }
                            else if(data.contains("没有找到您想要的结果哦！您可以 <a class=\"text-color\" href=\"/gbook.html\">“留言反馈”</a> 给我们")) {
                                ((TextView) findViewById(R.id.search_loading)).setText("没有找到任何记录");
                            }
                            else if (data.contains("<h4>请不要频繁操作，搜索时间间隔为")) {
                                ((TextView) findViewById(R.id.search_loading)).setText("频繁操作，请等待5秒后重新进行搜素");
                            }
                            else {
                                // Hidden before parsing. The catch below shows it again with the
                                // error.
                                findViewById(R.id.search_loading).setVisibility(View.GONE);
                                try {
                                    // Keeps the HTML from the result panel start up to the last
                                    // page-nav comment and splits it on each item marker. Index 0
                                    // is the text before the first item, so the loop starts at 1.
                                    // If the panel marker is missing, indexOf gives -1, substring
                                    // throws, and control lands in the catch.
                                    String[] detail_list = data.substring(
                                            data.indexOf("<div class=\"myui-panel_bd col-pd clearfix\">"),
                                            data.lastIndexOf("<!-- 翻页 -->")
                                    ).split("<li class=\"clearfix\">");
                                    for (int i = 1; i < detail_list.length; i++) {
                                        String item = detail_list[i];
                                        // 18 is the length of the h4 opening tag, so the cut
                                        // starts right after it. Wrapping the cut in a p with an
                                        // id lets Jsoup's text() strip inner tags and decode
                                        // entities.
                                        String bgm_name = Jsoup.parse(
                                                "<p id=\"title\">" +
                                                        item.substring(
                                                                item.indexOf("<h4 class=\"title\">") + 18,
                                                                item.lastIndexOf("</h4>")
                                                        ) + "</p>"
                                        ).getElementById("title").text();
                                        // 15 is the length of the data-original=" prefix. The cut
                                        // runs to the play span and is then trimmed at the first
                                        // closing quote and bracket, leaving only the attribute
                                        // value.
                                        String bgm_image = item.substring(
                                                item.indexOf("data-original=\"") + 15,
                                                item.lastIndexOf("<span class=\"play hidden-xs\"></span>")
                                        );
                                        bgm_image = UrlUtils.pathConvert(
                                                bgm_image.substring(0, bgm_image.indexOf("\">")),
                                                "www.dm88.me", "http"
                                        );
                                        // Takes the detail block up to the margin-0 paragraph.
                                        // text() collapses whitespace and line breaks, so a
                                        // [bgmintbr] marker is placed after each closing p. That
                                        // marker survives the collapse and becomes a newline
                                        // below.
                                        String item_info = Jsoup.parse(
                                                item.substring(
                                                        item.indexOf("<div class=\"detail\">"),
                                                        item.indexOf("<p class=\"margin-0\">")
                                                ).replace("</p>", "</p>[bgmintbr]")
                                        ).getElementsByClass("detail").first().text();
                                        // 41 is the length of the button's class and href prefix.
                                        // The link is the href value up to the "查看详情" text.
                                        String bgm_link = item.substring(
                                                item.indexOf("\"btn btn-sm btn-default hidden-xs\" href=\"") + 41,
                                                item.lastIndexOf("\">查看详情 <i ")
                                        );
                                        bgm_link = UrlUtils.pathConvert(bgm_link, "www.dm88.me", "http");
                                        // Removes only the first occurrence of the title, quoted
                                        // so regex characters in a name stay literal. It then
                                        // turns markers into newlines, puts a space before the
                                        // region and year labels, and drops the details arrow.
                                        // Example: with name X, "X[bgmintbr]地区：Y" becomes "\n
                                        // 地区：Y".
                                        String item_info_packed = item_info.replaceFirst(Pattern.quote(bgm_name), "")
                                                .replace("[bgmintbr]", "\n")
                                                .replace("地区：", " 地区：")
                                                .replace("年份：", " 年份：")
                                                .replace("详情 >", "");
                                        ViewGroup.LayoutParams para_item = new ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                                        );
                                        // Inflated with no parent, so the layout params are set by
                                        // hand on the next lines.
                                        View search_item = LayoutInflater.from(ImomoeActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                        search_item.setLayoutParams(para_item);
                                        ((TextView) search_item.findViewById(R.id.common_itst_list_title)).setText(bgm_name);
                                        x.image().bind(((ImageView) search_item.findViewById(R.id.common_itst_list_image)), bgm_image);
                                        ((TextView) search_item.findViewById(R.id.common_itst_list_subtitle)).setText(item_info_packed);
                                        // bgm_image and bgm_link are reassigned above, so the
                                        // anonymous listeners need these final copies.
                                        final String finalBgm_image = bgm_image;
                                        final String finalBgm_link = bgm_link;
                                        if (UIUtils.isDarkMode(ImomoeActivity.this)) {
                                            ((LinearLayout) search_item.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                            ((TextView) search_item.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                            ((TextView) search_item.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                        }
                                        ((LinearLayout) search_item.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View view) {
                                                // A long press opens the link through IntentUtils
                                                // instead of the in-app details screen.
                                                IntentUtils.openUrl(finalBgm_link, ImomoeActivity.this);
                                                return true;
                                            }
                                        });
                                        ((LinearLayout) search_item.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Only the info text before the synopsis label is
                                                // passed on; without the label, all of it.
                                                startActivity(new Intent(ImomoeActivity.this, ImomoeDetailsActivity.class).putExtra("url", finalBgm_link).putExtra("name", bgm_name).putExtra("image", finalBgm_image).putExtra("info", item_info_packed.contains("简介") ? item_info_packed.substring(0, item_info_packed.indexOf("简介")) : item_info_packed));
                                            }
                                        });
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(search_item);
                                        // The result container is made visible once, when the
                                        // first row is added.
                                        if (i == 1) ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);
                                    }
                                    TextView complete_hint = new TextView(ImomoeActivity.this);
                                    complete_hint.setText("已经到底啦~");
                                    if (UIUtils.isDarkMode(ImomoeActivity.this)) complete_hint.setTextColor(getResources().getColor(R.color.grey_500));
                                    complete_hint.setPadding(40, 40, 40, 40);
                                    complete_hint.setGravity(Gravity.CENTER);
                                    // A page with no "首页" pager link has a single page of results,
                                    // so only the end hint is added.
                                    if (!data.contains("\">首页</a></li>")) ((LinearLayout) findViewById(R.id.search_result)).addView(complete_hint);
                                    else {
                                        // 47 skips the mobile pager button's opening tags. The cut
                                        // at the first </a></li> then leaves text such as "2/5".
                                        // That gives page_current "2" and page_top "5"; since they
                                        // differ, the footer reads "页数：2 / 5 页" and the button
                                        // opens page 3. With "5/5" only the end hint is shown.
                                        String page_limits = data.substring(
                                                data.indexOf("<li class=\"visible-xs\"><a class=\"btn btn-warm\">") + 47,
                                                data.lastIndexOf("\">下一页</a></li>")
                                        );
                                        page_limits = page_limits.substring(0, page_limits.indexOf("</a></li>"));
                                        String page_current = page_limits.split("/")[0];
                                        String page_top = page_limits.split("/")[1];
                                        if (page_current.equals(page_top)) ((LinearLayout) findViewById(R.id.search_result)).addView(complete_hint);
                                        else {
                                            TextView footer_padding_top = new TextView(ImomoeActivity.this);
                                            footer_padding_top.setPadding(40, 40, 40, 0);
                                            footer_padding_top.setText("页数：" + page_current + " / " + page_top  + " 页");
                                            if (UIUtils.isDarkMode(ImomoeActivity.this)) footer_padding_top.setTextColor(getResources().getColor(R.color.grey_500));
                                            footer_padding_top.setGravity(Gravity.CENTER);
                                            LinearLayout site_next = new LinearLayout(ImomoeActivity.this);
                                            site_next.setPadding(40, 10, 40, 60);
                                            site_next.setGravity(Gravity.CENTER);
                                            Button btn_site_next = new Button(ImomoeActivity.this);
                                            btn_site_next.setText("下一页");
                                            if (UIUtils.isDarkMode(ImomoeActivity.this)) {
                                                btn_site_next.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                                btn_site_next.setTextColor(getResources().getColor(R.color.grey_400));
                                            }
                                            btn_site_next.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Finishing this instance keeps the back stack from
                                                    // growing by one activity per page.
                                                    startActivity(new Intent(ImomoeActivity.this, ImomoeActivity.class).putExtra("keyword", keyword).putExtra("page", String.valueOf(Integer.parseInt(page_current) + 1)));
                                                    finish();
                                                }
                                            });
                                            site_next.addView(btn_site_next);
                                            ((LinearLayout) findViewById(R.id.search_result)).addView(footer_padding_top);
                                            ((LinearLayout) findViewById(R.id.search_result)).addView(site_next);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any parse failure ends the whole list build here; the loading
                                    // text comes back with the failure.
                                    Log.e("imomoe_list_parse", e.toString());
                                    ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                                    // The loading view was hidden at the start of parsing. Rows
                                    // added before the failure stay in the list.
                                    findViewById(R.id.search_loading).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Covers encoding and request-building errors. It only logs, so the loading text is
            // left unchanged.
            Log.e("gb2312_error", e.toString());
        }
        // Applied after the request is enqueued. The response callbacks reach the UI thread later
        // and use the same dark-mode checks for the views they add.
        if (UIUtils.isDarkMode(ImomoeActivity.this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }
    }
}
