/*
 * Shows the user's saved "watch later" entries and lets them open or delete each one. Rows come
 * from a cursor returned by WaitingWatchUtils.queryKeyword. Each row's single stored string is
 * split by WaitingWatchUtils.getWWCFormatResult into a name, a source label and a link, and
 * becomes a clickable view. A tap routes the link to a viewer chosen by the source label. A long
 * press removes the entry and rebuilds the screen through recreate. A guide panel toggles on
 * demand, and dark mode swaps colors on both the built rows and the static layout views.
 */
package m20.bgm.downloader.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.Dfys6ViewActivity;
import m20.bgm.downloader.searchlist.Dmd55ViewActivity;
import m20.bgm.downloader.searchlist.GimyJuMiViewActivity;
import m20.bgm.downloader.searchlist.HaliHaliViewActivity;
import m20.bgm.downloader.searchlist.MandaoTViewActivity;
import m20.bgm.downloader.searchlist.MyselfViewActivity;
import m20.bgm.downloader.searchlist.OCOCViewActivity;
import m20.bgm.downloader.searchlist.YanetflixViewActivity;
import m20.bgm.downloader.searchlist.YhdmpViewActivity;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ContentPlayerActivity;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.WaitingWatchUtils;

public class WaitingWatchActivity extends Activity {
    /**
     * Guide panel toggle flag: 0 means hidden and 1 means shown. It starts at 0, so the first tap
     * on the guide button shows the hint. It is reset to 0 whenever the activity is recreated
     * after a deletion.
     */
    private int showWaitingState = 0;

