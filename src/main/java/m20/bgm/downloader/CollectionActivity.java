/*
 * Lists the saved search keywords from the collection database and lets the user act on them.
 * onCreate reads every keyword through a cursor and builds one tappable row and one divider per
 * keyword. A tap opens SearchActivity with that keyword, and a long press deletes it, after which
 * recreate() rebuilds the list. onRestart also recreates, so returning from another screen rereads
 * the database.
 */
package m20.bgm.downloader;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import m20.bgm.downloader.utils.CollectionUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.db.CollectionDatabaseHelper;

/**
 * 我的收藏：列出收藏的关键字，点击在搜索页搜索，长按删除条目。
 */
public class CollectionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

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

        LinearLayout container=findViewById(R.id.collection_container);
        // The cursor is closed after the loop whether or not it had rows.
        Cursor cursor=new CollectionUtils().queryKeyword(this);
        // With zero rows nothing is added, and the no_collection label from the layout stays
        // visible as the empty state.
        if(cursor.getCount()!=0){
            ((TextView)findViewById(R.id.no_collection)).setVisibility(View.GONE);

            TextView tips=new TextView(this);
            tips.setText("点击执行快速搜索，长按删除条目");
            tips.setTextSize(14);
            if(UIUtils.isDarkMode(this)){
                tips.setTextColor(getResources().getColor(R.color.grey_400));
            }
            // Padding is in pixels: 45 on the left and right, 50 above and 25 below.
            tips.setPadding(45,50,45,25);
            container.addView(tips);

            while (cursor.moveToNext()){
                // The column is looked up on each row by the name held in
                // CollectionDatabaseHelper.KeywordTableBgmName.
                String keyword=cursor.getString(cursor.getColumnIndex(CollectionDatabaseHelper.KeywordTableBgmName));

                LinearLayout contentContainer=new LinearLayout(this);
                contentContainer.setPadding(45,35,45,35);
                contentContainer.setBackground(UIUtils.getSelectableItemBackground(this));

                TextView text=new TextView(this);
                text.setText(keyword);
                text.setTextSize(16);
                if(UIUtils.isDarkMode(this)){
                    text.setTextColor(getResources().getColor(R.color.grey_400));
                }else{
                    text.setTextColor(Color.BLACK);
                }
                contentContainer.addView(text);

                // A LinearLayout of minimum height 1 after each row acts as the divider: grey_800
                // in dark mode, grey_300 otherwise.
                LinearLayout hr=new LinearLayout(this);
                hr.setMinimumHeight(1);
                if(UIUtils.isDarkMode(this)){
                    hr.setBackgroundColor(getResources().getColor(R.color.grey_800));
                }else{
                    hr.setBackgroundColor(getResources().getColor(R.color.grey_300));
                }

                contentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // keyword is a new local on each loop pass, so each row's listener
                        // captures its own keyword.
                        startActivity(new Intent(CollectionActivity.this,SearchActivity.class).putExtra("keyword",keyword));
                    }
                });
                contentContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Removes the keyword through CollectionUtils, then recreate() reruns
                        // onCreate so the list is read again without the deleted row. Returning
                        // true consumes the long press so no tap follows.
                        new CollectionUtils().removeKeyword(keyword,CollectionActivity.this);
                        Toast.makeText(CollectionActivity.this, "删除收藏成功", Toast.LENGTH_SHORT).show();
                        recreate();
                        return true;
                    }
                });

                container.addView(contentContainer);
                container.addView(hr);
            }
        }
        cursor.close();

        // The layout's own views are recolored for dark mode after the list is built. The
        // generated rows got their colors as they were created.
        if(UIUtils.isDarkMode(this)){
            ((LinearLayout)findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.black));
            ((TextView)findViewById(R.id.no_collection)).setTextColor(getResources().getColor(R.color.grey_300));
            ((LinearLayout)findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView)findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView)findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 从搜索页返回时可能收藏了新的关键字，重新读取列表
        recreate();
    }
}
