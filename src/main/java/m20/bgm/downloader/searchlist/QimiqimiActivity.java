/*
 * Runs a keyword search against the qimiqimi site and builds the result list by hand from the
 * returned HTML. onCreate reads the "keyword" and "page" extras and sends one asynchronous OkHttp
 * request. The callback moves to the UI thread and either shows a status message or parses the
 * page, turning each result into an inflated row: a tap opens QimiqimiDetailsActivity, and a long
 * press hands the item link to IntentUtils.openUrl. A footer then shows either an end-of-list note
 * or a page counter with a next-page button, which relaunches this activity with the page number
 * plus one.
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
import android.widget.Toast;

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

public class QimiqimiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_qimiqimi);
        ((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // page must be a decimal number, since the next-page button parses it to compute the
        // following page.
        String keyword = getIntent().getStringExtra("keyword");
        String page = getIntent().getStringExtra("page");
        // The path embeds both values, e.g. keyword "abc" and page "2" give
        // .../vod/search/wd/abc/page/2.html; enqueue runs the callbacks on an OkHttp worker
        // thread, hence the runOnUiThread calls below.
        new OkHttpClient().newCall(new Request.Builder().url("http://www.qimiqimi.net/index.php/vod/search/wd/"+ URLEncoder.encode(keyword)+"/page/"+URLEncoder.encode(page)+".html").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the loading text is replaced by the exception text and no
                // list is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully here on the worker thread, because Android forbids
                // network I/O on the main thread; only the finished string is passed to the UI
                // runnable.
                String finalBodyString = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A page with this countdown-redirect marker is treated as too many
                        // requests, and the "no matching data" heading as an empty result; only
                        // other pages are parsed.
                        if (finalBodyString.contains("页面自动 <a id=\"href\" href=\"javascript:history.back(-1);\">跳转</a> 等待时间：")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("操作过于频繁，请三秒钟后再次尝试搜索");
                        } else if (finalBodyString.contains("<h1>没有找到匹配数据</h1>")){
                            ((TextView) findViewById(R.id.search_loading)).setText("没有找到匹配数据");
                        }  else {
                            ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);//加载完毕后关闭Loading显示
                            ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);//开启结果列表显示
                            try {
                                // Results lie between the two HTML comment markers. Splitting on
                                // the item's opening tag leaves the text before the first item at
                                // index 0, which the loop skips. If either marker is absent,
                                // indexOf returns -1, substring throws, and the catch block
                                // reports it.
                                String[] divStrings = finalBodyString.substring(finalBodyString.indexOf("<!--搜索结果-->"),finalBodyString.indexOf("<!--猜你喜欢-->")).split("<li><a class=\"play-img\"");
                                for (int i = 1; i < divStrings.length; i++) {//循环添加结果。索引为0的结果不可用，所以跳过
                                    // split drops the delimiter, so it is put back to restore each
                                    // item's full markup for Jsoup and for the offset arithmetic
                                    // below.
                                    String div = "<li><a class=\"play-img\""+divStrings[i];
                                    Document doc = Jsoup.parse(div);
                                    String il_name = doc.getElementsByTag("h2").first().text();
                                    // +30 is the length of the opening tag up to and including
                                    // href=", and +12 below is the length of "><img src=", so each
                                    // substring keeps just the attribute value before it goes to
                                    // UrlUtils.pathConvert with the site host and scheme.
                                    String il_link = UrlUtils.pathConvert(div.substring(div.indexOf("<li><a class=\"play-img\" href=\"")+30,div.indexOf("\"><img src=\"")),"www.qimiqimi.net","http");
                                    String il_image = UrlUtils.pathConvert(div.substring(div.indexOf("\"><img src=\"")+12,div.indexOf("\" alt=\"")),"www.qimiqimi.net","http");
                                    String il_introduce = "";
                                    // Each piece after the first is one <dl> info block. The
                                    // prefix restores the removed "<dl" and adds an id so
                                    // getElementById can find it. Blocks holding the full-plot
                                    // link are skipped, and each other block adds one line with
                                    // all spaces removed, e.g. two blocks give "line1\nline2\n".
                                    String[] divlist = div.split("<dl");
                                    for (int j = 1; j < divlist.length; j++) {
                                        String div2 = "<dl id=\"id_con\" "+divlist[j];
                                        if (!div2.contains("\">详细剧情</a>")) {
                                            il_introduce += (Jsoup.parse(div2).getElementById("id_con").text() + "\n").replaceAll(" ","");
                                        }
                                    }
                                    // The row is inflated with no parent, so the full-width,
                                    // wrap-height layout params are set explicitly.
                                    ViewGroup.LayoutParams lpv = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    View view = LayoutInflater.from(QimiqimiActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                    view.setLayoutParams(lpv);
                                    ((TextView) view.findViewById(R.id.common_itst_list_title)).setText(il_name);
                                    x.image().bind((ImageView) view.findViewById(R.id.common_itst_list_image), il_image);
                                    // In dark mode the divider, title and subtitle of each row are
                                    // recoloured to match the dark background set at the end of
                                    // onCreate.
                                    if (UIUtils.isDarkMode(QimiqimiActivity.this)) {
                                        ((LinearLayout) view.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        ((TextView) view.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                        ((TextView) view.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                    }
                                    ((TextView) view.findViewById(R.id.common_itst_list_subtitle)).setText(il_introduce.toString());
                                    ((LinearLayout) view.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            // Returning true consumes the long press, so the tap
                                            // listener does not also fire.
                                            IntentUtils.openUrl(il_link,QimiqimiActivity.this);
                                            return true;
                                        }
                                    });
                                    // il_introduce is reassigned in the loop above, so it is not
                                    // effectively final; this copy lets the anonymous listener
                                    // capture it.
                                    String finalIl_introduce = il_introduce;
                                    ((LinearLayout) view.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    startActivity(new Intent(QimiqimiActivity.this, QimiqimiDetailsActivity.class).putExtra("url", il_link).putExtra("name", il_name).putExtra("image", il_image).putExtra("introduce", finalIl_introduce));
                                                }
                                            }
                                    );
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(view);
                                }
                                // The footer is built once, after all rows have been added.
                                TextView tv = new TextView(QimiqimiActivity.this);
                                tv.setText("已经到底啦~");
                                tv.setPadding(40, 40, 40, 40);
                                if (UIUtils.isDarkMode(QimiqimiActivity.this))
                                    tv.setTextColor(QimiqimiActivity.this.getResources().getColor(R.color.grey_500));
                                tv.setGravity(Gravity.CENTER);
                                // When the page tip already reads page 1 of 1, the end note is
                                // added without parsing the tip.
                                if (finalBodyString.contains("条数据,当前1/1页</div>"))
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(tv);
                                else {
                                    // For a tip like "...,当前2/3页", the text after ",当前" (3
                                    // characters) up to the first "页" is "2/3", and element 1 of
                                    // the split gives the last page "3".
                                    String page_tip = Jsoup.parse(finalBodyString).getElementsByClass("page_tip").first().text();
                                    String lastPage = page_tip.substring(page_tip.indexOf(",当前") + 3, page_tip.indexOf("页")).split("/")[1];
                                    // The current page is compared as text with the last page; if
                                    // they match, only the end note is shown.
                                    if (page.equals(lastPage))
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(tv);
                                    else {
                                        TextView tv2 = new TextView(QimiqimiActivity.this);
                                        tv2.setPadding(40, 40, 40, 0);
                                        tv2.setText("页数：" + page + " / " + lastPage + " 页");
                                        if (UIUtils.isDarkMode(QimiqimiActivity.this))
                                            tv2.setTextColor(QimiqimiActivity.this.getResources().getColor(R.color.grey_500));
                                        tv2.setGravity(Gravity.CENTER);
                                        LinearLayout layout = new LinearLayout(QimiqimiActivity.this);
                                        layout.setPadding(40, 10, 40, 60);
                                        layout.setGravity(Gravity.CENTER);
                                        Button button = new Button(QimiqimiActivity.this);
                                        button.setText("下一页");
                                        if (UIUtils.isDarkMode(QimiqimiActivity.this)) {
                                            button.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                            button.setTextColor(getResources().getColor(R.color.grey_400));
                                        }
                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Opens a new instance for the same keyword and page
                                                // + 1 (e.g. "2" becomes "3"), then finishes this one
                                                // so Back skips the earlier pages.
                                                startActivity(new Intent(QimiqimiActivity.this, QimiqimiActivity.class).putExtra("keyword", keyword).putExtra("page", "" + (Integer.parseInt(page) + 1)));
                                                finish();
                                            }
                                        });
                                        layout.addView(button);
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(tv2);
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(layout);
                                    }
                                }
                            } catch (Exception e) {
                                // Any parsing exception ends up here, such as a missing marker, h2
                                // or page_tip element; rows added before the failure stay in the
                                // list, and the loading text reappears with the error message.
                                Toast.makeText(QimiqimiActivity.this,"解析该搜索源时出现问题。",Toast.LENGTH_SHORT).show();
                                ((TextView) findViewById(R.id.search_loading)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.search_loading)).setText("解析该搜索源时出现问题。");
                            }
                        }
                    }
                });
            }
        });

        // runOnUiThread from a worker thread posts to the main queue, which cannot run until
        // onCreate returns, so these colours are set before any callback touches the views.
        if (UIUtils.isDarkMode(this)) {
                ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
                ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
                ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }

    }
}
