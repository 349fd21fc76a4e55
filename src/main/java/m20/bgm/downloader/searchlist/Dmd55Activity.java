/*
 * Runs a keyword search against a results site and lists one page of hits. onCreate reads the
 * keyword and page number from the launching intent and fetches the results HTML with an OkHttp
 * background call. The response is then checked for known error pages, cut between fixed markers
 * and split into item blocks. Each block becomes a list row: a tap opens Dmd55DetailsActivity with
 * four extras, and a long press opens the item link. A pager footer follows, either an end note or
 * a next-page button that restarts this activity with the page number raised by one.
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

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.xutils.x;

public class Dmd55Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_dmd55);

        // The toolbar's navigation icon only closes this screen.
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view){
                finish();
            }
        });

        // Both extras are strings, and page holds a decimal number such as "1". It goes into the
        // request path, is compared as text with the parsed page total, and is parsed and raised
        // by one for the next-page button.
        Intent intent = this.getIntent();
        String keyword = intent.getStringExtra("keyword");
        String page = intent.getStringExtra("page");

        OkHttpClient client = new OkHttpClient();
        // The keyword is URL-encoded before it goes into the path, so page "2" and keyword "a b"
        // give the segment search-pg-2-wd-a+b.html.
        Request request = new Request.Builder()
                .url("http://www.dmd85.com/search-pg-"+ page +"-wd-" + URLEncoder.encode(keyword) + ".html")
                .build();
        // OkHttp calls back on a background thread, so every view change below is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure leaves the loading text in place and shows the exception
                // message in it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response responce) throws IOException {
                // The body is read here, on the background thread, because string() reads the rest
                // of the network stream. The finished text is then captured by the UI runnable.
                String data = responce.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // These marker checks run before any parsing. Each one leaves the
                        // loading text visible with a message and skips the list, since such pages
                        // lack the result markers used below.
                        if (data.contains("<b>找到 0 条符合搜索条件&quot;")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("未找到相关条目");
                            return;
                        }
                        if (data.contains("<h3>系统提示</h3><div class=\"infobox\"><h4 class=\"infotitle1\">请不要频繁操作，时间间隔为5秒</h4>")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("搜索间隔过短，请等一会再搜索");
                            return;
                        }
                        if (data.contains("<h1>404</h1>")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("查找时出现错误");
                            return;
                        }
                        // A list is built only for a successful status when both slice markers are
                        // present. Otherwise the HTTP code is shown, which can read "HTTP 200"
                        // when the markers are missing.
                        if (!responce.isSuccessful() || !data.contains("\" class=\"pagebtn\" /> </div><div class=\"cn_box2\">") || !data.contains("</ul></div><div class=\"list2\"></div><div class=\"page\">")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("加载失败：HTTP " + responce.code());
                            return;
                        }
                        ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);

                        // This cuts from the end of the search box to the start of the pager. The
                        // end marker is appended again because substring excludes it, which keeps
                        // closing tags on the last item. A page without either marker was reported
                        // as a failure above.
                        String divResult = data.substring(
                                data.indexOf("\" class=\"pagebtn\" /> </div><div class=\"cn_box2\">"),
                                data.indexOf("</ul></div><div class=\"list2\"></div><div class=\"page\">")) + "</ul></div><div class=\"list2\"></div><div class=\"page\">";
                        // Element 0 is the text before the first item container, the tail of the
                        // search box, so the loop starts at 1 and each later element holds exactly
                        // one result.
                        String[] resultArray = divResult.split("<div class=\"cn_box2\">");
                        for (int i = 1; i < resultArray.length; i++) {
                            String itemResult = resultArray[i];
                            // 27 is the length of the opening img tag text up to its src quote, so
                            // the cut starts at the image path and ends at the border attribute.
                            // The result goes through UrlUtils.pathConvert with the site host and
                            // "http".
                            final String image = UrlUtils.pathConvert(
                                    itemResult.substring(
                                            itemResult.indexOf("<img class=\"list_pic\" src=\"") + 27,
                                            itemResult.indexOf("\" border=\"0\" alt=\"")),
                                    "www.dmd85.com", "http");
                            // The title is the text of the first font_16 element in this item
                            // block.
                            final String name = Jsoup.parse(itemResult)
                                    .getElementsByClass("font_16").first().text();
                            // The list_20 text contains the title as well, so the title is removed
                            // to keep the subtitle from repeating it.
                            final String introduce = Jsoup.parse(itemResult).getElementsByClass("list_20").first()
                                    .text().replace(name, "");
                            // 9 is the length of the anchor's href prefix, so this takes the first
                            // link in the block up to its title attribute.
                            final String link = UrlUtils.pathConvert(
                                    itemResult.substring(
                                            itemResult.indexOf("<a href=\"") + 9,
                                            itemResult.indexOf("\" title=\"")),
                                    "www.dmd85.com", "http");
                            // Parameters are set by hand because inflating with a null parent
                            // drops the root layout parameters. This makes each row fill the width
                            // and wrap its height.
                            ViewGroup.LayoutParams listviewParams = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            View listItemView = LayoutInflater.from(Dmd55Activity.this)
                                    .inflate(R.layout.common_image_title_subtitle_list_widget, null);
                            listItemView.setLayoutParams(listviewParams);
                            ((TextView) listItemView.findViewById(R.id.common_itst_list_title)).setText(name);
                            // In dark mode, the divider and both text colors are changed to fit
                            // the dark frame.
                            if (UIUtils.isDarkMode(Dmd55Activity.this)) {
                                ((LinearLayout) listItemView.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                ((TextView) listItemView.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                ((TextView) listItemView.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                            }
                            // The xUtils image loader fetches the thumbnail on its own and binds
                            // it to the row when it arrives.
                            x.image().bind((ImageView) listItemView.findViewById(R.id.common_itst_list_image), image);
                            ((TextView) listItemView.findViewById(R.id.common_itst_list_subtitle)).setText(introduce);
                            ((LinearLayout) listItemView.findViewById(R.id.common_image_title_subtitle_list_widget))
                                    .setOnLongClickListener(new View.OnLongClickListener() {
                                        // Returning true consumes the long press, so the click
                                        // handler below does not also fire.
                                        @Override
                                        public boolean onLongClick(View view) {
                                            IntentUtils.openUrl(link, Dmd55Activity.this);
                                            return true;
                                        }
                                    });
                            ((LinearLayout) listItemView.findViewById(R.id.common_image_title_subtitle_list_widget))
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The details screen gets the link, title, thumbnail
                                            // URL and subtitle, and shows them before its own
                                            // request finishes.
                                            startActivity(
                                                    new Intent(Dmd55Activity.this, Dmd55DetailsActivity.class)
                                                    .putExtra("url", link)
                                                    .putExtra("name", name)
                                                    .putExtra("image", image)
                                                    .putExtra("introduce", introduce));
                                        }
                            });
                            ((LinearLayout) findViewById(R.id.search_result)).addView(listItemView);
                        }

                        // The text between the counter prefix and the first "页&nbsp;" looks like
                        // "2/5". 12 is the length of "条数据&nbsp;当前:", so the cut starts after it,
                        // and element 1 of the split is the total, "5".
                        String pageMax = data.substring(
                                data.indexOf("条数据&nbsp;当前:") + 12, data.indexOf("页&nbsp;")).split("/")[1];

                        // The end note is built on every load but is added only on the last page.
                        TextView endText = new TextView(Dmd55Activity.this);
                        endText.setText("已经到底啦~");
                        if (UIUtils.isDarkMode(Dmd55Activity.this)) {
                            endText.setTextColor(getResources().getColor(R.color.grey_500));
                        }
                        endText.setPadding(40, 40, 40, 40);
                        endText.setGravity(Gravity.CENTER);
                        // Plain string comparison. Page "5" with pageMax "5" shows the end note,
                        // while page "2" of "5" shows the counter and button.
                        if (page.equals(pageMax)){
                            ((LinearLayout) findViewById(R.id.search_result)).addView(endText);
                        } else {
                            TextView pageText = new TextView(Dmd55Activity.this);
                            pageText.setPadding(40, 40, 40, 0);
                            // For page 2 of 5 this reads "页数：2 / 5 页".
                            pageText.setText("页数：" + page + " / " + pageMax + " 页");
                            if (UIUtils.isDarkMode(Dmd55Activity.this)) {
                                pageText.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            pageText.setGravity(Gravity.CENTER);

                            LinearLayout nextPageLayout = new LinearLayout(Dmd55Activity.this);
                            nextPageLayout.setPadding(40, 10, 40, 60);
                            nextPageLayout.setGravity(Gravity.CENTER);

                            Button nextPage = new Button(Dmd55Activity.this);
                            nextPage.setText("下一页");
                            if (UIUtils.isDarkMode(Dmd55Activity.this)) {
                                nextPage.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                nextPage.setTextColor(getResources().getColor(R.color.grey_400));
                            }
                            nextPage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Page "2" starts a new instance with page "3". The current
                                    // one finishes, so pages replace each other and back skips
                                    // past them.
                                    startActivity(new Intent(Dmd55Activity.this, Dmd55Activity.class)
                                            .putExtra("keyword", keyword)
                                            .putExtra("page", Integer.parseInt(page) + 1 + ""));
                                    finish();
                                }
                            });
                            nextPageLayout.addView(nextPage);

                            ((LinearLayout) findViewById(R.id.search_result)).addView(pageText);
                            ((LinearLayout) findViewById(R.id.search_result)).addView(nextPageLayout);
                        }
                    }
                });
            }
        });

        // The dark colors are set before any response is handled, because runnables posted to the
        // UI thread cannot run until onCreate returns.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }
    }

}
