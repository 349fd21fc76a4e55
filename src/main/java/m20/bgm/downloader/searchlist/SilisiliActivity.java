/*
 * Runs one page of a Silisili search. The keyword and an optional page number from the intent form
 * the request URL, and the HTML response is split into result entries. Each entry becomes an
 * inflated row with a cover, title, area line and shortened synopsis. Tapping a row opens
 * SilisiliDetailsActivity with those values, and a long press opens the entry link in a browser.
 * Below the results a pager block is parsed to choose between an end-of-list hint and a next-page
 * button, which restarts this activity with the page incremented. Rate-limit and no-result pages
 * show the no-result frame instead.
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
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.xutils.x;

public class SilisiliActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_silisili);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Main
        String providedKeyword = getIntent().getStringExtra("keyword");
        // The page defaults to "1" when the extra is absent. page_packed is a final copy so the
        // anonymous callbacks can capture it.
        String packedPage = "1";
        if (getIntent().getStringExtra("page") != null) {
            packedPage = getIntent().getStringExtra("page");
        }
        final String page_packed = packedPage;

        OkHttpClient client = new OkHttpClient();
        // Keyword and page go through the single-argument URLEncoder.encode, so spaces become +
        // and non-ASCII characters become percent-escaped bytes.
        Request request = new Request.Builder()
                .url("http://www.silisili.tv/vodsearch" + URLEncoder.encode(providedKeyword) + "/page/" + URLEncoder.encode(packedPage) + ".html")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Errors are written into the loading text, which stays visible, and no retry is
                // made.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView text = findViewById(R.id.search_loading);
                        text.setText("加载错误：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 去除加载字样
                        TextView loading = findViewById(R.id.search_loading);
                        // The loading text is hidden before branching, so each of the three
                        // branches below must show something in its place.
                        loading.setVisibility(View.GONE);
                        // 判断请求频繁
                        if (data.contains("<div class=\"text\">请不要频繁操作，搜索时间间隔为3秒</div>")) {
                            LinearLayout frame = findViewById(R.id.search_noresult);
                            frame.setVisibility(View.VISIBLE);
                            TextView text = findViewById(R.id.search_noresult_text);
                            text.setText("搜索提交过于频繁，请三秒后再尝试提交。");
                        } else if (!data.contains("<article class=\"post-list\">")) {
                            LinearLayout frame = findViewById(R.id.search_noresult);
                            frame.setVisibility(View.VISIBLE);
                        } else {
                            // Index 0 is the page text before the first result article, so the
                            // loop starts at 1. Each later piece runs to the next article marker,
                            // or to the end of the page for the last result.
                            String[] listItems = data.split("<article class=\"post-list\">");
                            for (int i = 1; i < listItems.length; i++) {
                                String listItem = listItems[i];

                                String itemName = Jsoup.parse(listItem.substring(listItem.indexOf("<div class=\"entry-title\">"))).getElementsByClass("entry-title").first().text();
                                // The cover URL starts right after <img srcset=" (13 characters,
                                // hence the +13). It ends at the last occurrence in this piece of
                                // the referrerpolicy attribute tail.
                                String itemImageUrl = UrlUtils.pathConvert(listItem.substring(listItem.indexOf("<img srcset=\"") + 13, listItem.lastIndexOf("\" referrerpolicy=\"no-referrer\" alt=\"\">")), "www.silisili.tv", "http");
                                // The +34 skips the 34 characters of <div class="entry-title"><a
                                // href=", leaving the href value plus the rest of the anchor up to
                                // the last </a></div>. The next line cuts that at the first "> to
                                // keep only the href.
                                String itemLinkSection = listItem.substring(listItem.indexOf("<div class=\"entry-title\"><a href=\"") + 34, listItem.lastIndexOf("</a></div>"));
                                String itemLink = UrlUtils.pathConvert(itemLinkSection.substring(0, itemLinkSection.indexOf("\">")), "www.silisili.tv", "http");

                                Document itemDocument = Jsoup.parse(listItem);
                                // The area line and the synopsis are each taken from the first
                                // element with the matching class.
                                String itemArea = itemDocument.getElementsByClass("entry-meta").get(0).text();
                                String itemIntroduce = itemDocument.getElementsByClass("entry-summary").get(0).text();

                                String itemInfo = itemArea + "\n\n";
                                // The synopsis is cut to 40 characters plus an ellipsis. A
                                // 55-character synopsis shows its first 40 then "...", while one
                                // of 39 characters is kept whole. The full text still goes to the
                                // details screen.
                                if (itemIntroduce.length() < 40) {
                                    itemInfo += itemIntroduce;
                                } else {
                                    itemInfo += itemIntroduce.substring(0, 40) + "...";
                                }

                                // 代码生成布局
                                ViewGroup.LayoutParams listViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The row is inflated with a null parent, which drops the XML
                                // root's layout params. That is why explicit MATCH_PARENT width
                                // and WRAP_CONTENT height params are set right after.
                                View listView = LayoutInflater.from(SilisiliActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                listView.setLayoutParams(listViewParams);
                                // 作品名称
                                TextView title = listView.findViewById(R.id.common_itst_list_title);
                                title.setText(itemName);

                                if (UIUtils.isDarkMode(SilisiliActivity.this)) {
                                    LinearLayout hrline_1 = listView.findViewById(R.id.main_hr_1);
                                    hrline_1.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    TextView tv_title = listView.findViewById(R.id.common_itst_list_title);
                                    tv_title.setTextColor(getResources().getColor(R.color.grey_400));
                                    TextView tv_subtitle = listView.findViewById(R.id.common_itst_list_subtitle);
                                    tv_subtitle.setTextColor(getResources().getColor(R.color.grey_600));
                                }
                                // 封面
                                ImageView image = listView.findViewById(R.id.common_itst_list_image);
                                x.image().bind(image, itemImageUrl);
                                // 信息
                                TextView subtitle = listView.findViewById(R.id.common_itst_list_subtitle);
                                subtitle.setText(itemInfo);
                                // 按钮的长按事件
                                LinearLayout bindLinearLayout = listView.findViewById(R.id.common_image_title_subtitle_list_widget);
                                bindLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        IntentUtils.openUrl(itemLink, SilisiliActivity.this);
                                        return true;
                                    }
                                });
                                // 按钮的点击事件
                                bindLinearLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 跳转到 Bgm 详情页面
                                        Intent intent = new Intent(SilisiliActivity.this, SilisiliDetailsActivity.class);
                                        intent.putExtra("name", itemName);
                                        intent.putExtra("image", itemImageUrl);
                                        // The info extra carries only the area line, while
                                        // introduce carries the full, untrimmed synopsis.
                                        intent.putExtra("info", itemArea);
                                        intent.putExtra("introduce", itemIntroduce);
                                        intent.putExtra("url", itemLink);
                                        startActivity(intent);
                                    }
                                });

                                LinearLayout list = findViewById(R.id.search_result);
                                list.addView(listView);
                                // The result container is made visible once, when the first row is
                                // added.
                                if (i == 1) {
                                    LinearLayout result = findViewById(R.id.search_result);
                                    result.setVisibility(View.VISIBLE);
                                }
                            }
                            // 加载下一页处理
                            TextView doneHint = new TextView(SilisiliActivity.this);
                            doneHint.setText("已经到底啦~");
                            doneHint.setPadding(40, 40, 40, 40);
                            if (UIUtils.isDarkMode(SilisiliActivity.this)) {
                                doneHint.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            doneHint.setGravity(Gravity.CENTER);

                            // Without the pager list, only the end hint is added and no next-page
                            // control appears.
                            if (!data.contains("<ul class=\"list-page\">")) {
                                LinearLayout list = findViewById(R.id.search_result);
                                list.addView(doneHint);
                            } else {
                                String pageSection = data.substring(data.indexOf("<ul class=\"list-page\">"), data.indexOf("<div class=\"col-md-3 widget-area\" id=\"secondary\">"));
                                // Splitting on </a></li> gives one piece per pager item plus
                                // whatever follows. The piece containing hidden-xs active marks
                                // the current page, and it counts as the last page when it sits at
                                // index length-3. With 7 pieces, active at index 4 gives notEnd
                                // false and the end hint, and active at 2 gives true. If no piece
                                // is active, notEnd stays false.
                                String[] pageLines = pageSection.split("</a></li>");
                                Boolean notEnd = false;
                                for (int i = 0; i < pageLines.length; i++) {
                                    if (pageLines[i].contains("hidden-xs active")) {
                                        notEnd = i != (pageLines.length - 3);
                                    }
                                }
                                if (notEnd == false) {
                                    LinearLayout result = findViewById(R.id.search_result);
                                    result.addView(doneHint);
                                } else {
                                    // 显示页数
                                    TextView pageHint = new TextView(SilisiliActivity.this);
                                    pageHint.setPadding(40, 40, 40, 0);
                                    pageHint.setText("当前第 " + page_packed + " 页");
                                    if (UIUtils.isDarkMode(SilisiliActivity.this)) {
                                        pageHint.setTextColor(getResources().getColor(R.color.grey_500));
                                    }
                                    pageHint.setGravity(Gravity.CENTER);
                                    // 下一页按钮
                                    LinearLayout nextPageButtonFrame = new LinearLayout(SilisiliActivity.this);
                                    nextPageButtonFrame.setPadding(40, 10, 40, 60);
                                    nextPageButtonFrame.setGravity(Gravity.CENTER);
                                    Button nextPageButton = new Button(SilisiliActivity.this);
                                    nextPageButton.setText("下一页");
                                    if (UIUtils.isDarkMode(SilisiliActivity.this)) {
                                        nextPageButton.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        nextPageButton.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    // Next page starts a new instance with page_packed plus one,
                                    // so "1" becomes "2". It then finishes this instance so result
                                    // pages do not pile up on the back stack.
                                    nextPageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // 下一页
                                            startActivity(new Intent(SilisiliActivity.this, SilisiliActivity.class)
                                                    .putExtra("keyword", providedKeyword)
                                                    .putExtra("page", (Integer.parseInt(page_packed) + 1) + ""));
                                            finish();
                                        }
                                    });
                                    nextPageButtonFrame.addView(nextPageButton);
                                    // 添加控件
                                    LinearLayout list = findViewById(R.id.search_result);
                                    list.addView(pageHint);
                                    list.addView(nextPageButtonFrame);
                                }
                            }
                        }
                    }
                });
            }
        });

        // This runs in onCreate before the posted callback runnables, so the static views are
        // recoloured first. Rows and hints built later check isDarkMode themselves.
        if (UIUtils.isDarkMode(SilisiliActivity.this)) {
            LinearLayout mainFrame = findViewById(R.id.main_frame);
            mainFrame.setBackgroundColor(getResources().getColor(R.color.grey_900));
            Toolbar mainToolbar = findViewById(R.id.main_toolbar);
            mainToolbar.setBackgroundColor(getResources().getColor(R.color.blue_600));
            TextView searchLoading = findViewById(R.id.search_loading);
            searchLoading.setTextColor(getResources().getColor(R.color.grey_400));
            TextView searchNoResult = findViewById(R.id.search_noresult_text);
            searchNoResult.setTextColor(getResources().getColor(R.color.grey_400));
        }
    }
}
