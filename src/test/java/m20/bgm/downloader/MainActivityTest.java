package m20.bgm.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;


import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  /** The manifest's launcher is the home screen: drawer entries and the version label. */
  @Test public void launcherShowsHome() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    assertTrue(AppHost.text(home).contains("版本 3.1.2"));
    assertEquals("搜索历史", ((TextView) home.findViewById(R.id.main_search_history_text)).getText().toString());
    assertEquals("我的收藏", ((TextView) home.findViewById(R.id.main_wdsc_text)).getText().toString());
  }
}
