/*
 * Shows the saved search history as rows built in code and appended to the
 * search_history_container layout, reading them from the cursor that
 * SearchHistoryUtils.queryKeyword returns. Each stored string is split on its two markers into a
 * title line and an info-plus-time line; if splitting throws, the catch block shows the raw string
 * instead. Tapping a row opens SearchActivity with the keyword; a long press deletes that stored
 * string and recreates the activity so the list is read again. The toolbar delete button clears
 * the whole table after a confirmation dialog. A shared-preferences switch adds a link to the
 * settings screen when recording is off, and onRestart rebuilds the screen when another screen
 * sets the dark-mode-changed flag.
 */
package m20.bgm.downloader.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import m20.bgm.downloader.R;
import m20.bgm.downloader.SearchActivity;
import m20.bgm.downloader.settings.MainSettingsActivity;
import m20.bgm.downloader.utils.SearchHistoryUtils;
import m20.bgm.downloader.utils.UIUtils;

public class HistorySearchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_history);

        // In light mode the status bar turns white, so its icons are also switched to dark to stay
        // visible against it.
        if(UIUtils.isDarkMode(this)){
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        }else{
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }

        ImageView back=findViewById(R.id.main_toolbar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The cursor is read once, here, and closed only after every row has been built; the click
        // listeners keep their own keyword strings, not the cursor.
        SearchHistoryUtils searchHistoryUtils=new SearchHistoryUtils();
        Cursor keywordCursor=searchHistoryUtils.queryKeyword(this);
        // The same settings link serves two cases below: the empty-and-off message, and the notice
        // shown above existing entries when recording is off. It is added to the container at most
        // once.
        TextView settingsHyperLink=new TextView(this);
        settingsHyperLink.setTextColor(getResources().getColor(R.color.blue_400));
        settingsHyperLink.setPadding(45,5,45,25);
        settingsHyperLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes "highlight" = "search_history" to the settings screen along with the
                // request to open it.
                startActivity(new Intent(HistorySearchActivity.this, MainSettingsActivity.class)
                        .putExtra("highlight","search_history"));
            }
        });

        SharedPreferences sharedPreferences=getSharedPreferences(MainSettingsActivity.settings_sharedPreferences, Context.MODE_PRIVATE);
        // Defaults to true, so history counts as enabled when the preference has never been
        // written.
        boolean[] searchSwitch = {sharedPreferences.getBoolean(MainSettingsActivity.settings_search_history, true)};

        // With no rows and the switch on, nothing is added and the no_search_history view is left
        // as the layout sets it; with no rows and the switch off, the centred settings link is
        // added.
        if(keywordCursor.getCount()==0){
            if(!searchSwitch[0]){
                settingsHyperLink.setGravity(Gravity.CENTER);
                settingsHyperLink.setText("搜索历史功能已关闭，点击设置");
                ((LinearLayout)findViewById(R.id.search_history_container)).addView(settingsHyperLink);
            }
        }else{
            ((TextView)findViewById(R.id.no_search_history)).setVisibility(View.GONE);

            LinearLayout settingsContainer=new LinearLayout(this);

            // The tips block gets a smaller bottom padding (5 instead of 25) when the settings
            // link is about to follow it directly.
            if(searchSwitch[0]){
                settingsContainer.setPadding(45,50,45,25);
            }else{
                settingsContainer.setPadding(45,50,45,5);
            }

            settingsContainer.setOrientation(LinearLayout.VERTICAL);

            TextView tips=new TextView(this);
            tips.setText("点击执行快速搜索，长按删除条目");
            tips.setTextSize(14);
            if(UIUtils.isDarkMode(this)){
                tips.setTextColor(getResources().getColor(R.color.grey_400));
            }
            tips.setPadding(0,5,0,10);

            settingsContainer.addView(tips);

            ((LinearLayout)findViewById(R.id.search_history_container)).addView(settingsContainer);

            if(!searchSwitch[0]){
                settingsHyperLink.setText("搜索历史功能关闭，将停止记录新的搜索事件。点击设置 >");
                ((LinearLayout)findViewById(R.id.search_history_container)).addView(settingsHyperLink);
            }

            // moveToNext starts before the first row, so the loop visits each row once and does
            // nothing further after the last.
            while (keywordCursor.moveToNext()){
                String keyword=keywordCursor.getString(keywordCursor.getColumnIndex("KEYWORD"));

                // Entries are stored as: keyword + "m20bdown_sinde" + info + "m20bdown_stime" + time;
                // entries without these markers fall back to showing the raw text.
                try{
                    // Each parsed entry becomes a vertical block of two text lines, followed by a
                    // divider view.
                    LinearLayout contentContainer=new LinearLayout(this);
                    contentContainer.setPadding(45,35,45,35);
                    contentContainer.setOrientation(LinearLayout.VERTICAL);
                    contentContainer.setBackground(UIUtils.getSelectableItemBackground(this));

                    // A 1-pixel-tall view used as the horizontal rule under each row, coloured to
                    // suit the current theme.
                    LinearLayout hr=new LinearLayout(this);
                    hr.setMinimumHeight(1);
                    if(UIUtils.isDarkMode(this)){
                        hr.setBackgroundColor(getResources().getColor(R.color.grey_800));
                    }else{
                        hr.setBackgroundColor(getResources().getColor(R.color.grey_300));
                    }

                    TextView search_keyword=new TextView(this);
                    // If the marker is missing, indexOf returns -1 and substring(0, -1) throws,
                    // which sends the entry to the catch block before anything from this row is
                    // added to the container.
                    search_keyword.setText(keyword.substring(0,keyword.indexOf("m20bdown_sinde")));
                    search_keyword.setTextSize(16);

                    if(UIUtils.isDarkMode(this)){
                        search_keyword.setTextColor(getResources().getColor(R.color.grey_400));
                    }else{
                        search_keyword.setTextColor(Color.BLACK);
                    }

                    search_keyword.setPadding(0,3,25,0);


                    TextView search_date=new TextView(this);
                    // Both markers are 14 characters long, so adding 14 skips past them. For "foo"
                    // + marker + "bar" + marker + "t1": the first marker is at 3, so the info
                    // starts at 17 and ends at the second marker at 20, giving "bar"; the time
                    // starts at 34, giving "t1". A missing or out-of-order second marker throws
                    // here as well.
                    search_date.setText(keyword.substring(
                            keyword.indexOf("m20bdown_sinde") + 14,
                            keyword.indexOf("m20bdown_stime")) +
                            "  搜索时间：" +
                            keyword.substring(keyword.indexOf("m20bdown_stime") + 14));

                    search_date.setTextSize(14);


                    if(UIUtils.isDarkMode(this)){
                        search_date.setTextColor(getResources().getColor(R.color.grey_600));
                    }else{
                        search_date.setTextColor(0xff555555);
                    }

                    search_date.setPadding(0,3,25,0);

                    contentContainer.addView(search_keyword);
                    contentContainer.addView(search_date);

                    contentContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only the text before the first marker is searched again; the info
                            // and time parts are not passed on.
                            startActivity(new Intent(HistorySearchActivity.this,SearchActivity.class)
                                    .putExtra("keyword",keyword.substring(0,keyword.indexOf("m20bdown_sinde"))));
                        }
                    });

                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    contentContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            try {
                                // The full stored string, markers included, is passed so that it
                                // matches the stored row exactly.
                                new SearchHistoryUtils().removeKeyword(keyword,HistorySearchActivity.this);
                                Toast.makeText(HistorySearchActivity.this, "删除历史记录成功", Toast.LENGTH_SHORT).show();
                                // recreate runs onCreate again, which queries the history afresh,
                                // so the deleted row is gone without any manual view removal.
                                recreate();
                            }catch (Exception e){
                                // Any exception from the delete is shown to the user and logged,
                                // and the list is left unchanged.
                                Toast.makeText(HistorySearchActivity.this, "删除历史记录失败，请联系开发者报告问题："+e.toString(), Toast.LENGTH_SHORT).show();
                                Log.e("keyword_search_history",e.toString());
                            }
                            return true;
                        }
                    });

                    ((LinearLayout)findViewById(R.id.search_history_container)).addView(contentContainer);
                    ((LinearLayout)findViewById(R.id.search_history_container)).addView(hr);
                }catch (Exception e){
                    // Fallback for entries without markers: the whole string is shown and searched
                    // as-is, in the same colours as the parsed rows.
                    LinearLayout contentContainer=new LinearLayout(this);
                    // The fallback row holds a single text view, so its horizontal orientation has
                    // no visible effect on the layout.
                    contentContainer.setPadding(45,35,45,35);
                    contentContainer.setOrientation(LinearLayout.HORIZONTAL);
                    contentContainer.setBackground(UIUtils.getSelectableItemBackground(this));

                    LinearLayout hr=new LinearLayout(this);
                    hr.setMinimumHeight(1);
                    if(UIUtils.isDarkMode(this)){
                        hr.setBackgroundColor(getResources().getColor(R.color.grey_800));
                    }else{
                        hr.setBackgroundColor(getResources().getColor(R.color.grey_300));
                    }

                    TextView search_keyword=new TextView(this);
                    // The whole stored string is shown, even when it contains one marker but not
                    // the other.
                    search_keyword.setText(keyword);
                    search_keyword.setTextSize(15);
                    if(UIUtils.isDarkMode(this)){
                        search_keyword.setTextColor(getResources().getColor(R.color.grey_400));
                    }else{
                        search_keyword.setTextColor(Color.BLACK);
                    }
                    search_keyword.setPadding(0,3,25,0);

                    contentContainer.addView(search_keyword);

                    contentContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(HistorySearchActivity.this,SearchActivity.class)
                                    .putExtra("keyword",keyword));
                        }
                    });

                    contentContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            try {
                                new SearchHistoryUtils().removeKeyword(keyword,HistorySearchActivity.this);
                                Toast.makeText(HistorySearchActivity.this, "删除历史记录成功", Toast.LENGTH_SHORT).show();
                                recreate();
                            }catch (Exception e){
                                Toast.makeText(HistorySearchActivity.this, "删除历史记录失败，请联系开发者报告问题："+e.toString(), Toast.LENGTH_SHORT).show();
                                Log.e("keyword_search_history",e.toString());
                            }
                            return true;
                        }
                    });

                    ((LinearLayout)findViewById(R.id.search_history_container)).addView(contentContainer);
                    ((LinearLayout)findViewById(R.id.search_history_container)).addView(hr);
                }
            }
        }
        // Closed on every path, including the empty-cursor case, once no more rows are needed.
        keywordCursor.close();

        ((ImageView)findViewById(R.id.main_toolbar_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder;
                if(UIUtils.isDarkMode(HistorySearchActivity.this)){
                    // In dark mode the dialog uses the DayNight alert theme so that it matches the
                    // dark screen.
                    builder=new AlertDialog.Builder(HistorySearchActivity.this, R.style.Theme_MaterialComponents_DayNight_Dialog_Alert);
                }else{
                    builder=new AlertDialog.Builder(HistorySearchActivity.this);
                }

                builder.setTitle("清空搜索历史");
                builder.setMessage("确定要删除所有搜索历史记录吗？");
                builder.setCancelable(true);
                builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // After the table is cleared the screen is not recreated; instead the
                        // whole container, including the tips and any settings link, is hidden and
                        // the empty-history text is shown.
                        new SearchHistoryUtils().clearTable(HistorySearchActivity.this);
                        Toast.makeText(HistorySearchActivity.this, "清空搜索历史完成", Toast.LENGTH_SHORT).show();

                        ((TextView)findViewById(R.id.no_search_history)).setVisibility(View.VISIBLE);
                        ((LinearLayout)findViewById(R.id.search_history_container)).setVisibility(View.GONE);
                    }
                });
                builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog alertDialog=builder.create();
                alertDialog.show();
            }
        });

        // The layout's own views are recoloured for dark mode here, after all the dynamic rows
        // have been added.
        if(UIUtils.isDarkMode(this)){
            ((LinearLayout)findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.black));
            ((TextView)findViewById(R.id.no_search_history)).setTextColor(getResources().getColor(R.color.grey_300));

            ((LinearLayout)findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView)findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView)findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
            ((ImageView)findViewById(R.id.main_toolbar_delete)).setImageDrawable(getResources().getDrawable(R.drawable.delete_icon_light));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The flag defaults to false and is only read here, not reset; each restart while it stays
        // true causes another recreate.
        boolean startReload=getSharedPreferences(MainSettingsActivity.settings_sharedPreferences, Context.MODE_PRIVATE).getBoolean(MainSettingsActivity.settings_darkmode_changed, false);

        if(startReload){
            // onRestart runs when the activity returns from being stopped, such as coming back
            // from settings, so a theme change made there takes effect when the user returns.
            recreate();
        }
    }
}
