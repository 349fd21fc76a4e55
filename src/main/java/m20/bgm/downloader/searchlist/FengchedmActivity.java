/*
 * Fetches one page of the site's search results for the keyword and page passed in the launching
 * Intent, and fills the result list with one inflated row per hit. The request runs on an OkHttp
 * worker thread, and its callbacks hand the body to runOnUiThread, where all parsing and view
 * changes happen. Each hit's HTML is cut apart with string offsets and Jsoup, and dld2Line trims
 * the detail text. Tapping a row opens FengchedmDetailsActivity with name, image, info and url
 * extras. The pager text decides between an end marker and a next-page button, which restarts this
 * activity with page + 1.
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

public class FengchedmActivity extends Activity {
    /**
     * 启动Activity
     * @param savedInstanceState Bundle实例
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_fengchedm);
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both extras are read as strings. The page is later compared as text with the page count
        // and parsed with Integer.parseInt for the next-page button, so the caller must pass a
        // decimal number such as "1".
        String keyword = getIntent().getStringExtra("keyword");
        String page = getIntent().getStringExtra("page");
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("searchword", keyword);
        // searchtype is sent as an empty value; UrlUtils.getParamUrl combines this map with the
        // base address.
        params.put("searchtype", "");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(UrlUtils.getParamUrl("https://fengchedm.tv/search.php", params))
                .build();
        // enqueue returns at once, so the dark-mode styling at the end of onCreate runs before
        // either callback. The callbacks arrive on an OkHttp worker thread, which is why every
        // view change below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) FengchedmActivity.this.findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body here, off the UI thread, and the Runnable only
                // captures the finished string.
                String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The checks run in order: the rate-limit script, then the no-results
                        // message, then the status and the two markers the substring below needs.
                        // Each branch leaves the loading text showing a reason and returns before
                        // any list view is made visible.
                        if (data.contains("document.write(\"搜索限制为3秒一次\");")) {
                            ((TextView) FengchedmActivity.this.findViewById(R.id.search_loading)).setText("搜索间隔过短，请退出后重新搜索");
                            return;
                        } else if (data.contains("对不起，没有找到任何记录,您可以<a target=")) {
                            ((TextView) FengchedmActivity.this.findViewById(R.id.search_loading)).setText("没有找到任何记录");
                            return;
                        } else if (!response.isSuccessful() || !data.contains("<div class=\"myui-panel_bd col-pd clearfix\">") || !data.contains("<ul class=\"myui-page text-center clearfix\">")) {
                            ((TextView) FengchedmActivity.this.findViewById(R.id.search_loading)).setText("加载失败：HTTP " + response.code());
                            return;
                        }
                        ((TextView) FengchedmActivity.this.findViewById(R.id.search_loading)).setVisibility(View.GONE);
                        ((LinearLayout) FengchedmActivity.this.findViewById(R.id.info_hint)).setVisibility(View.VISIBLE);
                        ((LinearLayout) FengchedmActivity.this.findViewById(R.id.main_hr_1)).setVisibility(View.VISIBLE);
                        // Only the part between the result panel and the pager is split; a page
                        // without either was reported as a failure above.
                        String parseData = data.substring(data.indexOf("<div class=\"myui-panel_bd col-pd clearfix\">"), data.indexOf("<ul class=\"myui-page text-center clearfix\">"));
                        // Splitting on the item's opening tag puts whatever precedes the first hit
                        // in element 0, so the loop starts at 1. A panel with no items yields a
                        // single element and therefore no rows.
                        String[] searchResultsTemp = parseData.split("<li class=\"active  clearfix\">");
                        for (int searchResultIndex = 1; searchResultIndex < searchResultsTemp.length; searchResultIndex++) {
                            String searchResult = searchResultsTemp[searchResultIndex];
                            // The cover address is the text from just past the 17-character
                            // data-original marker up to the play span. Removing the quote-bracket
                            // pairs, spaces, newlines and tabs leaves the bare path, which
                            // pathConvert receives together with the site host and https.
                            String image = UrlUtils.pathConvert(searchResult.substring(searchResult.indexOf("\" data-original=\"") + 17,
                                    searchResult.indexOf("<span class=\"play hidden-xs\"></span>")).replaceAll("\">", "").replaceAll(" ", "").replaceAll("\n", "").replaceAll("\t", ""), "fengchedm.tv", "https");
                            // The first element of class title supplies the row title, which is
                            // also stripped from the detail text on the next line.
                            String title = Jsoup.parse(searchResult).getElementsByClass("title").first().text();
                            // A placeholder is appended after each closing p tag because Jsoup's
                            // text() collapses line breaks; turning the placeholder back into
                            // newlines keeps one line per paragraph. The title's first occurrence
                            // is removed through Pattern.quote, so its characters match literally.
                            // The button labels are then dropped, and dld2Line cuts the last two
                            // lines.
                            String detail = dld2Line(Jsoup.parse(searchResult.replaceAll("</p>", "</p>bgmdownbr")).getElementsByClass("detail").first().text().replaceFirst(java.util.regex.Pattern.quote(title), "").replaceAll("bgmdownbr", "\n").replaceAll("详情 >", "").replaceAll("立即播放", "").replaceAll("查看详情", ""));
                            // 50 is the length of the detail-button anchor prefix ending in
                            // href=", so the substring is the raw href up to the closing quote of
                            // that button.
                            String url = UrlUtils.pathConvert(searchResult.substring(searchResult.indexOf("<a class=\"btn btn-sm btn-default hidden-xs\" href=\"") + 50, searchResult.indexOf("\">查看详情 <i class=\"fa fa-angle-right\"></i></a>")), "fengchedm.tv", "https");
                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Inflating with a null parent ignores the layout root's params, so a
                            // match-parent width and wrap-content height are set explicitly on the
                            // next line.
                            View newsearchresult = LayoutInflater.from(FengchedmActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                            newsearchresult.setLayoutParams(lp);
                            ((TextView) newsearchresult.findViewById(R.id.common_itst_list_title)).setText(title);
                            if (UIUtils.isDarkMode(FengchedmActivity.this)) {
                                ((LinearLayout) newsearchresult.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                ((TextView) newsearchresult.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                ((TextView) newsearchresult.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                            }
                            // xUtils loads the cover into the row's image view asynchronously.
                            x.image().bind((ImageView) newsearchresult.findViewById(R.id.common_itst_list_image), image);
                            ((TextView) newsearchresult.findViewById(R.id.common_itst_list_subtitle)).setText(detail);
                            ((LinearLayout) newsearchresult.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    IntentUtils.openUrl(url, FengchedmActivity.this);
                                    return true;
                                }
                            });
                            ((LinearLayout) newsearchresult.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // title, image, detail and url are locals of this iteration,
                                    // so each row's listener carries its own values.
                                    startActivity(new Intent(FengchedmActivity.this, FengchedmDetailsActivity.class).putExtra("name", title).putExtra("image", image).putExtra("info", detail).putExtra("url", url));
                                }
                            });
                            ((LinearLayout) FengchedmActivity.this.findViewById(R.id.search_result)).addView(newsearchresult);
                        }
                        // The pager slice starts 43 characters in, just past the pager ul opening
                        // tag, and ends at the sidebar div. Its visible-xs element holds a
                        // current/total text.
                        String bgmnumnote = Jsoup.parse(data.substring(data.indexOf("<ul class=\"myui-page text-center clearfix\">") + 43, data.indexOf("<div class=\"col-lg-wide-3 col-xs-1 myui-sidebar hidden-sm hidden-xs\">"))).getElementsByClass("visible-xs").first().text();
                        // Everything after the slash is the page count; for "2/5" this gives "5".
                        String allpage = bgmnumnote.substring(bgmnumnote.indexOf("/") + 1);
                        // The count is compared as a string with the requested page. On page "5"
                        // of "5" only the end marker is added; otherwise a page caption and a
                        // next-page button are added.
                        if (allpage.equals(page)) {
                            TextView notelabel = new TextView(FengchedmActivity.this);
                            notelabel.setText("已经到底啦~");
                            if (UIUtils.isDarkMode(FengchedmActivity.this)) {
                                notelabel.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            notelabel.setPadding(40, 40, 40, 40);
                            notelabel.setGravity(Gravity.CENTER);
                            ((LinearLayout) FengchedmActivity.this.findViewById(R.id.search_result)).addView(notelabel);
                        } else {
                            TextView notelabel = new TextView(FengchedmActivity.this);
                            notelabel.setPadding(40, 40, 40, 0);
                            notelabel.setText("页数：" + page + " / " + allpage + " 页");
                            if (UIUtils.isDarkMode(FengchedmActivity.this)) {
                                notelabel.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            notelabel.setGravity(Gravity.CENTER);
                            LinearLayout buttonframe = new LinearLayout(FengchedmActivity.this);
                            buttonframe.setPadding(40, 10, 40, 60);
                            buttonframe.setGravity(Gravity.CENTER);
                            Button button = new Button(FengchedmActivity.this);
                            button.setText("下一页");
                            if (UIUtils.isDarkMode(FengchedmActivity.this)) {
                                button.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                button.setTextColor(getResources().getColor(R.color.grey_400));
                            }
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The next page is a fresh instance of this activity with the
                                    // same keyword and page + 1, so "2" becomes "3". finish()
                                    // removes the current instance, so Back does not return
                                    // through earlier pages.
                                    startActivity(new Intent(FengchedmActivity.this, FengchedmActivity.class).putExtra("keyword", keyword).putExtra("page", "" + (Integer.parseInt(page) + 1)));
                                    finish();
                                }
                            });
                            buttonframe.addView(button);
                            ((LinearLayout) FengchedmActivity.this.findViewById(R.id.search_result)).addView(notelabel);
                            ((LinearLayout) FengchedmActivity.this.findViewById(R.id.search_result)).addView(buttonframe);
                        }
                        ((LinearLayout) FengchedmActivity.this.findViewById(R.id.search_result)).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        // The dark-mode colours for the fixed views are applied right after enqueue, before the
        // response is handled.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            ((ImageView) findViewById(R.id.info_hint_image)).setImageDrawable(getResources().getDrawable(R.drawable.error_outline_light));
            ((TextView) findViewById(R.id.info_hint_text)).setTextColor(getResources().getColor(R.color.grey_400));
            ((LinearLayout) findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
        }
    }

    /**
     * 去掉内容的最后两行（换行少于两个时返回空字符串）
     * @param input 输入内容
     * @return 处理后内容
     */
    public static String dld2Line(String input) {
        // Only the position of the second-to-last newline matters, and the text from it onward is
        // dropped. For "A\nB\nC" the newlines sit at 1 and 3, so secondLast ends as 1 and "A" is
        // returned.
        int from = 0;
        int secondLast = 0;
        int last = 0;
        while (true) {
            int next = input.indexOf("\n", from);
            if (next == -1) break;
            secondLast = last;
            last = next;
            from = next + 1;
        }
        return input.substring(0, secondLast);
    }
}
