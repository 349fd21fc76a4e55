/*
 * Edits a stored custom search source by filling the same form fields the add screen uses from the
 * intent's data string, split by CustomSIParser. On confirm, the name and link are checked and the
 * three fields are repacked with genericSIData. CustomSIUtils.editCustomSI then receives both the
 * new string and the original, kept unchanged as sidataBackup. The screen then sets the
 * have_si_edit flag in the customsi preferences, asks the user to reopen the source from the
 * search page, and finishes.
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

public class EditCustomSearchIndexActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_customsi);

		Toolbar mToolbar = findViewById(R.id.main_toolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Read once and never reassigned, so editCustomSI always receives the data as it was when
		// this screen opened.
		String sidataBackup = getIntent().getStringExtra("data");
		String siname = CustomSIParser.getSIName(sidataBackup);
		String link = CustomSIParser.getSILink(sidataBackup);
		String script = CustomSIParser.getSIScript(sidataBackup);
		((EditText)findViewById(R.id.add_customsi_name)).setText(siname);
		((EditText)findViewById(R.id.add_customsi_link)).setText(link);
		((EditText)findViewById(R.id.add_customsi_script)).setText(script);

		// Opens the same tutorial page and title as the add screen.
		TextView tutorialbtn = findViewById(R.id.add_customsi_tutorial);
		tutorialbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(EditCustomSearchIndexActivity.this, BrowserActivity.class)
					.putExtra("url", "http://docs.example/index.php/archives/400")
					.putExtra("title", "自定义搜索源使用指引")
				);
			}
		});

		Button addbtn = findViewById(R.id.add_customsi_ok);
		addbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name and link fields must be non-empty; the script may be empty.
				if(((EditText)findViewById(R.id.add_customsi_name)).getText().toString().equals("")) {
					Toast.makeText(EditCustomSearchIndexActivity.this, "搜索源名称不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				if(((EditText)findViewById(R.id.add_customsi_link)).getText().toString().equals("")) {
					Toast.makeText(EditCustomSearchIndexActivity.this, "搜索源网址不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				// The name, link and script come from the fields.
				String sidata = CustomSIParser.genericSIData(
						((EditText)findViewById(R.id.add_customsi_name)).getText().toString(),
						((EditText)findViewById(R.id.add_customsi_link)).getText().toString(),
						((EditText)findViewById(R.id.add_customsi_script)).getText().toString(),
						EditCustomSearchIndexActivity.this
				);
				// The new data comes first and the original second; the original comes straight
				// from the intent, not from the edited fields.
				new CustomSIUtils().editCustomSI(EditCustomSearchIndexActivity.this, sidata, sidataBackup);

				// Uses the same preference file and key as the add screen, so both kinds of change
				// raise one shared flag; commit writes it before the toast and finish.
				SharedPreferences sharedPreferences = getSharedPreferences("customsi", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("have_si_edit", true);
				editor.commit();

				Toast.makeText(EditCustomSearchIndexActivity.this, "更改完成。回到搜索页重新点击自定义搜索页使改动生效。", Toast.LENGTH_LONG).show();
				// Returns to the caller; a CustomSearchIndexViewActivity that started this screen
				// keeps its old link and script until the source is reopened, as the toast says.
				finish();
			}
		});

		// Dark mode only changes colors; light mode keeps the colors from the layout.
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
