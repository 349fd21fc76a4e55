package m20.bgm.downloader.activities;

import android.app.Activity;

public class PicBgmFinderActivity extends Activity {
}
