package m20.bgm.downloader;

import android.app.Activity;

public class CollectionActivity extends Activity {
}
