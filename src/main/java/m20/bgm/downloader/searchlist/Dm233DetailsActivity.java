package m20.bgm.downloader.searchlist;

import android.app.Activity;

public class Dm233DetailsActivity extends Activity {
}
