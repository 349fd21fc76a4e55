/*
 * Shows one page of search results from myself-bbs.com. It posts the keyword from the intent as a
 * form to the "requrl" extra, then parses the returned HTML with string offsets and Jsoup and adds
 * one inflated row per result to the search_result layout. The request runs on OkHttp's background
 * thread, and every view change is posted back with runOnUiThread. Paging starts a fresh instance
 * of this activity with page + 1 and a next URL taken from the first pager link, then finishes the
 * current one, so each instance shows a single page. Each row opens its link in BrowserActivity on
 * tap and offers browser, watch-later and clipboard actions on long press.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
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

import m20.bgm.downloader.BrowserActivity;
import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.WaitingWatchUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;

/**
 * Keeps no fields; the keyword, page, requrl, data and link values used by the callbacks are
 * locals captured by the anonymous classes.
 */
public class MyselfActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, including those run later
        // from the network callback.
        setContentView(R.layout.activity_searchlist_myself);

        // In light mode the status bar icons are switched to dark so they stay visible on the
        // white bar.
        if (UIUtils.isDarkMode(this)) {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        } else {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }

        findViewById(R.id.main_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyselfActivity.this.finish();
            }
        });

        // The caller must supply all three extras: keyword fills the form, page is compared as a
        // string with the total and parsed as an int for the next page, and requrl is the POST
        // target.
        String keyword = getIntent().getStringExtra("keyword");
        String page = getIntent().getStringExtra("page");
        String requrl = getIntent().getStringExtra("requrl");

        // A new client is built for each activity instance, so each page's request uses its own
        // client.
        OkHttpClient okHttpClient = new OkHttpClient();
        // Every field but srchtxt is a fixed value sent unchanged with each search, including the
        // next-page requests made by later instances.
        FormBody requestBody = new FormBody.Builder()
                .add("mod", "search")
                .add("formhash", "704ae0b4")
                .add("srchtype", "title")
                .add("srhfid", "0")
                .add("srhlocality", "portal::index")
                .add("srchtxt", keyword)
                .add("searchsubmit", "true")
                .build();
        Request request = new Request.Builder()
                .url(requrl)
                .post(requestBody)
                .build();
        // enqueue returns at once, so onCreate goes on to the dark-mode styling at its end before
        // any response arrives.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure runs off the UI thread, so the loading text is changed through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the background thread, because OkHttp's string() consumes
                // the body and may block; the runnable captures the resulting string.
                String data = response.body().string();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error status or a page without the footer div is shown as a failure.
                        if (!response.isSuccessful() || !data.contains("<div id=\"ft\" class=\"w cl\">")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("加载失败：HTTP " + response.code());
                            // The loading text stays visible with the status code; a 200 page
                            // lacking the footer div therefore reads "HTTP 200".
                            return;
                        }
                        // When the page carries this notice paragraph, the notice replaces the
                        // result list and nothing else is added.
                        if (data.contains("<p class=\"emp xs2 xg2\"><font size=\"3\">搜尋結果可能因版權因素已下架，未予顯示</font>")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("搜尋結果可能因版權因素已下架，未予顯示。");
                        } else {
                            ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                            // 解析项目内容
                            String results = data.substring(data.indexOf("</p><br>") + 8, data.indexOf("<div id=\"ft\" class=\"w cl\">"));
                            // The result block runs from just after the first "</p><br>" (+8 is
                            // its length) up to the footer div. Splitting on each result's opening
                            // li leaves a leading chunk before the first result, which the loop
                            // skips by starting at 1; two results give three pieces, and indices 1
                            // and 2 become rows.
                            String[] projects = results.split("<li class=\"pbw\"");
                            String project;
                            String info;
                            String desc;
                            for (int i = 1; i < projects.length; i++) {
                                project = projects[i];
                                // Each chunk is parsed separately; the name is the text of its
                                // first "xs3" element and the info line the text of its first
                                // "xg1" element.
                                String res_name = Jsoup.parse(project).getElementsByClass("xs3").first().text();
                                info = Jsoup.parse(project).getElementsByClass("xg1").first().text();
                                // The description starts after the first "</p>\n<p>" (8
                                // characters). Putting "<p>" back in front lets Jsoup rebuild that
                                // paragraph, so only the text of the first one is kept.
                                desc = project.substring(project.indexOf("</p>\n<p>") + 8);
                                desc = Jsoup.parse("<p>" + desc).getElementsByTag("p").first().text();
                                // +9 skips `<a href="`. The href is taken raw from the HTML, so
                                // "&amp;" is turned back into "&" before the site root is
                                // prefixed.
                                String link = "https://myself-bbs.com/" + project.substring(project.indexOf("<a href=\"") + 9, project.indexOf("\" target=\"_blank\" >")).replace("&amp;", "&");
                                // 添加项目到searchlist
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Inflated with a null parent, so the layout params are set
                                // explicitly on the next line to make the row fill the list's
                                // width.
                                View newproject = LayoutInflater.from(MyselfActivity.this).inflate(R.layout.myself_item_widget, null);
                                newproject.setLayoutParams(params); // 设置视图的布局参数
                                ((TextView) newproject.findViewById(R.id.mikan_item_name)).setText(res_name);
                                ((TextView) newproject.findViewById(R.id.mikan_item_info)).setText(info + "\n" + desc);
                                // 判断深色模式状态
                                if (UIUtils.isDarkMode(MyselfActivity.this)) {
                                    ((TextView) newproject.findViewById(R.id.mikan_item_name)).setTextColor(getResources().getColor(R.color.grey_400));
                                    ((TextView) newproject.findViewById(R.id.mikan_item_info)).setTextColor(getResources().getColor(R.color.grey_600));
                                    ((LinearLayout) newproject.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                    ((ImageView) newproject.findViewById(R.id.copyicon)).setImageDrawable(getResources().getDrawable(R.drawable.copy_icon_light));
                                }
                                // 添加点击监听器
                                ((LinearLayout) newproject.findViewById(R.id.mikan_item)).setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        // The dialog handler below matches the chosen label text,
                                        // so renaming an entry here needs the same change in its
                                        // branch.
                                        String[] longClickSelection = {"在浏览器中打开", "添加到稍后再看", "复制链接到剪贴板"};
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MyselfActivity.this);
                                        builder.setTitle("选择操作");
                                        builder.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (longClickSelection[which].toString().equals("在浏览器中打开")) {
                                                    IntentUtils.openUrl(link, MyselfActivity.this);
                                                } else if (longClickSelection[which].toString().equals("添加到稍后再看")) {
                                                    // Math.random gives the watch-later entry an id in
                                                    // [0, 1), which createWWCFormat packs with the
                                                    // source name, title and link before insertKeyword
                                                    // stores it.
                                                    double id = Math.random();
                                                    String keyword_format = new WaitingWatchUtils().createWWCFormat(id, "Myself 动漫", res_name, link);
                                                    new WaitingWatchUtils().insertKeyword(keyword_format, MyselfActivity.this);
                                                    Toast.makeText(MyselfActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                } else if (longClickSelection[which].toString().equals("复制链接到剪贴板")) {
                                                    // Copies the rebuilt absolute link, with "&amp;"
                                                    // already turned into "&", as plain text.
                                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                    ClipData clip = ClipData.newPlainText("myself_link", link);
                                                    clipboard.setPrimaryClip(clip);
                                                    Toast.makeText(MyselfActivity.this, "已复制页面链接到剪贴板", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        // Returning true consumes the long press, so the tap
                                        // listener does not also open the browser.
                                        builder.create().show();
                                        return true;
                                    }
                                });
                                ((LinearLayout) newproject.findViewById(R.id.mikan_item)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A tap opens the result inside BrowserActivity with the
                                        // fixed title, unlike the long-press option that goes
                                        // through IntentUtils.openUrl.
                                        startActivity(new Intent(MyselfActivity.this, BrowserActivity.class)
                                                .putExtra("url", link)
                                                .putExtra("title", "在线观看"));
                                    }
                                });
                                ((LinearLayout) findViewById(R.id.search_result)).addView(newproject); // 将布局视图加入父布局中
                            }
                            // 页面到底文字
                            TextView end = new TextView(MyselfActivity.this);
                            // The end marker is added either on the last page or when the page has
                            // no pager at all.
                            end.setText("已经到底啦~");
                            end.setPadding(40, 40, 40, 40);
                            if (UIUtils.isDarkMode(MyselfActivity.this)) {
                                end.setTextColor(getResources().getColor(R.color.grey_500));
                            }
                            end.setGravity(Gravity.CENTER);
                            // 解析页数信息
                            if (data.contains("<div class=\"pg\">")) {
                                // The total is the text between "<span title=\"共 " (15 characters)
                                // and " 頁\"> / "; a span titled "共 3 頁" yields "3".
                                String pages = data.substring(data.indexOf("<span title=\"共 ") + 15, data.indexOf(" 頁\"> / "));
                                // The comparison is on strings, so the last page is reached when
                                // page equals the total exactly. Otherwise the next URL takes the
                                // searchid from the first pager link (+43 is that prefix's length,
                                // its "&" escaped as "&amp;" like the rest of the href) and sets
                                // page to page + 1.
                                if (page.equals(pages)) {
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(end);
                                } else {
                                    // 下次请求的URL
                                    String next_requrl = "https://myself-bbs.com/search.php?mod=forum&searchid=" + data.substring(data.indexOf("<a href=\"search.php?mod=forum&amp;searchid=") + 43, data.indexOf("&amp;page=")) + "&page=" + (Integer.parseInt(page) + 1);
                                    // 页数指示器
                                    TextView pageindicator = new TextView(MyselfActivity.this);
                                    // No bottom padding here, so the indicator sits directly above
                                    // the next-page button.
                                    pageindicator.setPadding(40, 40, 40, 0);
                                    // For page "2" of "5" this reads "页数：2 / 5 页".
                                    pageindicator.setText("页数：" + page + " / " + pages + " 页");
                                    if (UIUtils.isDarkMode(MyselfActivity.this)) {
                                        pageindicator.setTextColor(getResources().getColor(R.color.grey_500));
                                    }
                                    pageindicator.setGravity(Gravity.CENTER);
                                    // 下一页按钮
                                    LinearLayout nextpage = new LinearLayout(MyselfActivity.this);
                                    // The wrapper layout centres the button and adds the larger
                                    // bottom gap below it.
                                    nextpage.setPadding(40, 10, 40, 60);
                                    nextpage.setGravity(Gravity.CENTER);
                                    Button nextBtn = new Button(MyselfActivity.this);
                                    nextBtn.setText("下一页");
                                    if (UIUtils.isDarkMode(MyselfActivity.this)) {
                                        nextBtn.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        nextBtn.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    nextBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The new instance gets the same keyword, page + 1
                                            // ("2" becomes "3") and the URL built above. Finishing
                                            // this one means back leaves the search rather than
                                            // stepping through earlier pages.
                                            MyselfActivity.this.startActivity(new Intent(MyselfActivity.this, MyselfActivity.class).putExtra("keyword", keyword).putExtra("page", "" + (Integer.parseInt(page) + 1)).putExtra("requrl", next_requrl));
                                            MyselfActivity.this.finish();
                                        }
                                    });
                                    // The button is added to its wrapper, and the wrapper goes
                                    // into search_result after the page indicator.
                                    nextpage.addView(nextBtn);
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(pageindicator);
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(nextpage);
                                }
                            } else {
                                ((LinearLayout) findViewById(R.id.search_result)).addView(end);
                            }
                            ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        // 深色模式适配
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.search_result_text)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.search_result_hint)).setTextColor(getResources().getColor(R.color.grey_600));
            // toolbar
            ((LinearLayout) findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView) findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
        }
    }
}
