/*
 * Finds the launcher activity of the package from the manifest and builds it with a MAIN/LAUNCHER
 * intent, as the launcher would. LevelListTest uses launch to get the front screen; the test
 * method prints each listed title.
 */
package net.selvania.dexev;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program on Robolectric, the stand-in for an Android device, as the launcher does,
 * and prints the levels that its front screen lists. Left out of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static LevelList launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("net.selvania.dexev");
		// Takes the first matching activity; the call throws if the manifest declares no launcher
		// activity for the package.
		ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)
				.get(0).activityInfo;
		main.setClassName(launcher.packageName, launcher.name);
		// The class comes from the manifest entry, so the cast fails if the launcher activity is
		// not LevelList.
		return (LevelList) Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main)
				.setup().get();
	}

	@Test
	public void start() throws Exception {
		ListView levels = launch().getListView();
		for (int i = 0; i < levels.getCount(); i++) {
			System.out.println(levels.getItemAtPosition(i));
		}
	}
}
