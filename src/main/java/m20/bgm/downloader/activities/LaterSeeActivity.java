/*
 * Lists the entries saved for later viewing and opens or deletes them. Each row returned by
 * WaitingWatchUtils holds one WAITING_CONTENT string, and getWWCFormatResult pulls a name, a
 * source label and a link out of it; one clickable row is built per entry inside the list
 * container. A tap sends the link to a browser, a player or a dedicated viewer chosen by the
 * source label. A long press deletes the entry and rebuilds the screen with recreate(). With no
 * entries the list frame is hidden, and a separate toggle shows or hides the guide that explains
 * how entries are added.
 */
package m20.bgm.downloader.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import m20.bgm.downloader.BrowserActivity;
import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.YinghuacdViewActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ContentPlayerActivity;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.WaitingWatchUtils;

public class LaterSeeActivity extends Activity {
    /**
     * Guide toggle state: 0 means the guide is hidden and the next tap shows it, 1 means it is
     * shown and the next tap hides it. Only the guide click listener reads or changes it; it
     * starts at 0 to match the non-empty branch below, which hides the guide.
     */
    private int showWaitingState = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wating_watch);
        // Dark mode gets a black status bar; light mode gets a white one and switches the status
        // bar icons to dark so they stay readable on it.
        if(UIUtils.isDarkMode(this)){
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        }else{
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }
        ((ImageView)findViewById(R.id.main_toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The cursor is read in full here and closed after the loop. Each row's listeners capture
        // that row's content string, not the cursor, so they keep working after it is closed.
        Cursor cursor = new WaitingWatchUtils().queryKeyword(this);
        // A non-empty result hides the empty-list text and the add guide so only the rows show; an
        // empty result instead hides the whole list frame and builds nothing.
        if(cursor.getCount() != 0){
            ((TextView)findViewById(R.id.wating_watch_nolist)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.wating_watch_hint)).setVisibility(View.GONE);
            while (cursor.moveToNext()) {
                // The whole entry is stored as one string; name, source label and link are
                // extracted from it on demand by passing the matching key to getWWCFormatResult.
                String keywordItemData = cursor.getString(cursor.getColumnIndex("WAITING_CONTENT"));
                // Each row is built inside its own try, so an entry that fails to parse only
                // produces an error toast and a log line, and later rows still render.
                try {
                    LinearLayout waitingwatchitem = new LinearLayout(this);
                    // setPadding takes raw pixels, not dp, so the row spacing varies with screen
                    // density.
                    waitingwatchitem.setPadding(45, 35, 45, 35);
                    waitingwatchitem.setOrientation(LinearLayout.VERTICAL);
                    waitingwatchitem.setBackground(UIUtils.getSelectableItemBackground(this));
                    // A strip with a minimum height of 1 pixel, added after each row as a divider;
                    // its colour follows dark mode.
                    LinearLayout hr = new LinearLayout(this);
                    hr.setMinimumHeight(1);
                    if(UIUtils.isDarkMode(this)){
                        hr.setBackgroundColor(getResources().getColor(R.color.grey_800));
                    }else {
                        hr.setBackgroundColor(getResources().getColor(R.color.grey_300));
                    }
                    TextView waitingwatchname = new TextView(LaterSeeActivity.this);
                    // First line of the row: the entry's name field at 16sp.
                    waitingwatchname.setText(WaitingWatchUtils.getWWCFormatResult(keywordItemData, "name"));
                    waitingwatchname.setTextSize(16);
                    if(UIUtils.isDarkMode(this)){
                        waitingwatchname.setTextColor(getResources().getColor(R.color.grey_400));
                    }else{
                        waitingwatchname.setTextColor(Color.BLACK);
                    }
                    waitingwatchname.setPadding(0, 3, 25, 0);
                    TextView waitingwatchsi = new TextView(LaterSeeActivity.this);
                    // Second line shows the source label, which is also the switch key for the tap
                    // action below, so the text the user sees is exactly what decides where the
                    // entry opens.
                    waitingwatchsi.setText(WaitingWatchUtils.getWWCFormatResult(keywordItemData, "si"));
                    waitingwatchsi.setTextSize(14);
                    if(UIUtils.isDarkMode(this)){
                        waitingwatchsi.setTextColor(getResources().getColor(R.color.grey_600));
                    }else{
                        waitingwatchsi.setTextColor(Color.parseColor("#555555"));
                    }
                    waitingwatchsi.setPadding(0, 3, 25, 0);
                    waitingwatchitem.addView(waitingwatchname);
                    waitingwatchitem.addView(waitingwatchsi);
                    waitingwatchitem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dispatch is on the exact source label text, including any spaces
                            // inside it, so a label with no matching case does nothing on tap.
                            // Some labels only show a toast saying that search source has been
                            // discontinued and cannot be viewed. The others pass the stored link
                            // to BrowserActivity as "url" with a fixed title, to
                            // YinghuacdViewActivity as "url", or to ContentPlayerActivity as
                            // "play_url" together with a per-source "path" string.
                            switch (WaitingWatchUtils.getWWCFormatResult(keywordItemData, "si")) {
                                case "EnliEnli":
                                    Toast.makeText(LaterSeeActivity.this, "该搜索源已被废弃，无法查看", Toast.LENGTH_SHORT).show();
                                    break;
                                case "鸭奈飞影视":
                                    Toast.makeText(LaterSeeActivity.this, "该搜索源已被废弃，无法查看", Toast.LENGTH_SHORT).show();
                                    break;
                                case "哈哩哈哩":
                                    // Opened as a web page in BrowserActivity with the fixed title
                                    // rather than in the player.
                                    Intent halihali = new Intent(LaterSeeActivity.this, BrowserActivity.class)
                                            .putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("title", "在线观看");
                                    startActivity(halihali);
                                    break;
                                case "Dfys6":
                                    // The player cases differ only in their "path" value; this one
                                    // sends "dfys6". A new player source needs its own case with
                                    // its own path.
                                    Intent dfys = new Intent(LaterSeeActivity.this, ContentPlayerActivity.class)
                                            .putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("path", "dfys6");
                                    startActivity(dfys);
                                    break;
                                case "ZzzFun":
                                    Intent zzzfun = new Intent(LaterSeeActivity.this, ContentPlayerActivity.class)
                                            .putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("path", "zzzfun");
                                    startActivity(zzzfun);
                                    break;
                                case "AGE 动漫":
                                    Intent agedm = new Intent(LaterSeeActivity.this, ContentPlayerActivity.class)
                                            .putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("path", "agefans");
                                    startActivity(agedm);
                                    break;
                                case "Yhdmp":
                                    Toast.makeText(LaterSeeActivity.this, "该搜索源已被废弃，无法查看", Toast.LENGTH_SHORT).show();
                                    break;
                                case "樱花 CD":
                                    // The only case routed to a dedicated viewer activity, which
                                    // receives the link as "url" and no path.
                                    Intent yinghuacd = new Intent(LaterSeeActivity.this, YinghuacdViewActivity.class)
                                            .putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"));
                                    startActivity(yinghuacd);
                                    break;
                                case "风车动漫":
                                    Toast.makeText(LaterSeeActivity.this, "该搜索源已被废弃，无法查看", Toast.LENGTH_SHORT).show();
                                    break;
                                case "233动漫网":
                                    Toast.makeText(LaterSeeActivity.this, "该搜索源已被废弃，无法查看", Toast.LENGTH_SHORT).show();
                                    break;
                                case "Myself 动漫":
                                    Intent myself = new Intent(LaterSeeActivity.this, BrowserActivity.class)
                                            .putExtra("url",WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("title", "在线观看");
                                    startActivity(myself);
                                    break;
                                case "奇米奇米":
                                    Intent qimiqimi = new Intent(LaterSeeActivity.this, ContentPlayerActivity.class)
                                            .putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("path", "qimiqimi");
                                    startActivity(qimiqimi);
                                    break;
                                case "漫岛TV":
                                    Intent mandaotv = new Intent(LaterSeeActivity.this, ContentPlayerActivity.class)
                                            .putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("path", "mandaotv");
                                    startActivity(mandaotv);
                                    break;
                                case "Gimy 剧迷":
                                    Intent gimytv = new Intent(LaterSeeActivity.this, ContentPlayerActivity.class)
                                            .putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("path", "gimytv");
                                    startActivity(gimytv);
                                    break;
                                case "OCOC":
                                    Intent ococ = new Intent(LaterSeeActivity.this, ContentPlayerActivity.class)
                                            .putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("path", "ococ");
                                    startActivity(ococ);
                                    break;
                                case "嘶哩嘶哩":
                                    Intent silisili = new Intent(LaterSeeActivity.this, ContentPlayerActivity.class)
                                            .putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("path", "silisili");
                                    startActivity(silisili);
                                    break;
                                case "动漫岛":
                                    Intent dmd55 = new Intent(LaterSeeActivity.this, ContentPlayerActivity.class)
                                            .putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("path", "dmd55");
                                    startActivity(dmd55);
                                    break;
                                case "樱花动漫":
                                    Intent imomoe = new Intent(LaterSeeActivity.this, ContentPlayerActivity.class)
                                            .putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link"))
                                            .putExtra("path", "imomoe");
                                    startActivity(imomoe);
                                    break;
                            }
                        }
                    });
                    // A long press removes the entry by its full stored string, then recreate()
                    // reruns onCreate so the list is rebuilt from the database without it.
                    // Returning true consumes the long press, so the tap handler does not also run
                    // when the finger lifts.
                    waitingwatchitem.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            try {
                                new WaitingWatchUtils().removeKeyword(keywordItemData, LaterSeeActivity.this);
                                Toast.makeText(LaterSeeActivity.this, "删除稍后再看成功", Toast.LENGTH_SHORT).show();
                                recreate();
                            } catch (Exception e) {
                                // If removal throws, the list stays as it was, and the exception
                                // text is shown in a toast and logged.
                                Toast.makeText(LaterSeeActivity.this, "删除稍后再看失败，请联系开发者报告问题：" + e.toString(), Toast.LENGTH_SHORT).show();
                                Log.e("waiting_watch_remove", e.toString());
                            }
                            return true;
                        }
                    });
                    ((LinearLayout) findViewById(R.id.waiting_watch_list_container)).addView(waitingwatchitem);
                    ((LinearLayout) findViewById(R.id.waiting_watch_list_container)).addView(hr);
                }catch (Exception e){
                    Toast.makeText(LaterSeeActivity.this, "解析数据时发生错误，请联系开发者报告问题", Toast.LENGTH_SHORT).show();
                    Log.e("waiting_watch_parse", e.toString());
                }
            }
        }else {
            ((LinearLayout)findViewById(R.id.waiting_watch_list_frame)).setVisibility(View.GONE);
        }
        // Closed once every row is built; nothing after this point reads from the cursor.
        cursor.close();
        ((LinearLayout) findViewById(R.id.show_waiting_watch_guide)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text and the guide's visibility change together in each branch, so
                // the label always names the action the next tap will take.
                if (showWaitingState == 0) {
                    ((TextView) findViewById(R.id.show_waiting_watch_guide_text)).setText("隐藏稍后再看添加指引");
                    ((LinearLayout) findViewById(R.id.wating_watch_hint)).setVisibility(View.VISIBLE);
                    showWaitingState = 1;
                } else {
                    ((TextView) findViewById(R.id.show_waiting_watch_guide_text)).setText("显示稍后再看添加指引");
                    ((LinearLayout) findViewById(R.id.wating_watch_hint)).setVisibility(View.GONE);
                    showWaitingState = 0;
                }
            }
        });
        // Only the views declared in the layout are recoloured here; the rows built above already
        // picked their dark or light colours when they were created.
        if(UIUtils.isDarkMode(this)){
            ((LinearLayout)findViewById(R.id.main_content_frame)).setBackgroundColor(getResources().getColor(R.color.black));
            ((LinearLayout)findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView)findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView)findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
            ((TextView)findViewById(R.id.wating_watch_nolist)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView)findViewById(R.id.waiting_watch_guide_text)).setTextColor(getResources().getColor(R.color.grey_600));
            ((TextView)findViewById(R.id.waiting_watch_guide_text2)).setTextColor(getResources().getColor(R.color.grey_600));
            ((ImageView)findViewById(R.id.waiting_watch_guide_image)).setImageDrawable(getResources().getDrawable(R.drawable.waiting_watch_guide_dark));
        }
    }
}
