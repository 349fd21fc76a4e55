package m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo;

import android.app.Activity;

public class ResourceTrackerActivity extends Activity {
}
