/*
 * Runs a keyword search on acg.rip for one results page, scrapes the returned HTML into a list of
 * inflated row views, and adds paging controls below them. onCreate themes the screen, reads the
 * "keyword" and "page" extras and queues an OkHttp request. The callback runs off the main thread,
 * so every view change is posted back through runOnUiThread. Each row copies its torrent link on
 * tap and opens its details page in BrowserActivity on long press. The next-page button starts a
 * new instance with the page number plus one and finishes this one.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import java.util.HashMap;
import java.util.Map;

import m20.bgm.downloader.BrowserActivity;
import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;

public class AcgRipActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_acgrip);
        // Dark mode gets a black status bar. Light mode gets a white one with dark icons, so the
        // icons stay visible on white.
        if (UIUtils.isDarkMode(this)) {
            // black
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        } else {
            // white
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }
        ((ImageView) findViewById(R.id.main_toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Both extras are read as strings. The page extra must be a decimal integer string: it
        // goes into the URL path here and is parsed with Integer.parseInt when the next-page
        // button is pressed.
        String keyword = getIntent().getStringExtra("keyword");
        String page = getIntent().getStringExtra("page");
        Map<String, String> qMap = new HashMap<>();
        qMap.put("term", keyword);
        // enqueue runs the call asynchronously, so onCreate continues to the dark-mode styling
        // below without waiting for the response.
        new OkHttpClient().newCall(
                new Request.Builder().url(UrlUtils.getParamUrl("https://acg.rip/page/" + page, qMap)).build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failures show the exception text in the loading label. The label
                // must be changed on the UI thread.
                AcgRipActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read to a string on the background thread before posting, so the UI
                // thread never blocks on network I/O.
                String data = response.body().string();
                AcgRipActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error status or a page without the result table and footer (an
                        // outage or challenge page) is shown as a failure.
                        if (!response.isSuccessful() || !data.contains("<table class=\"table table-hover table-condensed post-index\">") || !data.contains("<div class=\"footer\">")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("加载失败：HTTP " + response.code());
                            return;
                        }
                        // Cuts out the part between the result table and the footer. Both markers
                        // are known to be present because of the check above.
                        String sub = data.substring(
                                data.indexOf("<table class=\"table table-hover table-condensed post-index\">"),
                                data.indexOf("<div class=\"footer\">")
                        );
                        // A table with no closing cell tag has no result rows, so the "no results"
                        // message is shown instead.
                        if (sub.contains("</td>")) {
                            ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                            // Splitting on the date cell class puts each row's cells after that
                            // cell into one piece. The text before the first date cell is in
                            // items[0], which the loop skips by starting at 1. For example, three
                            // rows give four pieces and indices 1 to 3 are used.
                            String[] items = sub.split("<td class=\"date hidden-xs hidden-sm\">");
                            for (int i = 1 ; i < items.length ; i++) {
                                String item = items[i];
                                // Each piece is parsed as its own fragment. The name comes from
                                // the first element with class "title", the publisher from the
                                // first anchor, and the age from the first time element.
                                String name = Jsoup.parse(item).getElementsByClass("title").first().text();
                                String author = Jsoup.parse(item).getElementsByTag("a").first().text();
                                String time = Jsoup.parse(item).getElementsByTag("time").first().text();
                                // The size cell's content is sliced out between the size and peers
                                // cell markers. Its closing td tags become closing p tags, so
                                // wrapping it in a p with id "size" gives a fragment whose text
                                // Jsoup can read by id.
                                String sizeHtml = "<p id=\"size\">" +
                                        item.substring(
                                                item.indexOf("<td class=\"size\">") + "<td class=\"size\">".length(),
                                                item.indexOf("<td class=\"peers\">")
                                        ).replaceAll("</td>", "</p>");
                                String size = Jsoup.parse(sizeHtml).getElementById("size").text();
                                // The href lies between the action cell's opening anchor and the
                                // download icon. It is passed to UrlUtils.pathConvert with host
                                // "acg.rip" and scheme "https".
                                String downloadUrl = UrlUtils.pathConvert(
                                        item.substring(
                                                item.indexOf("<td class=\"action\"><a href=\"") + "<td class=\"action\"><a href=\"".length(),
                                                item.indexOf("\"><i class=\"fa fa-download\"></i>")
                                        ),
                                        "acg.rip",
                                        "https"
                                );
                                String detailsUrl = downloadUrl.replaceAll(".torrent", "");
                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                LayoutInflater layoutInflater = LayoutInflater.from(AcgRipActivity.this);
                                // The row is inflated without a parent, so its layout params are
                                // set by hand to fill the width.
                                View ripItemView = layoutInflater.inflate(R.layout.acgrip_item_widget, null);
                                ripItemView.setLayoutParams(lp);
                                ((TextView) ripItemView.findViewById(R.id.mikan_item_name)).setText(name);
                                ((TextView) ripItemView.findViewById(R.id.mikan_item_info)).setText("发布者：" + author + " 发布时间：" + time + "前 大小：" + size);
                                // Rows are recoloured one by one because they are created after
                                // the screen-wide dark-mode styling at the end of onCreate.
                                if (UIUtils.isDarkMode(AcgRipActivity.this)) {
                                    ((TextView) ripItemView.findViewById(R.id.mikan_item_name)).setTextColor(getResources().getColor(R.color.grey_400));
                                    ((TextView) ripItemView.findViewById(R.id.mikan_item_info)).setTextColor(getResources().getColor(R.color.grey_600));
                                    ((LinearLayout) ripItemView.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    ((ImageView) ripItemView.findViewById(R.id.copyicon)).setImageDrawable(getResources().getDrawable(R.drawable.copy_icon_light));
                                }
                                ((LinearLayout) ripItemView.findViewById(R.id.mikan_item))
                                        .setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        // Long press opens the details URL in BrowserActivity.
                                        // Returning true consumes the gesture, so the click
                                        // handler below does not also fire.
                                        startActivity(
                                                new Intent(AcgRipActivity.this, BrowserActivity.class)
                                                        .putExtra("url", detailsUrl)
                                                        .putExtra("title", "资源详情")
                                        );
                                        return true;
                                    }
                                });
                                ((LinearLayout) ripItemView.findViewById(R.id.mikan_item)).
                                        setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // A tap copies the torrent download link as plain text and
                                        // confirms with a toast.
                                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        cm.setPrimaryClip(ClipData.newPlainText("acgrip_torrent", downloadUrl));
                                        Toast.makeText(AcgRipActivity.this, "已复制种子链接到剪贴板", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                ((LinearLayout) findViewById(R.id.search_result)).addView(ripItemView);
                            }
                            ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);
                            // 检测页码
                            TextView endHint = new TextView(AcgRipActivity.this);
                            // The end hint is built up front but is added only when there is no
                            // next page.
                            endHint.setText("已经到底啦~");
                            if (UIUtils.isDarkMode(AcgRipActivity.this)) {
                                endHint.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            endHint.setPadding(40, 40, 40, 40);
                            endHint.setGravity(Gravity.CENTER);

                            // A page without the pagination list has only one page of results, so
                            // the end hint is shown at once.
                            if (data.contains("<ul class=\"pagination pull-right")) {
                                // A disabled next item marks the last page.
                                if (data.contains("<li class=\"next disabled\"><span>下一页</span></li>")) {
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(endHint);
                                } else {
                                    // The slice runs from the start of the pagination list to the
                                    // enabled next link. The last anchor in it is taken as the
                                    // highest page number shown. For example, if the list ends
                                    // with links "4" and "5", maxPage is "5".
                                    String pagination = data.substring(
                                            data.indexOf("<ul class=\"pagination pull-right"),
                                            data.indexOf("<li class=\"next\"><a rel=\"next\"")
                                    );
                                    String maxPage = Jsoup.parse(pagination).getElementsByTag("a").last().text();
                                    TextView pageHint = new TextView(AcgRipActivity.this);
                                    pageHint.setPadding(40, 40, 40, 0);
                                    // Shows the requested page against that number, for example
                                    // "页数：2 / 5 页".
                                    pageHint.setText("页数：" + page + " / " + maxPage + " 页");
                                    if (UIUtils.isDarkMode(AcgRipActivity.this)) {
                                        pageHint.setTextColor(getResources().getColor(R.color.grey_500));
                                    }
                                    pageHint.setGravity(Gravity.CENTER);
                                    LinearLayout nextLayout = new LinearLayout(AcgRipActivity.this);
                                    nextLayout.setPadding(40, 10, 40, 60);
                                    nextLayout.setGravity(Gravity.CENTER);
                                    Button next = new Button(AcgRipActivity.this);
                                    next.setText("下一页");
                                    if (UIUtils.isDarkMode(AcgRipActivity.this)) {
                                        next.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        next.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    next.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Opens the same search on the following page, for
                                            // example page "2" becomes "3". This instance is then
                                            // finished, so back does not return through each page.
                                            startActivity(
                                                    new Intent(AcgRipActivity.this, AcgRipActivity.class)
                                                            .putExtra("keyword", keyword)
                                                            .putExtra("page", (Integer.parseInt(page) + 1) + "")
                                            );
                                            finish();
                                        }
                                    });
                                    nextLayout.addView(next);
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(pageHint);
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(nextLayout);
                                }
                            } else {
                                ((LinearLayout) findViewById(R.id.search_result)).addView(endHint);
                            }
                        } else {
                            ((TextView) findViewById(R.id.search_loading)).setText("没有找到搜索结果");
                        }
                    }
                });
            }
        });
        // This runs synchronously in onCreate, so the screen chrome is themed whatever the request
        // outcome.
        if (UIUtils.isDarkMode(AcgRipActivity.this)) {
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
