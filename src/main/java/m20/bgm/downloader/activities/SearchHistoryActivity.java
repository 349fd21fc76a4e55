/*
 * Builds, in code, a list of saved search keywords read from the cursor that SearchHistoryUtils
 * returns. Each stored entry is split around two marker strings into a keyword line and a second
 * line of the text between the markers plus a time. Tapping a row opens SearchActivity with the
 * keyword, and long-pressing removes the entry and recreates the activity so the list is rebuilt
 * from storage. A toolbar menu item asks for confirmation before clearing the whole table, and a
 * stored preference decides whether a hint linking to the settings screen is shown.
 */
package m20.bgm.downloader.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import m20.bgm.downloader.R;
import m20.bgm.downloader.SearchActivity;
import m20.bgm.downloader.settings.MainSettingsActivity;
import m20.bgm.downloader.utils.SearchHistoryUtils;
import m20.bgm.downloader.utils.UIUtils;

public class SearchHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_history);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The cursor is iterated once below and closed after the loop; rows keep their own copies
        // of the strings they need, so the cursor is not used again once onCreate returns.
        Cursor keywordCursor = new SearchHistoryUtils().queryKeyword(SearchHistoryActivity.this);
        // Shared hint view that opens the settings screen with a "highlight" extra; it is added to
        // the container only when the history preference is off, and its text depends on whether
        // any entries exist.
        TextView offHint = new TextView(this);
        offHint.setTextColor(getResources().getColor(R.color.blue_400));
        offHint.setPadding(45, 5, 45, 25);
        offHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SearchHistoryActivity.this, MainSettingsActivity.class).putExtra("highlight", "search_history"));
            }
        });

        SharedPreferences store = getSharedPreferences(MainSettingsActivity.settings_sharedPreferences, MODE_PRIVATE);
        // The preference defaults to true, so history counts as enabled until the user turns it
        // off.
        final boolean[] enabled = {store.getBoolean(MainSettingsActivity.settings_search_history, true)};
        // With no entries, the no-history text view is left as the layout defines it, and the
        // settings hint appears only when the feature is disabled.
        if (keywordCursor.getCount() == 0) {
            //No history: only show the hint when the feature is turned off
            if (!enabled[0]) {
                offHint.setGravity(Gravity.CENTER);
                offHint.setText("搜索历史功能已关闭，点击设置");
                ((LinearLayout) findViewById(R.id.search_history_container)).addView(offHint);
            }
        } else {
            ((TextView) findViewById(R.id.no_search_history)).setVisibility(View.GONE);
            {
                //Show tip: click to search, long click to delete
                LinearLayout tipContainer = new LinearLayout(this);
                // When the off hint follows the tip, the tip's bottom padding shrinks from 25 to 5
                // so the two texts sit close together.
                if (enabled[0]) {
                    tipContainer.setPadding(45, 50, 45, 25);
                } else {
                    tipContainer.setPadding(45, 50, 45, 5);
                }
                tipContainer.setOrientation(LinearLayout.VERTICAL);
                TextView tip = new TextView(this);
                tip.setText("点击执行快速搜索，长按删除条目");
                tip.setTextSize(14);
                if (UIUtils.isDarkMode(SearchHistoryActivity.this)) {
                    tip.setTextColor(getResources().getColor(R.color.grey_400));
                }
                tip.setPadding(0, 5, 0, 10);
                tipContainer.addView(tip);
                ((LinearLayout) findViewById(R.id.search_history_container)).addView(tipContainer);
                if (!enabled[0]) {
                    offHint.setText("搜索历史功能关闭，将停止记录新的搜索事件。点击设置 >");
                    ((LinearLayout) findViewById(R.id.search_history_container)).addView(offHint);
                }
            }
            // moveToNext starts before the first row and returns false past the last, so every
            // stored entry produces exactly one row plus a divider.
            while (keywordCursor.moveToNext()) {
                // The whole stored value is read from the KEYWORD column; the parts are recovered
                // by string slicing below rather than from separate columns.
                final String keywordItemData = keywordCursor.getString(keywordCursor.getColumnIndex("KEYWORD"));
                // Any exception while slicing, such as indexOf returning -1 and substring
                // rejecting a negative end, sends the entry to the catch branch. Nothing built
                // here is attached until the final addView calls, so a failed entry leaves no
                // partial row behind.
                try {
                    final LinearLayout keywordRow = new LinearLayout(this);
                    keywordRow.setPadding(45, 35, 45, 35);
                    keywordRow.setOrientation(LinearLayout.VERTICAL);
                    keywordRow.setBackground(UIUtils.getSelectableItemBackground(SearchHistoryActivity.this));
                    LinearLayout keywordDivider = new LinearLayout(this);
                    keywordDivider.setMinimumHeight(1);
                    if (UIUtils.isDarkMode(SearchHistoryActivity.this)) {
                        keywordDivider.setBackgroundColor(getResources().getColor(R.color.grey_800));
                    } else {
                        keywordDivider.setBackgroundColor(getResources().getColor(R.color.grey_300));
                    }
                    TextView keywordKey = new TextView(this);
                    // The keyword is everything before the first "m20bdown_sinde" marker. For
                    // example "catm20bdown_sindeXm20bdown_stimeT" gives "cat".
                    keywordKey.setText(keywordItemData.substring(0, keywordItemData.indexOf("m20bdown_sinde")));
                    keywordKey.setTextSize(16);
                    if (UIUtils.isDarkMode(SearchHistoryActivity.this)) {
                        keywordKey.setTextColor(getResources().getColor(R.color.grey_400));
                    } else {
                        keywordKey.setTextColor(Color.BLACK);
                    }
                    keywordKey.setPadding(0, 3, 25, 0);
                    TextView keywordTime = new TextView(this);
                    // Both markers are 14 characters long, so +14 skips past each one. For the
                    // example entry this shows "X  搜索时间：T": the text between the markers, then a
                    // label and everything after the second marker.
                    keywordTime.setText(keywordItemData.substring(keywordItemData.indexOf("m20bdown_sinde") + 14, keywordItemData.indexOf("m20bdown_stime")) + "  搜索时间：" + keywordItemData.substring(keywordItemData.indexOf("m20bdown_stime") + 14));
                    keywordTime.setTextSize(14);
                    if (UIUtils.isDarkMode(SearchHistoryActivity.this)) {
                        keywordTime.setTextColor(getResources().getColor(R.color.grey_600));
                    } else {
                        keywordTime.setTextColor(0xFF555555);
                    }
                    keywordTime.setPadding(0, 3, 25, 0);
                    keywordRow.addView(keywordKey);
                    keywordRow.addView(keywordTime);
                    keywordRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The keyword is sliced again here instead of reusing the earlier
                            // TextView text. It cannot fail at this point, because the same slice
                            // already succeeded while the row was being built.
                            startActivity(new Intent(SearchHistoryActivity.this, SearchActivity.class).putExtra("keyword", keywordItemData.substring(0, keywordItemData.indexOf("m20bdown_sinde"))));
                        }
                    });
                    keywordRow.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                // The full stored string, markers included, is passed to
                                // removeKeyword, so the exact stored value identifies the entry.
                                new SearchHistoryUtils().removeKeyword(keywordItemData, SearchHistoryActivity.this);
                                Toast.makeText(SearchHistoryActivity.this, "删除历史记录成功", Toast.LENGTH_SHORT).show();
                                // Recreating rebuilds the list from storage, so the deleted row
                                // disappears without any views being removed by hand. If removal
                                // throws, the list stays as it is and the error text is shown and
                                // logged.
                                recreate();
                            } catch (Exception e) {
                                Toast.makeText(SearchHistoryActivity.this, "删除历史记录失败，请联系开发者报告问题：" + e.toString(), Toast.LENGTH_SHORT).show();
                                Log.e("keyword_search_history", e.toString());
                            }
                            // Returning true consumes the long press, so the row's click listener
                            // does not also fire and start a search.
                            return true;
                        }
                    });
                    ((LinearLayout) findViewById(R.id.search_history_container)).addView(keywordRow);
                    ((LinearLayout) findViewById(R.id.search_history_container)).addView(keywordDivider);
                } catch (Exception e) {
                    //Entry without the expected markers: show it as stored
                    final LinearLayout keywordRow = new LinearLayout(this);
                    keywordRow.setPadding(45, 35, 45, 35);
                    // Only one TextView is added, so a horizontal row gives the same result as the
                    // vertical one used above.
                    keywordRow.setOrientation(LinearLayout.HORIZONTAL);
                    keywordRow.setBackground(UIUtils.getSelectableItemBackground(SearchHistoryActivity.this));
                    LinearLayout keywordDivider = new LinearLayout(this);
                    keywordDivider.setMinimumHeight(1);
                    // The colors in this branch are fixed and do not check dark mode, unlike the
                    // parsed rows.
                    keywordDivider.setBackgroundColor(getResources().getColor(R.color.grey_300));
                    TextView keywordKey = new TextView(this);
                    keywordKey.setText(keywordItemData);
                    keywordKey.setTextSize(15);
                    keywordKey.setTextColor(Color.BLACK);
                    keywordKey.setPadding(0, 3, 25, 0);
                    keywordRow.addView(keywordKey);
                    keywordRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(SearchHistoryActivity.this, SearchActivity.class).putExtra("keyword", keywordItemData));
                        }
                    });
                    keywordRow.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                // The same stored string that is displayed is removed, so deleting
                                // works even for entries that could not be parsed.
                                new SearchHistoryUtils().removeKeyword(keywordItemData, SearchHistoryActivity.this);
                                Toast.makeText(SearchHistoryActivity.this, "删除历史记录成功", Toast.LENGTH_SHORT).show();
                                recreate();
                            } catch (Exception e) {
                                Toast.makeText(SearchHistoryActivity.this, "删除历史记录失败，请联系开发者报告问题：" + e.toString(), Toast.LENGTH_SHORT).show();
                                Log.e("keyword_search_history", e.toString());
                            }
                            return true;
                        }
                    });
                    ((LinearLayout) findViewById(R.id.search_history_container)).addView(keywordRow);
                    ((LinearLayout) findViewById(R.id.search_history_container)).addView(keywordDivider);
                }
            }
        }
        keywordCursor.close();
        ((Toolbar)findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder alertDialogBuilder;
                if (UIUtils.isDarkMode(SearchHistoryActivity.this)) {
                    // In dark mode the dialog is built with the DayNight alert theme; otherwise
                    // the builder's default theme is used.
                    alertDialogBuilder = new AlertDialog.Builder(SearchHistoryActivity.this, R.style.Theme_MaterialComponents_DayNight_Dialog_Alert);
                } else {
                    alertDialogBuilder = new AlertDialog.Builder(SearchHistoryActivity.this);
                }
                alertDialogBuilder.setTitle("清空搜索历史");
                alertDialogBuilder.setMessage("确定要删除所有搜索历史记录吗？");
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After clearing, the activity is not recreated. The no-history text is
                        // shown and the whole container is hidden instead, which also hides the
                        // tip and the off hint.
                        new SearchHistoryUtils().clearTable(SearchHistoryActivity.this);
                        Toast.makeText(SearchHistoryActivity.this, "清空搜索历史完成", Toast.LENGTH_SHORT).show();
                        ((TextView) findViewById(R.id.no_search_history)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.search_history_container)).setVisibility(View.GONE);
                    }
                });
                // Cancel only dismisses the dialog, and setCancelable(true) also lets a back press
                // or an outside tap close it without clearing.
                alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return true;
            }
        });
        // Dark-mode colors are applied after all rows are built and apply only to the frame, the
        // toolbar and the no-history text; rows set their own colors as they are created.
        if (UIUtils.isDarkMode(SearchHistoryActivity.this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.no_search_history)).setTextColor(getResources().getColor(R.color.grey_300));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SharedPreferences store = getSharedPreferences(MainSettingsActivity.settings_sharedPreferences, MODE_PRIVATE);
        // The flag is read with a default of false and is not reset here, so recreate runs on
        // every restart while the stored flag stays true. Recreating reruns onCreate, which
        // re-applies the theme-dependent colors.
        if (store.getBoolean(MainSettingsActivity.settings_darkmode_changed, false)) recreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating this menu gives the toolbar the items that the menu listener set in onCreate
        // reacts to.
        getMenuInflater().inflate(R.menu.search_history_menu, menu);
        return true;
    }
}
