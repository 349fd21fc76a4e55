/*
 * Searches a site for the "keyword" and "page" intent extras and lists the results. onCreate sends
 * one OkHttp request; the callback reads the body on OkHttp's thread, then posts all view work to
 * the UI thread. That work picks the results panel out of the HTML by string offsets, splits it
 * into items, pulls each item's image, title, info text and play address with fixed offsets and
 * Jsoup, and inflates one row per item into search_result. After the rows it adds either an end
 * marker or a page counter with a next-page button, which starts a new instance for the following
 * page and finishes this one.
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

public class DmlaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_dmla);
        ((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both extras are used as given; a missing keyword or page is not checked here.
        String keyword = getIntent().getStringExtra("keyword");
        String page = getIntent().getStringExtra("page");

        OkHttpClient okHttpClient = new OkHttpClient();
        // The query path is the encoded keyword, ten dashes, the page number and three dashes, so
        // keyword "abc" with page "2" gives "search/abc----------2---.html". The one-argument
        // encode uses the platform default charset.
        Request request = new Request.Builder().url("http://www.dmla.cc/search/" + URLEncoder.encode(keyword) + "----------" + page + "---.html").build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DmlaActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on OkHttp's thread, and only the finished string is
                // handed to the UI thread.
                String data = response.body().string();

                DmlaActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Three outcomes: the site's not-found marker means the query failed, a
                        // page without any result item class means no matches, and anything else
                        // is parsed as a result list.
                        if (data.contains("<div class=\"info\"><h1>页面不存在</h1></div>")) {
                            ((TextView)findViewById(R.id.search_loading)).setText("搜索出现问题，请检查是否有异常字符");
                        } else if (!data.contains("active clearfix")) {
                            ((TextView)findViewById(R.id.search_loading)).setText("没有找到任何记录");
                        } else {
                            ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                            // The panel runs from the results block up to the sidebar block;
                            // splitting it on the item opening tag leaves the markup before the
                            // first item in part 0, which is why the loop starts at 1.
                            String resultPanel = data.substring(data.indexOf("<div class=\"stui-pannel_bd\">"), data.indexOf("<div class=\"col-lg-wide-25 stui-pannel-side hidden-md hidden-sm hidden-xs\">"));
                            String[] resultParts = resultPanel.split("<li class=\"active");
                            // With a pager the last split part is the pager, not a result
                            int resultEnd;
                            if (data.contains("<ul class=\"stui-page text-center clearfix\">")) {
                                resultEnd = resultParts.length - 1;
                            } else {
                                resultEnd = resultParts.length;
                            }
                            for (int i = 1; i < resultEnd; i++) {
                                String itemString = resultParts[i];
                                // 17 is the length of the data-original attribute opener, so the
                                // substring starts at the image address and runs to the play icon
                                // span; cutting at the first quote-and-bracket then leaves only
                                // the address.
                                String imageText = itemString.substring(itemString.indexOf("\" data-original=\"") + 17, itemString.indexOf("<span class=\"play hidden-xs\"></span>"));
                                String image = UrlUtils.pathConvert(imageText.substring(0, imageText.indexOf("\">")),"www.dmla.cc","http");
                                String title = Jsoup.parse(itemString).getElementsByClass("title").first().text();
                                // Each closing paragraph tag gets a marker because Jsoup's text()
                                // joins paragraphs with spaces; after all spaces are removed the
                                // marker becomes a newline, the link labels are dropped and a
                                // space is put back before the region and year labels.
                                String info = Jsoup.parse(itemString.replace("</p>","</p>bgmdownbr")).getElementsByClass("detail").first().text().replace(title,"").replace(" ","").replace("bgmdownbr","\n").replace("\n立即播放","").replace("查看详情","").replace("地区：",  " 地区：").replace("年份：", " 年份：");
                                // 41 is the length of the play button's opening markup up to the
                                // opening quote of href, so the substring is exactly the play
                                // address.
                                String url = UrlUtils.pathConvert(itemString.substring(itemString.indexOf("<a class=\"btn btn-min btn-primary\" href=\"") + 41, itemString.indexOf("\">立即播放</a>")),"www.dmla.cc","http");

                                ViewGroup.LayoutParams paramsGroup = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                // Inflated without a parent, so the row gets no layout params from
                                // XML and the next lines set full width and wrapped height.
                                View view = LayoutInflater.from(DmlaActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                view.setLayoutParams(paramsGroup);

                                ((TextView)view.findViewById(R.id.common_itst_list_title)).setText(title);
                                if (UIUtils.isDarkMode(DmlaActivity.this)) {
                                    ((LinearLayout) view.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    ((TextView)view.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                    ((TextView)view.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                }
                                // xUtils loads the image into the row asynchronously; the row is
                                // added to the list without waiting for it.
                                x.image().bind((ImageView) view.findViewById(R.id.common_itst_list_image), image);
                                ((TextView)view.findViewById(R.id.common_itst_list_subtitle)).setText(info);

                                ((LinearLayout)view.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        // A long press opens the play address through IntentUtils
                                        // instead of the details screen.
                                        IntentUtils.openUrl(url, DmlaActivity.this);
                                        return true;
                                    }
                                });

                                ((LinearLayout)view.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A tap hands the already-parsed title, image, info and
                                        // play address to the details screen, which does not need
                                        // to parse this page again.
                                        startActivity(new Intent(DmlaActivity.this, DmlaDetailsActivity.class).putExtra("name", title).putExtra("image", image).putExtra("info", info).putExtra("url", url));
                                    }
                                });

                                ((LinearLayout)findViewById(R.id.search_result)).addView(view);
                            }
                            // End marker shown when the results have no pager or this is the last
                            // page.
                            TextView returnText = new TextView(DmlaActivity.this);
                            returnText.setText("已经到底啦~");
                            if (UIUtils.isDarkMode(DmlaActivity.this)) {
                                returnText.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            returnText.setPadding(40, 40, 40, 40);
                            returnText.setGravity(Gravity.CENTER);

                            if (data.contains("<ul class=\"stui-page text-center clearfix\">")) {
                                // 48 is the length of the mobile page counter's opening markup, so
                                // pageCounter holds text such as "2/5". The part after the slash is the
                                // total page count, here "5".
                                String pageCounter = data.substring(data.indexOf("<li class=\"active visible-xs\"><span class=\"num\">") + 48, data.indexOf("</span></li>"));
                                // The counter is compared as text with the page extra, so "5" with
                                // counter "5/5" shows the end marker, while any other page value
                                // shows the counter and the next-page button.
                                String pageMax = pageCounter.split("/")[1];
                                if (page.equals(pageMax)) {
                                    ((LinearLayout)findViewById(R.id.search_result)).addView(returnText);
                                } else {
                                    TextView pageHintText = new TextView(DmlaActivity.this);

                                    pageHintText.setPadding(40,40,40,0);
                                    pageHintText.setText("页数："+page+" / "+pageMax+" 页");
                                    if (UIUtils.isDarkMode(DmlaActivity.this)) {
                                        pageHintText.setTextColor(getResources().getColor(R.color.grey_500));
                                    }
                                    pageHintText.setGravity(Gravity.CENTER);

                                    LinearLayout nextButtonLayout = new LinearLayout(DmlaActivity.this);
                                    nextButtonLayout.setPadding(40,10,40,60);
                                    nextButtonLayout.setGravity(Gravity.CENTER);

                                    Button nextButton = new Button(DmlaActivity.this);
                                    nextButton.setText("下一页");
                                    if (UIUtils.isDarkMode(DmlaActivity.this)) {
                                        nextButton.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        nextButton.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    nextButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The page extra is parsed as an integer and sent as
                                            // text one higher, so "2" becomes "3"; finishing this
                                            // instance keeps only one results page on the back
                                            // stack.
                                            startActivity(new Intent(DmlaActivity.this, DmlaActivity.class).putExtra("keyword", keyword).putExtra("page", (Integer.parseInt(page) + 1)+""));
                                            finish();
                                        }
                                    });

                                    nextButtonLayout.addView(nextButton);

                                    ((LinearLayout)findViewById(R.id.search_result)).addView(pageHintText);
                                    ((LinearLayout)findViewById(R.id.search_result)).addView(nextButtonLayout);
                                }
                            } else {
                                ((LinearLayout)findViewById(R.id.search_result)).addView(returnText);
                            }
                            ((LinearLayout)findViewById(R.id.search_result)).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        // The response handler posts its work to the UI thread, which runs only after onCreate
        // returns, so these colours are in place before any results appear.
        if (UIUtils.isDarkMode(DmlaActivity.this)) {
            ((LinearLayout)findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView)findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }
    }

    // Cuts the text at its second-to-last line break
    public static String dld2Line(String text) {
        // Example: "a\nb\nc" has breaks at 1 and 3, so secondLast ends at 1 and the result is "a".
        // With fewer than two breaks secondLast stays 0 and the result is empty.
        int secondLast = 0;
        int last = 0;
        int from = 0;
        while ((from = text.indexOf("\n", from)) != -1) {
            secondLast = last;
            last = from;
            from += 1;
        }

        return text.substring(0, secondLast);
    }


}
