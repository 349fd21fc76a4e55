/*
 * Collects a name, link and script for a new custom search source, checks that the first two are
 * not empty, and packs all three into one string with CustomSIParser.genericSIData. That string
 * goes to CustomSIUtils.insertKeyword for storage. The have_si_edit flag in the customsi
 * preferences is then set, and a success toast is shown while the form stays open. A tutorial link
 * opens BrowserActivity with url and title extras. Dark mode recolors the form after the listeners
 * are wired.
 */
package m20.bgm.downloader.customsi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import m20.bgm.downloader.BrowserActivity;
import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.CustomSIParser;
import m20.bgm.downloader.utils.CustomSIUtils;
import m20.bgm.downloader.utils.UIUtils;

public class AddCustomSearchIndexActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_custom_si);

		// Navigation closes the screen without saving, so anything typed in the fields is dropped.
		Toolbar mToolbar = findViewById(R.id.main_toolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The tutorial text opens the in-app browser and passes the page address and the title as
		// the "url" and "title" extras.
		TextView tutorialbtn = findViewById(R.id.add_customsi_tutorial);
		tutorialbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AddCustomSearchIndexActivity.this, BrowserActivity.class)
					.putExtra("url", "http://docs.example/index.php/archives/400")
					.putExtra("title", "自定义搜索源使用指引")
				);
			}
		});

		Button addbtn = findViewById(R.id.add_customsi_ok);
		addbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check compares against the exact empty string, so a name made only of spaces
				// passes; each failed check shows a toast and returns before anything is stored.
				if(((EditText)findViewById(R.id.add_customsi_name)).getText().toString().equals("")) {
					Toast.makeText(AddCustomSearchIndexActivity.this, "搜索源名称不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				if(((EditText)findViewById(R.id.add_customsi_link)).getText().toString().equals("")) {
					Toast.makeText(AddCustomSearchIndexActivity.this, "搜索源网址不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				// Only the name and link are required; an empty script is passed on as "". The
				// fields are read again at click time rather than cached, so the current text is
				// what gets packed.
				String sidata = CustomSIParser.genericSIData(
						((EditText)findViewById(R.id.add_customsi_name)).getText().toString(),
						((EditText)findViewById(R.id.add_customsi_link)).getText().toString(),
						((EditText)findViewById(R.id.add_customsi_script)).getText().toString(),
						AddCustomSearchIndexActivity.this
				);
				// Storage comes before the flag is written, so the flag is set only if
				// insertKeyword returns without throwing.
				new CustomSIUtils().insertKeyword(sidata, AddCustomSearchIndexActivity.this);

				// The flag marks that the stored sources changed, and commit writes it
				// synchronously before the toast appears.
				SharedPreferences sharedPreferences = getSharedPreferences("customsi", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("have_si_edit", true);
				editor.commit();

				// The screen stays open after success, so a second click with unchanged fields
				// calls insertKeyword again with the same data.
				Toast.makeText(AddCustomSearchIndexActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
			}
		});

		// Only colors are overridden here; in light mode the colors from the layout stay as they
		// are.
		if(UIUtils.isDarkMode(this)) {
			((LinearLayout)findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
			((Toolbar)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
			((TextView)findViewById(R.id.siname)).setTextColor(getResources().getColor(R.color.grey_400));
			((TextView)findViewById(R.id.siurl)).setTextColor(getResources().getColor(R.color.grey_400));
			((TextView)findViewById(R.id.siscr)).setTextColor(getResources().getColor(R.color.grey_400));
			((EditText)findViewById(R.id.add_customsi_name)).setTextColor(getResources().getColor(R.color.grey_300));
			((EditText)findViewById(R.id.add_customsi_name)).setHintTextColor(getResources().getColor(R.color.grey_600));
			((EditText)findViewById(R.id.add_customsi_link)).setTextColor(getResources().getColor(R.color.grey_300));
			((EditText)findViewById(R.id.add_customsi_link)).setHintTextColor(getResources().getColor(R.color.grey_600));
			((EditText)findViewById(R.id.add_customsi_script)).setTextColor(getResources().getColor(R.color.grey_300));
			((EditText)findViewById(R.id.add_customsi_script)).setHintTextColor(getResources().getColor(R.color.grey_600));
			((TextView)findViewById(R.id.add_customsi_tutorial)).setTextColor(getResources().getColor(R.color.blue_600));
			((Button)findViewById(R.id.add_customsi_ok)).setBackgroundColor(getResources().getColor(R.color.grey_800));
			((Button)findViewById(R.id.add_customsi_ok)).setTextColor(getResources().getColor(R.color.grey_400));
		}
	}
}
