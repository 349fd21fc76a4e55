package m20.bgm.downloader.searchlist;

import android.app.Activity;

public class AcgnxActivity extends Activity {
}
