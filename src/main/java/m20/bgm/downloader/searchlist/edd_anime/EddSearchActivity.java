/*
 * Runs a keyword search against one anime site for a single results page and renders each hit as a
 * tappable row. onCreate reads the keyword and page from the launching Intent, styles the status
 * bar and toolbar, and enqueues an OkHttp GET. The callback reads the body on OkHttp's thread,
 * then hands the String to the UI thread. There the result count and each result's title, cover,
 * detail link and info fields are cut out of backslash-escaped HTML by fixed marker strings. Under
 * the list it adds either an end hint or a page indicator with a next-page button that relaunches
 * this activity with the following page number.
 */
package m20.bgm.downloader.searchlist.edd_anime;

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

import java.io.IOException;

import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.DetailsBrowseActivity;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.xutils.x;

/**
 * Holds no fields: keyword and page are locals captured by the callback and listeners built in
 * onCreate, so each page's state lives only in the Intent that started it.
 */
public class EddSearchActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyword comes from the "keyword" extra, and the page from "page", which defaults to
        // 1, so the first search need not set it.
        String keyword = getIntent().getStringExtra("keyword");
        int page = getIntent().getIntExtra("page", 1);

        // The content view must be set before any findViewById below, including the ones run later
        // inside the network callback.
        setContentView(R.layout.activity_searchlist_eddanime);
        if (UIUtils.isDarkMode(this)) {
            // UI设置
            UIUtils.setStatusBarColor(EddSearchActivity.this, getResources().getColor(R.color.black));
        } else {
            // On a white status bar the icons are switched to dark so they stay visible.
            UIUtils.setStatusBarColor(EddSearchActivity.this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(EddSearchActivity.this);
        }
        ((ImageView) findViewById(R.id.main_toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each next-page tap finishes the previous instance, so back leaves all earlier
                // pages at once and returns to the screen that began the search.
                finish();
            }
        });
        // A fresh client is made per instance; the request is tied to this one page only.
        OkHttpClient client = new OkHttpClient();
        // GET参数
        // ?s=home-search-index-wd-{keyword}-sid-1-p-{page}
        HttpUrl.Builder queryBuilder = HttpUrl.parse("http://edddh3.com/index.php").newBuilder();
        // The keyword and page go into one hyphen-joined value; for keyword "abc" on page 2 it is
        // "home-search-index-wd-abc-sid-1-p-2".
        String searchPattern = "home-search-index-wd-" + keyword + "-sid-1-p-" + page;
        // addQueryParameter percent-encodes the value, so spaces or CJK characters in the keyword
        // reach the server encoded inside the single "s" parameter.
        queryBuilder.addQueryParameter("s", searchPattern);
        String queryUrl = queryBuilder.build().toString();

        // The X-Requested-With header marks the call as an XMLHttpRequest, the way a browser
        // script sends it.
        Request request = new Request.Builder()
                .url(queryUrl)
                .header("X-Requested-With", "XMLHttpRequest")
                .build();
        // enqueue returns at once and runs both callbacks on OkHttp's threads, so every view
        // change inside them goes through runOnUiThread.
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On a network failure the loading text is replaced by the exception text,
                        // and no rows are added.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The whole body is read here, on the background thread, because string()
                        // blocks on the stream; only the finished String and the response are used
                        // on the UI thread.
                        final String data = response.body().string();
                        EddSearchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Quotes in this marker are written as backslash-quote because the
                                // body carries the page markup as an escaped string, with quotes
                                // as \" and slashes as \/; every marker below is written the same
                                // way.
                                String queryStart = "<div class=\\\"more pull-right\\\" id=\\\"count\\\">共找到<span class=\\\"text-color\\\">“";
                                // An error status or a page without the count marker (an outage)
                                // is shown as a failure.
                                if (!response.isSuccessful() || !data.contains(queryStart)) {
                                    ((TextView) findViewById(R.id.search_loading)).setText("加载失败：HTTP " + response.code());
                                    return;
                                }
                                // The count is the text between the end of the marker (which ends
                                // with the opening “) and the next closing ”; a marker followed by
                                // 23” gives "23".
                                String count = data.substring(data.indexOf(queryStart) + queryStart.length());
                                count = count.substring(0, count.indexOf("”"));
                                // A zero count keeps the loading TextView on screen with a
                                // no-results message and adds nothing else.
                                if (count.equals("0")) {
                                    ((TextView) findViewById(R.id.search_loading)).setText("没有找到匹配的搜索结果");
                                } else {
                                    ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                                    // 定义开始和结束位置
                                    String resultClass = "details-info-min col-md-12 col-sm-12 col-xs-12 clearfix news-box-txt p-0";
                                    // Splitting on each result's class string puts everything
                                    // before the first result in entries[0], so the loop starts at
                                    // 1 and each later chunk holds one result up to the next.
                                    String[] entries = data.split(resultClass);
                                    for (int j = 1; j < entries.length; j++) {
                                        // 简介版面-start
                                        String entry = entries[j];
                                        // 标题
                                        String titleEnd = "\\\" data-original=\\\"";
                                        // "title=\"" is 8 characters long, so +8 skips it; the
                                        // title runs up to the first \" data-original=\" in the
                                        // chunk, so title=\"Foo\" data-original=\"... gives "Foo".
                                        String itemName = entry.substring(entry.indexOf("title=\\\"")+8, entry.indexOf(titleEnd));
                                        // 封面链接
                                        String imageStart = "\\\" data-original=\\\"";
                                        String imageEnd = "\\\" style=\\\"padding-top:150%;\\\"";
                                        // The cover URL sits between data-original and the
                                        // padding-top style attribute; turning \/ back into /
                                        // gives a usable URL.
                                        String imageUrl = entry.substring(entry.indexOf(imageStart)+imageStart.length(), entry.indexOf(imageEnd)).replace("\\/", "/");
                                        // 详情链接
                                        String linkStart = "class=\\\"video-pic loading\\\" href=\\\"";
                                        String linkEnd = "\\\" title=\\\"";
                                        // The detail link lies between the link's class/href
                                        // prefix and the following title attribute; once unescaped
                                        // it goes to UrlUtils.pathConvert with the same host and
                                        // scheme that are later passed to the detail screen.
                                        String originalLink = UrlUtils.pathConvert(entry.substring(entry.indexOf(linkStart)+linkStart.length(), entry.indexOf(linkEnd)).replace("\\/", "/"), "edddh3.com", "http");
                                        // 描述部分
                                        StringBuilder packedIntroduction = new StringBuilder();
                                        // 分割描述文本
                                        String introStart = "<li class=\\\"col-md-12 col-sm-12 col-xs-12 hidden-xs\\\">";
                                        String introEnd = "<\\/li><\\/ul><\\/div><\\/div><\\/div>";
                                        // The info block runs from the hidden-xs list item up to
                                        // the closing tag run; both \/ and \" are unescaped so
                                        // that Jsoup gets plain HTML.
                                        String introductionHtml = entry.substring(entry.indexOf(introStart)+introStart.length(),
                                                entry.indexOf(introEnd)).replace("\\/", "/").replace("\\\"", "\"");
                                        // Jsoup yields span and a elements in document order.
                                        // Label elements start a new line, other elements are
                                        // added with a trailing space, and the status is read from
                                        // the raw HTML because its value follows the label's span
                                        // rather than being inside it.
                                        for (Element subElement : Jsoup.parse(introductionHtml).select("span, a")) {
                                            if (subElement.text().contains("状态：")) {
                                                // 描述文本已去除转义，状态值紧随该标签之后
                                                String statusStart = "<span>状态：</span>";
                                                String statusEnd = "<";
                                                // The status value is the text after the first
                                                // status label span, up to the next '<';
                                                // "<span>状态：</span>X</li>" gives "X".
                                                String currentStatus = introductionHtml.substring(introductionHtml.indexOf(statusStart)+statusStart.length());
                                                currentStatus = currentStatus.substring(0, currentStatus.indexOf(statusEnd));
                                                packedIntroduction.append(subElement.text())
                                                        .append(" ")
                                                        .append(currentStatus);
                                            } else if (subElement.text().contains("类型：") ||
                                                    subElement.text().contains("主演：") ||
                                                    subElement.text().contains("导演：") ||
                                                    subElement.text().contains("国家/地区：") ||
                                                    subElement.text().contains("语言/字幕：") ||
                                                    subElement.text().contains("更新时间：") ||
                                                    subElement.text().contains("详细介绍：")) {
                                                // These labels each open a new line; if the first
                                                // element is one of them, the subtitle text itself
                                                // begins with a newline.
                                                packedIntroduction.append("\n")
                                                        .append(subElement.text());
                                            } else {
                                                // Any other span or link text, such as names after a
                                                // label, stays on the current line, followed by a
                                                // space.
                                                packedIntroduction.append(subElement.text()).append(" ");
                                            }
                                        }
                                        // 元素添加
                                        ViewGroup.LayoutParams DefaultLayoutParams = new ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT
                                        );
                                        // Inflating with a null parent drops the root's XML layout
                                        // params, which is why full-width, wrap-height params are
                                        // set right after.
                                        View entriesWidget = LayoutInflater.from(EddSearchActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                        entriesWidget.setLayoutParams(DefaultLayoutParams);
                                        ((TextView) entriesWidget.findViewById(R.id.common_itst_list_title)).setText(itemName);
                                        // Dark mode recolours the row's divider, title and
                                        // subtitle to match the dark toolbar.
                                        if (UIUtils.isDarkMode(EddSearchActivity.this)) {
                                            ((LinearLayout) entriesWidget.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                            ((TextView) entriesWidget.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                            ((TextView) entriesWidget.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                        }
                                        // xUtils loads the cover image asynchronously into this
                                        // row's ImageView.
                                        x.image().bind(((ImageView)entriesWidget.findViewById(R.id.common_itst_list_image)), imageUrl);
                                        ((TextView) entriesWidget.findViewById(R.id.common_itst_list_subtitle)).setText(packedIntroduction);
                                        ((LinearLayout)entriesWidget.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View view) {
                                                // A long press opens the detail link outside the app
                                                // through IntentUtils.
                                                IntentUtils.openUrl(originalLink, EddSearchActivity.this);
                                                // Returning true consumes the long press, so the tap
                                                // listener does not fire as well.
                                                return true;
                                            }
                                        });
                                        ((LinearLayout)entriesWidget.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // A tap opens DetailsBrowseActivity with the parsed
                                                // fields plus fixed path, domain and protocol values
                                                // for this source. The CharSequence cast selects
                                                // that putExtra overload, since StringBuilder is
                                                // also Serializable and the call would otherwise be
                                                // ambiguous.
                                                startActivity(
                                                        new Intent(EddSearchActivity.this, DetailsBrowseActivity.class)
                                                                .putExtra("info_link", originalLink)
                                                                .putExtra("item_name", itemName)
                                                                .putExtra("item_image", imageUrl)
                                                                .putExtra("item_introduce", (CharSequence) packedIntroduction)
                                                                .putExtra("path", "eddanime")
                                                                .putExtra("domain", "edddh3.com")
                                                                .putExtra("protocol", "http")
                                                );
                                            }
                                        });
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(entriesWidget);
                                        // 简介版面-end
                                    }
                                    // 最大页数
                                    int maxPage = (int) Math.ceil(Integer.parseInt(count) / 10.0);
                                    // 提示到底
                                    TextView endingHint = new TextView(EddSearchActivity.this);
                                    // The hint is built on every page but is added only when the
                                    // current page is the last one.
                                    endingHint.setText("已经到底啦~");
                                    endingHint.setPadding(40, 40, 40, 40);
                                    if (UIUtils.isDarkMode(EddSearchActivity.this)) {
                                        endingHint.setTextColor(EddSearchActivity.this.getResources().getColor(R.color.grey_500));
                                    }
                                    endingHint.setGravity(Gravity.CENTER);
                                    // maxPage assumes 10 results per page: a count of 23 gives
                                    // ceil(2.3) = 3, so page 3 shows the end hint while pages 1
                                    // and 2 show "页数：1 / 3 页" (or 2 / 3) and a next button.
                                    if (maxPage == page) {
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(endingHint);
                                    } else {
                                        // 当前页数提示
                                        TextView pageCount = new TextView(EddSearchActivity.this);
                                        // Bottom padding is 0 so the indicator sits right above
                                        // the button.
                                        pageCount.setPadding(40, 40, 40, 0);
                                        pageCount.setText("页数：" + page + " / " + maxPage + " 页");
                                        if (UIUtils.isDarkMode(EddSearchActivity.this)) {
                                            pageCount.setTextColor(EddSearchActivity.this.getResources().getColor(R.color.grey_500));
                                        }
                                        pageCount.setGravity(Gravity.CENTER);
                                        // 下一页按钮准备
                                        LinearLayout nextPageButtonCage = new LinearLayout(EddSearchActivity.this);
                                        // The wrapper LinearLayout centres the button and adds
                                        // padding, keeping the button at its own width inside the
                                        // result list.
                                        nextPageButtonCage.setPadding(40, 10, 40, 60);
                                        nextPageButtonCage.setGravity(Gravity.CENTER);
                                        Button nextPage = new Button(EddSearchActivity.this);
                                        nextPage.setText("下一页");
                                        if (UIUtils.isDarkMode(EddSearchActivity.this)) {
                                            nextPage.setBackgroundColor(EddSearchActivity.this.getResources().getColor(R.color.grey_800));
                                            nextPage.setTextColor(EddSearchActivity.this.getResources().getColor(R.color.grey_400));
                                        }
                                        nextPage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The next page is a new instance started with the
                                                // same keyword and page+1, which runs the whole
                                                // request and parse again.
                                                startActivity(
                                                        new Intent(EddSearchActivity.this, EddSearchActivity.class)
                                                                .putExtra("keyword", keyword)
                                                                .putExtra("page", page+1)
                                                );
                                                // Finishing this instance keeps only one results
                                                // page on the back stack.
                                                finish();
                                            }
                                        });
                                        nextPageButtonCage.addView(nextPage);
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(pageCount);
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(nextPageButtonCage);
                                    }
                                }
                            }
                        });
                    }
                });

        // 工具栏UI设置
        if (UIUtils.isDarkMode(this)) {
            // 主框架
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            // 正在加载
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            // 分隔线
            ((LinearLayout) findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            // 标题
            ((TextView) findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            // 回退按钮
            ((ImageView) findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            // 工具栏背景
            ((RelativeLayout) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
        }
    }
}