    /**
     * Suppresses lint checks for clickable views and for the cursor obtained below, which is
     * closed manually after the loop.
     */
    @SuppressLint({"ClickableViewAccessibility", "Recycle"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_wating_watch);

        //Toolbar
        Toolbar mToolbar = findViewById(R.id.main_toolbar);
        // The toolbar's navigation icon simply closes this screen.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WaitingWatchActivity.this.finish();
            }
        });

        //读取稍后再看列表
        Cursor cursor = new WaitingWatchUtils().queryKeyword(WaitingWatchActivity.this);
        // With no rows, the whole list frame is hidden. With rows, the empty-list message and the
        // guide hint are hidden instead, so the list starts uncluttered.
        if (cursor.getCount() != 0) {
            ((TextView) findViewById(R.id.wating_watch_nolist)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.wating_watch_hint)).setVisibility(View.GONE);
            // The cursor starts before the first row, so moveToNext visits every row once. Each
            // row adds one item view followed by one divider.
            while (cursor.moveToNext()) {
                // The WAITING_CONTENT column holds one formatted string per entry. Every field
                // shown or used later is extracted from it on demand rather than stored
                // separately.
                String keywordItemData = cursor.getString(cursor.getColumnIndex("WAITING_CONTENT"));
                // The try is per row, so a row that fails to parse shows a toast and is skipped
                // while later rows are still built.
                try {
                    LinearLayout keywordItem = new LinearLayout(WaitingWatchActivity.this);
                    // Padding values are raw pixels, not dp.
                    keywordItem.setPadding(45, 35, 45, 35);
                    keywordItem.setOrientation(LinearLayout.VERTICAL);
                    // The selectable background gives the row visible touch feedback for the click
                    // and long-press handlers set below.
                    keywordItem.setBackground(UIUtils.getSelectableItemBackground(WaitingWatchActivity.this));

                    LinearLayout divider = new LinearLayout(WaitingWatchActivity.this);
                    // A 1-pixel-high empty layout acts as the separator line; only its background
                    // color makes it visible.
                    divider.setMinimumHeight(1);

                    //判断是否为深色模式
                    if (UIUtils.isDarkMode(WaitingWatchActivity.this)) {
                        divider.setBackgroundColor(getResources().getColor(R.color.grey_800));
                    } else {
                        divider.setBackgroundColor(getResources().getColor(R.color.grey_300));
                    }

                    //关键词item内容
                    //动画名称
                    TextView KWItem_name = new TextView(WaitingWatchActivity.this);
                    // Primary line of the row: the entry's "name" field.
                    KWItem_name.setText(WaitingWatchUtils.getWWCFormatResult(keywordItemData, "name"));
                    KWItem_name.setTextSize(16);

                    //判断是否为深色模式
                    if (UIUtils.isDarkMode(WaitingWatchActivity.this)) {
                        KWItem_name.setTextColor(getResources().getColor(R.color.grey_400));
                    } else {
                        KWItem_name.setTextColor(Color.BLACK);
                    }

                    KWItem_name.setPadding(0, 3, 25, 0);

                    //来源搜索源
                    TextView KWItem_si = new TextView(WaitingWatchActivity.this);
                    // Secondary line: the "si" source label. The same value is the switch key in
                    // the click handler.
                    KWItem_si.setText(WaitingWatchUtils.getWWCFormatResult(keywordItemData, "si"));
                    KWItem_si.setTextSize(14);

                    //判断是否为深色模式
                    if (UIUtils.isDarkMode(WaitingWatchActivity.this)) {
                        KWItem_si.setTextColor(getResources().getColor(R.color.grey_600));
                    } else {
                        // Opaque mid grey in ARGB form, used as the light-mode secondary text
                        // color.
                        KWItem_si.setTextColor(0xFF555555);
                    }

                    KWItem_si.setPadding(0, 3, 25, 0);

                    //布局add
                    keywordItem.addView(KWItem_name);
                    keywordItem.addView(KWItem_si);
                    // Tapping a row reopens the saved link in the viewer matching its source
                    // label.
                    keywordItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A string switch compares with equals, so the stored label must match
                            // a case exactly, including spaces. Sources with their own view
                            // activity receive the link as the "url" extra. The others open
                            // ContentPlayerActivity with "play_url", a "module_name" and a
                            // "module_type" script prefixed with {PARAM_JS_CODE}.
                            switch (WaitingWatchUtils.getWWCFormatResult(keywordItemData, "si")) {//根据搜索源定位
                                case "动漫岛":
                                    startActivity(new Intent(WaitingWatchActivity.this, Dmd55ViewActivity.class).putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")));
                                    break;
                                case "樱花动漫":
                                    // The injected script checks every 500 ms whether the page
                                    // player exposes both Parse and PlayUrl, then navigates to
                                    // their concatenation.
                                    startActivity(new Intent(WaitingWatchActivity.this, ContentPlayerActivity.class).putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")).putExtra("module_name", "imomoe").putExtra("module_type", "{PARAM_JS_CODE}setInterval(function(){\n    if ((typeof MacPlayer.Parse === 'undefined') || (typeof MacPlayer.PlayUrl === 'undefined')) {\n    } else {\n        window.location.href = MacPlayer.Parse + MacPlayer.PlayUrl;\n    }\n}, 500);"));
                                    break;
                                case "AGE 动漫":
                                    // The injected script hides page chrome, lists and blocks by
                                    // id, class or tag index, and sets a dark body background,
                                    // leaving the player area visible.
                                    startActivity(new Intent(WaitingWatchActivity.this, ContentPlayerActivity.class).putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")).putExtra("module_name", "agefans").putExtra("module_type", "{PARAM_JS_CODE}_bgd_function(function(){document.getElementById(\"cpraid\").style.display = 'none';document.getElementById(\"age_playfram\").style.display = 'block';document.getElementById(\"root\").style.width = '100%';document.getElementById(\"top\").style.display = 'none';document.getElementById(\"nav\").style.display = 'none';document.getElementById(\"new_tip1\").style.display = 'none';document.getElementsByClassName(\"app-dl-m\")[0].style.display = 'none';document.getElementById(\"playlist-div\").style.display = 'none';document.getElementsByTagName(\"body\")[0].style.background = '#202020';document.getElementById(\"container\").style.border = '0';document.getElementById(\"footer\").style.display = 'none';document.getElementsByClassName(\"baseblock\")[0].style.display = 'none';document.getElementsByClassName(\"baseblock\")[2].style.display = 'none';document.getElementsByClassName(\"baseblock\")[3].style.display = 'none';document.getElementsByClassName(\"baseblock\")[4].style.display = 'none';document.getElementsByClassName(\"baseblock\")[5].style.display = 'none';document.getElementsByClassName(\"baseblock\")[6].style.display = 'none';document.getElementsByClassName(\"baseblock\")[7].style.display = 'none';document.getElementsByClassName(\"baseblock\")[8].style.display = 'none';});"));
                                    break;
                                case "布丁520":
                                    // The script polls every 500 ms for an element with id
                                    // playiframe and navigates to its src once it exists.
                                    startActivity(new Intent(WaitingWatchActivity.this, ContentPlayerActivity.class).putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")).putExtra("module_name", "buding520").putExtra("module_type", "{PARAM_JS_CODE}setInterval(function(){\n    if (document.getElementById(\"playiframe\") == null) {\n    } else {\n        window.location.href = document.getElementById(\"playiframe\").src;\n    }\n}, 500);"));
                                    break;
                                case "Gimy 剧迷":
                                    startActivity(new Intent(WaitingWatchActivity.this, GimyJuMiViewActivity.class).putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")));
                                    break;
                                case "OCOC":
                                    startActivity(new Intent(WaitingWatchActivity.this, OCOCViewActivity.class).putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")));
                                    break;
                                case "Myself 动漫":
                                    startActivity(new Intent(WaitingWatchActivity.this, MyselfViewActivity.class).putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")));
                                    break;
                                case "漫岛TV":
                                    startActivity(new Intent(WaitingWatchActivity.this, MandaoTViewActivity.class).putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")));
                                    break;
                                case "鸭奈飞影视":
                                    startActivity(new Intent(WaitingWatchActivity.this, YanetflixViewActivity.class).putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")));
                                    break;
                                case "Yhdmp":
                                    startActivity(new Intent(WaitingWatchActivity.this, YhdmpViewActivity.class).putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")));
                                    break;
                                case "Dfys6":
                                    startActivity(new Intent(WaitingWatchActivity.this, Dfys6ViewActivity.class).putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")));
                                    break;
                                case "奇米奇米":
                                    // Once PlayUrl is defined, the script navigates to a
                                    // site-relative path with PlayUrl appended as the url query
                                    // value.
                                    startActivity(new Intent(WaitingWatchActivity.this, ContentPlayerActivity.class).putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")).putExtra("module_name", "qimiqimi").putExtra("module_type", "{PARAM_JS_CODE}setInterval(function(){\n    if (typeof MacPlayer.PlayUrl === 'undefined') {} else {window.location.href = '/qimiqimidz/index.php?url=' + MacPlayer.PlayUrl;}}, 500);"));
                                    break;
                                case "嘶哩嘶哩":
                                    // The script hides header, footer, notices and side panels by
                                    // class name or id; each class lookup takes the first match
                                    // only.
                                    startActivity(new Intent(WaitingWatchActivity.this, ContentPlayerActivity.class).putExtra("play_url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")).putExtra("module_name", "silisili").putExtra("module_type", "{PARAM_JS_CODE}_bgd_function(function(){document.getElementsByClassName('conch-headwrap conch-hasconch hl-hide-sm')[0].style.display = 'none';document.getElementsByClassName('hl-player-notice hl-this-box hl-text-white')[0].style.display = 'none';document.getElementsByClassName('hl-setups-op')[0].style.display = 'none';document.getElementsByClassName('hl-col-xs-12 hl-playinfo-wrap')[0].style.display = 'none';document.getElementsByClassName('hl-col-xs-12 hl-col-md-30w hl-col-lg-3 hl-playside-wrap')[0].style.display = 'none';document.getElementsByClassName('conch-ctwrap hl-pa0')[0].style.display = 'none';document.getElementById('conch-footer').style.display = 'none';document.getElementById('conch-header').style.display = 'none';});"));
                                    break;
                                case "哈哩哈哩":
                                    startActivity(new Intent(WaitingWatchActivity.this, HaliHaliViewActivity.class).putExtra("url", WaitingWatchUtils.getWWCFormatResult(keywordItemData, "link")));
                                    break;
                                case "风车动漫":
                                    // This label and the next two only show a toast saying the
                                    // source is discontinued and cannot be viewed; no activity
                                    // starts.
                                    Toast.makeText(WaitingWatchActivity.this, "该搜索源已被废弃，无法查看", Toast.LENGTH_SHORT).show();
                                    break;
                                case "233动漫网":
                                    Toast.makeText(WaitingWatchActivity.this, "该搜索源已被废弃，无法查看", Toast.LENGTH_SHORT).show();
                                    break;
                                case "EnliEnli":
                                    Toast.makeText(WaitingWatchActivity.this, "该搜索源已被废弃，无法查看", Toast.LENGTH_SHORT).show();
                                    break;
                                // An unrecognised label makes the tap do nothing, with no message.
                                default://未找到搜索源
                                    break;
                            }
                        }
                    });
                    // A long press deletes the entry identified by its full stored string.
                    // Returning true consumes the event, so the click handler does not also fire.
                    keywordItem.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                new WaitingWatchUtils().removeKeyword(keywordItemData, WaitingWatchActivity.this);
                                Toast.makeText(WaitingWatchActivity.this, "删除稍后再看成功", Toast.LENGTH_SHORT).show();
                                // recreate reruns onCreate, so the list is rebuilt from a fresh
                                // query and no longer shows the removed row.
                                recreate();
                            } catch (Exception e) {
                                // Failures surface the exception text in a toast and in the log,
                                // and the list is left unchanged.
                                Toast.makeText(WaitingWatchActivity.this, "删除稍后再看失败，请联系开发者报告问题：" + e.toString(), Toast.LENGTH_SHORT).show();
                                Log.e("waiting_watch_remove", e.toString());
                            }
                            return true;
                        }
                    });

                    ((LinearLayout) findViewById(R.id.waiting_watch_list_container)).addView(keywordItem);
                    ((LinearLayout) findViewById(R.id.waiting_watch_list_container)).addView(divider);
                } catch (Exception e) {
                    // Only reached when building this row throws; the message does not include the
                    // exception text, which goes to the log.
                    Toast.makeText(WaitingWatchActivity.this, "解析数据时发生错误，请联系开发者报告问题", Toast.LENGTH_SHORT).show();
                    Log.e("waiting_watch_parse", e.toString());
                }
            }
        } else {
            ((LinearLayout) findViewById(R.id.waiting_watch_list_frame)).setVisibility(View.GONE);
        }
        // The listeners hold the row strings, not the cursor, so they still work after the cursor
        // is closed here. Closing happens whether or not the list was empty.
        cursor.close();

        //显示稍后再看添加和使用指引
        ((LinearLayout) findViewById(R.id.show_waiting_watch_guide)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flag decides the direction. Visibility and label change together, so
                // they cannot drift apart.
                if (showWaitingState == 0) {//显示
                    ((TextView) findViewById(R.id.show_waiting_watch_guide_text)).setText("隐藏稍后再看添加指引");
                    ((LinearLayout) findViewById(R.id.wating_watch_hint)).setVisibility(View.VISIBLE);
                    showWaitingState = 1;
                } else {//隐藏
                    ((TextView) findViewById(R.id.show_waiting_watch_guide_text)).setText("显示稍后再看添加指引");
                    ((LinearLayout) findViewById(R.id.wating_watch_hint)).setVisibility(View.GONE);
                    showWaitingState = 0;
                }
            }
        });

        //判断是否为深色模式
        if (UIUtils.isDarkMode(WaitingWatchActivity.this)) {
            ((LinearLayout) findViewById(R.id.main_content_frame)).setBackgroundColor(getResources().getColor(R.color.black));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.wating_watch_nolist)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.waiting_watch_guide_text)).setTextColor(getResources().getColor(R.color.grey_600));
            ((TextView) findViewById(R.id.waiting_watch_guide_text2)).setTextColor(getResources().getColor(R.color.grey_600));
            ((ImageView) findViewById(R.id.waiting_watch_guide_image)).setImageDrawable(getResources().getDrawable(R.drawable.waiting_watch_guide_dark));
        }
    }
}
