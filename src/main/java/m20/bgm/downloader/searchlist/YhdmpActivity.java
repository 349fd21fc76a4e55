/*
 * Shows one page of search results from a remote site for the keyword and page number passed in
 * the launching Intent. onCreate enqueues an OkHttp request whose callback runs off the UI thread,
 * so the HTML body is posted back with runOnUiThread. There the page is cut into entries at fixed
 * markup markers, and each entry becomes an inflated list row. Tapping a row opens
 * YhdmpDetailsActivity, and a long press opens the item link directly. Below the rows goes either
 * an end label or a page counter with a next-page button, which relaunches this activity with
 * page+1 and finishes the current one.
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
import org.xutils.x;

public class YhdmpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化布局
        setContentView(R.layout.activity_searchlist_yhdmp);
        //设置返回按钮
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //获取信息
        final String keyword = getIntent().getStringExtra("keyword");
        // The "page" extra is a 1-based number in string form, while the site's pageindex is
        // 0-based, so page "3" requests pageindex 2; parseInt throws if the extra is absent or not
        // numeric.
        final String page = getIntent().getStringExtra("page");
        int pageIndex = Integer.parseInt(page) -1;
        //联网获取信息
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://www.yhdmp.net/s_all?kw=" + URLEncoder.encode(keyword) + "&pagesize=24&pageindex=" + pageIndex)
                .build();
        // enqueue returns at once and both callbacks run on an OkHttp worker thread, which is why
        // every view access below is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                YhdmpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView loading_tv = findViewById(R.id.search_loading);
                        // On failure the loading label shows the exception text and the result
                        // list stays hidden.
                        loading_tv.setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body on the worker thread, so only the finished text is
                // handed to the UI thread.
                final String data = response.body().string();
                YhdmpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zero results are detected by one fixed heading fragment; any other page
                        // text is treated as having results.
                        if (data.contains("<h1>\"\" 搜索结果, 共0个</h1></div>")) {
                            TextView loading_tv = findViewById(R.id.search_loading);
                            loading_tv.setText("没有找到任何记录");
                        } else {
                            TextView loading_tv = findViewById(R.id.search_loading);
                            loading_tv.setVisibility(View.GONE);
                            LinearLayout result = findViewById(R.id.search_result);
                            result.setVisibility(View.VISIBLE);
                            // Results lie between the "fire l" block and the "pages" block;
                            // splitting on "<li>" puts the text before the first item at index 0,
                            // so the loop starts at 1 (three items give an array of length 4). If
                            // either marker is missing, indexOf gives -1 and substring throws.
                            String[] list_array = data.substring(data.indexOf("<div class=\"fire l\">"),
                                    data.indexOf("<div class=\"pages\">")).split("<li>");
                            for (int i = 1; i < list_array.length; i++) {
                                String item = list_array[i];
                                final String il_name = Jsoup.parse(item).getElementsByTag("h2").first().text();
                                // The href starts after the 9-character `<a href="` prefix and
                                // ends at the first `">` in the item, so the anchor must come
                                // before any other quote-bracket pair.
                                String il_link_tmp = item.substring(item.indexOf("<a href=\"") + 9,
                                        item.indexOf("\">"));
                                // The extracted path is passed to UrlUtils.pathConvert with the
                                // site host and https scheme; its result is the link both row
                                // handlers use.
                                final String il_link = UrlUtils.pathConvert(il_link_tmp, "www.yhdmp.net", "https");
                                // 39 is the length of the whole img prefix up to and including
                                // `src="`, so the substring begins at the image address and stops
                                // at `" alt="`.
                                String il_image_tmp = item.substring(item.indexOf("<img referrerpolicy=\"no-referrer\" src=\"") + 39,
                                        item.indexOf("\" alt=\""));
                                final String il_image = UrlUtils.pathConvert(il_image_tmp, "www.yhdmp.net", "https");
                                // The first two span texts become info lines and the first
                                // paragraph is the description; get(1) needs at least two spans in
                                // the item.
                                final String introduce_1 = Jsoup.parse(item).getElementsByTag("span").get(0).text();
                                final String introduce_2 = Jsoup.parse(item).getElementsByTag("span").get(1).text();
                                final String introduce_3 = Jsoup.parse(item).getElementsByTag("p").first().text();
                                String introduce_3_short;
                                // Descriptions of 40 or more characters keep their first 40 plus
                                // "...", so 55 characters display as 43; the full text still goes
                                // to the details screen.
                                if (introduce_3.length() < 40) {
                                    introduce_3_short = introduce_3;
                                } else {
                                    introduce_3_short = introduce_3.substring(0, 40) + "...";
                                }
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Inflating with a null parent drops the XML root's layout
                                // attributes, so width and height params are set by hand on the
                                // next line.
                                final View layout = LayoutInflater.from(YhdmpActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                layout.setLayoutParams(params);
                                TextView il_title = layout.findViewById(R.id.common_itst_list_title);
                                il_title.setText(il_name);
                                ImageView il_image_view = layout.findViewById(R.id.common_itst_list_image);
                                // xUtils loads the image from its URL into the row's ImageView.
                                x.image().bind(il_image_view, il_image);
                                // Dark mode recolors the divider and both texts of every row,
                                // since inflated rows carry only the light colors.
                                if (UIUtils.isDarkMode(YhdmpActivity.this)) {
                                    LinearLayout hr = layout.findViewById(R.id.main_hr_1);
                                    hr.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    TextView title_tv = layout.findViewById(R.id.common_itst_list_title);
                                    title_tv.setTextColor(getResources().getColor(R.color.grey_400));
                                    TextView subtitle_tv = layout.findViewById(R.id.common_itst_list_subtitle);
                                    subtitle_tv.setTextColor(getResources().getColor(R.color.grey_600));
                                }
                                TextView il_subtitle = layout.findViewById(R.id.common_itst_list_subtitle);
                                il_subtitle.setText(introduce_1 + '\n' + introduce_2 + '\n' + introduce_3_short);
                                LinearLayout jump_frame = layout.findViewById(R.id.common_image_title_subtitle_list_widget);
                                // Returning true consumes the long press, so the click handler
                                // below does not also fire.
                                jump_frame.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        IntentUtils.openUrl(il_link, YhdmpActivity.this);
                                        return true;
                                    }
                                });
                                jump_frame.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The keys "url", "name", "image", "introduce" and
                                        // "introduct" are exactly the ones YhdmpDetailsActivity
                                        // reads; "introduce" gets the two info lines and
                                        // "introduct" the untruncated description.
                                        startActivity(new Intent(YhdmpActivity.this, YhdmpDetailsActivity.class)
                                                .putExtra("url", il_link)
                                                .putExtra("name", il_name)
                                                .putExtra("image", il_image)
                                                .putExtra("introduce", introduce_1 + "\n" + introduce_2)
                                                .putExtra("introduct", introduce_3));
                                    }
                                });
                                result.addView(layout);
                            }
                            // The end label is built up front but added only when this page turns
                            // out to be the last.
                            TextView lastPage = new TextView(YhdmpActivity.this);
                            lastPage.setText("已经到底啦~");
                            lastPage.setPadding(40, 40, 40, 40);
                            if (UIUtils.isDarkMode(YhdmpActivity.this)) {
                                lastPage.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            lastPage.setGravity(Gravity.CENTER);
                            // This highlighted last-page marker appears when the current page is
                            // the last, so only the end label is added and no pagination is
                            // parsed.
                            if (data.contains("<span style=\"color:#FA3D8D;border-color:#FA3D8D;\">尾页</span>")) {
                                result.addView(lastPage);
                            } else {
                                // The pagination markup runs from the "pages" block to the "sido
                                // r" block; split on `<a href="`, index 0 is the text before the
                                // first link.
                                String[] pageLinks = data.substring(data.indexOf("<div class=\"pages\">"),
                                        data.indexOf("<div class=\"sido r\">")).split("<a href=\"");
                                String pageNum = "1";
                                // Each link is visited, but only the final one (j+1 equal to the
                                // length) is parsed, as the last-page link. The number after the
                                // 23-character `&pagesize=24&pageindex=` is its 0-based index, so
                                // pageindex=4 gives pageNum "5". With no links pageNum stays "1".
                                for (int j = 1; j < pageLinks.length; ) {
                                    if ((j + 1) == pageLinks.length) {
                                        String lastLink = pageLinks[j];
                                        pageNum = "" + (Integer.parseInt(lastLink.substring(lastLink.indexOf("&pagesize=24&pageindex=") + 23,
                                                lastLink.indexOf("\">尾页</a>"))) + 1);
                                    }
                                    j++;
                                }
                                // Both values are 1-based strings; equality means there is no
                                // further page, so only the end label is shown.
                                if (page.equals(pageNum)) {
                                    result.addView(lastPage);
                                } else {
                                    TextView pageTextView = new TextView(YhdmpActivity.this);
                                    pageTextView.setPadding(40, 40, 40, 0);
                                    pageTextView.setText("页数：" + page + " / " + pageNum + " 页");
                                    if (UIUtils.isDarkMode(YhdmpActivity.this)) {
                                        pageTextView.setTextColor(getResources().getColor(R.color.grey_500));
                                    }
                                    pageTextView.setGravity(Gravity.CENTER);
                                    LinearLayout pageFrame = new LinearLayout(YhdmpActivity.this);
                                    pageFrame.setPadding(40, 10, 40, 60);
                                    pageFrame.setGravity(Gravity.CENTER);
                                    Button nextPage = new Button(YhdmpActivity.this);
                                    nextPage.setText("下一页");
                                    if (UIUtils.isDarkMode(YhdmpActivity.this)) {
                                        nextPage.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        nextPage.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    nextPage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The next page is a fresh instance of this activity
                                            // with page+1, and finish drops the current one, so
                                            // Back skips earlier result pages.
                                            startActivity(new Intent(YhdmpActivity.this, YhdmpActivity.class)
                                                    .putExtra("keyword", keyword)
                                                    .putExtra("page", "" + (Integer.parseInt(page) + 1)));
                                            finish();
                                        }
                                    });
                                    pageFrame.addView(nextPage);
                                    result.addView(pageTextView);
                                    result.addView(pageFrame);
                                }
                            }
                        }
                    }
                });
            }
        });
        //设置夜间模式
        if (UIUtils.isDarkMode(YhdmpActivity.this)) {
            LinearLayout main_frame = findViewById(R.id.main_frame);
            main_frame.setBackgroundColor(getResources().getColor(R.color.grey_900));
            Toolbar toolbar_bar = findViewById(R.id.main_toolbar);
            toolbar_bar.setBackgroundColor(getResources().getColor(R.color.blue_600));
            TextView search_loading = findViewById(R.id.search_loading);
            search_loading.setTextColor(getResources().getColor(R.color.grey_400));
        }
    }


}
