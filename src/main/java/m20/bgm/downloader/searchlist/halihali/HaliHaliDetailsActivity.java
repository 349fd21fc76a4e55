package m20.bgm.downloader.searchlist.halihali;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

import java.io.IOException;

import m20.bgm.downloader.BrowserActivity;
import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;
import m20.bgm.downloader.utils.WaitingWatchUtils;
import m20.bgm.downloader.utils.WidgetUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class HaliHaliDetailsActivity extends Activity {
    /**
     * This is kept in a field because the long-press handler needs the series name to title saved
     * entries.
     */
    private String bgmname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_halihali_details);
        if(UIUtils.isDarkMode(HaliHaliDetailsActivity.this)){
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        }else{
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }
        ImageView mainToolbarBackBtn = findViewById(R.id.main_toolbar_back);
        mainToolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        bgmname = intent.getStringExtra("name");
        String bgmimg = intent.getStringExtra("image");
        String bgminfo = intent.getStringExtra("info");

        TextView bgmtitle = (TextView) findViewById(R.id.details_bgmtitle);
        bgmtitle.setText(bgmname);
        TextView bgminfotext = (TextView) findViewById(R.id.details_bgminfo);
        bgminfotext.setText(bgminfo);

        x.image().bind(findViewById(R.id.details_bgmimage), bgmimg, new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());

        // x.image() shows the cover, while this request fetches the same image as raw bytes for
        // the info-frame background.
        OkHttpClient okhttp = new OkHttpClient();
        Request imgRequest = new Request.Builder().url(bgmimg).build();
        Call imgCall = okhttp.newCall(imgRequest);
        imgCall.enqueue(imgCallListener);

        OkHttpClient halihalihttp = new OkHttpClient();
        Request halihalirequest = new Request.Builder().url(url).build();
        Call halihalicall = halihalihttp.newCall(halihalirequest);
        halihalicall.enqueue(halihalicallback);
        // These colours cover only the views in the layout. Views built later in the callbacks set
        // their own dark-mode colours.
        if (UIUtils.isDarkMode(HaliHaliDetailsActivity.this)){
            ((LinearLayout)findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView)findViewById(R.id.details_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView)findViewById(R.id.bgmintro)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView)findViewById(R.id.details_introduce_content)).setTextColor(getResources().getColor(R.color.grey_600));
            ((TextView)findViewById(R.id.details_bgmtitle)).setTextColor(getResources().getColor(R.color.grey_200));
            ((TextView)findViewById(R.id.details_bgminfo)).setTextColor(getResources().getColor(R.color.grey_300));
            ((LinearLayout)findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView)findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView)findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
        }
    }
    private Callback halihalicallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView details_loading = findViewById(R.id.details_loading);
                    // The loading text is replaced with the error and the detail frame stays
                    // hidden.
                    details_loading.setText("加载失败："+e.toString());
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read on the OkHttp thread. Views are touched only inside runOnUiThread.
            final String data = response.body().string();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView loading = findViewById(R.id.details_loading);
                    // An error status or a page without a des2 element is shown as a failure,
                    // and the detail frame stays hidden.
                    if (!response.isSuccessful() || Jsoup.parse(data).getElementsByClass("des2").isEmpty()) {
                        loading.setText("加载失败：HTTP " + response.code());
                        return;
                    }
                    loading.setVisibility(View.GONE);
                    LinearLayout frame = findViewById(R.id.details_bgminfo_frame);
                    frame.setVisibility(View.VISIBLE);
                    // The page must have an element with class des2. first() returns null when
                    // none matches.
                    String introduce = (Jsoup.parse(data)).getElementsByClass("des2").first().text();
                    TextView introduce_content = findViewById(R.id.details_introduce_content);
                    introduce_content.setText(introduce);
                    LinearLayout introduce_frame = findViewById(R.id.details_introduce);
                    introduce_frame.setVisibility(View.VISIBLE);
                    TextView playlist_tip = new TextView(HaliHaliDetailsActivity.this);
                    playlist_tip.setText("剧集列表");
                    if (UIUtils.isDarkMode(HaliHaliDetailsActivity.this)){
                        playlist_tip.setTextColor(getResources().getColor(R.color.grey_400));
                    }else{
                        playlist_tip.setTextColor(getResources().getColor(R.color.grey_800));
                    }
                    playlist_tip.setTextSize(15);
                    playlist_tip.setPadding(0,0,0,15);
                    LinearLayout layout = (LinearLayout)findViewById(R.id.details_playlist_frame);
                    // The header is added before the flexbox, so it sits above the episode
                    // buttons.
                    layout.addView(playlist_tip);
                    // The episode links sit between the stab11 and stab12 blocks
                    String source_tag = "<div id=\"stab11\"";
                    String source_tag2 = "<div id=\"stab12\"";
                    // The slice keeps the stab11 opening tag but not the stab12 one. A show with
                    // one source has no stab12 block, so its list ends at the first "</ul>" after
                    // stab11 (or the page's end). Without stab11 there are no episode links.
                    int idxStart = data.indexOf(source_tag), idxEnd = data.indexOf(source_tag2);
                    if (idxEnd < idxStart) idxEnd = data.indexOf("</ul>", idxStart) < 0 ? data.length() : data.indexOf("</ul>", idxStart);
                    String playlist_raw = idxStart < 0 ? "" : data.substring(idxStart, idxEnd);
                    // Commented-out list entries begin with "<!-- <li><a". Turning that "<a" into
                    // "<span" keeps them from being split out as episodes below.
                    playlist_raw = playlist_raw.replaceAll("<!-- <li><a", "<span");
                    // Each piece after the first starts just after an "<a ". playlist[0] is the
                    // markup before the first link, so the loop starts at 1.
                    String playlist[] = playlist_raw.split("<a ");
                    FlexboxLayout playlist_display_layout = new FlexboxLayout(HaliHaliDetailsActivity.this);
                    playlist_display_layout.setPadding(0,0,0,35);
                    playlist_display_layout.setFlexWrap(FlexWrap.WRAP);
                    // If no links are found, the empty flexbox is still added and the playlist
                    // frame is still shown.
                    for (int i=1;i< playlist.length;i++) {
                        String href_start = "href=\"";
                        String href_end = "\">";
                        // The href is the text between the first href=" and the first "> in the
                        // piece. For example, href="/v/1-2.html">第2集</a> gives "/v/1-2.html". This
                        // only holds when href is the last attribute of the tag.
                        String href = playlist[i].substring(playlist[i].indexOf(href_start)+href_start.length(),playlist[i].indexOf(href_end));
                        final String link = UrlUtils.pathConvert(href,"halihali1.com", "http");
                        String name_start = "\">";
                        String name_end = "</a>";
                        // The label runs from the first "> to the first </a>. The example above
                        // gives "第2集".
                        String name_html = playlist[i].substring(playlist[i].indexOf(name_start)+name_start.length(), playlist[i].indexOf(name_end));
                        // Wrapping the label in a paragraph and reading text() turns entities and
                        // any inner tags into plain text for the button.
                        Document doc = Jsoup.parse("<p id=\"name\">"+name_html+"</p>");
                        final String name = doc.getElementById("name").text();
                        Button playbtn = new Button(HaliHaliDetailsActivity.this);
                        playbtn.setText(name);
                        if (UIUtils.isDarkMode(HaliHaliDetailsActivity.this)){
                            playbtn.setBackgroundColor(getResources().getColor(R.color.grey_900));
                            playbtn.setTextColor(getResources().getColor(R.color.grey_400));
                        }
                        playbtn.setOnLongClickListener(new View.OnLongClickListener(){

                            @Override
                            public boolean onLongClick(View view) {
                                final String[] longclickSelection = {"在浏览器中打开", "添加到稍后再看"};
                                android.app.AlertDialog.Builder list_dialog_builder = new android.app.AlertDialog.Builder(HaliHaliDetailsActivity.this);
                                list_dialog_builder.setTitle("选择操作");
                                list_dialog_builder.setItems(longclickSelection, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // These branches match on the label text, so they must
                                        // stay identical to the strings in longclickSelection.
                                        if(longclickSelection[i].toString().equals("在浏览器中打开")){
                                            IntentUtils.openUrl(link, HaliHaliDetailsActivity.this);
                                        } else if (longclickSelection[i].toString().equals("添加到稍后再看")) {
                                            WaitingWatchUtils waitingWatchUtils = new WaitingWatchUtils();
                                            // A random id is made on each add, so adding the same
                                            // episode twice stores two entries.
                                            double id = Math.random();
                                            // The entry title is the series name followed by the
                                            // button's label.
                                            String ww_keyword = waitingWatchUtils.createWWCFormat(id, "哈哩哈哩", bgmname+" "+playbtn.getText(), link);
                                            WaitingWatchUtils waitingWatchUtils2 = new WaitingWatchUtils();
                                            waitingWatchUtils2.insertKeyword(ww_keyword, HaliHaliDetailsActivity.this);
                                            Toast.makeText(HaliHaliDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                android.app.AlertDialog dialog = list_dialog_builder.create();
                                dialog.show();
                                // Returning true consumes the long press, so the normal click does
                                // not also open the player.
                                return true;
                            }
                        });
                        playbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(HaliHaliDetailsActivity.this, BrowserActivity.class).putExtra("url", link).putExtra("title", "在线观看"));
                            }
                        });
                        playlist_display_layout.addView(playbtn);
                    }
                    LinearLayout _layout = (LinearLayout) findViewById(R.id.details_playlist_frame);
                    _layout.addView(playlist_display_layout);
                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.details_playlist_frame);
                    linearLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    };
    private Callback imgCallListener = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // A failed background fetch is only logged, and the info frame keeps its default
            // background.
            Log.e("image_load", e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The bytes are read off the UI thread. Only the view update runs on it.
            final byte imageData[] = response.body().bytes();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (UIUtils.isDarkMode(HaliHaliDetailsActivity.this)){
                        WidgetUtils.setBgmInfoBackgroundDark(imageData, ((LinearLayout)findViewById(R.id.details_bgminfo_frame)));
                    }else{
                        WidgetUtils.setBgmInfoBackground(imageData, ((LinearLayout)findViewById(R.id.details_bgminfo_frame)));
                    }
                }
            });
        }
    };
}
