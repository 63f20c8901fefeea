/*
 * Builds MainActivity through setup and turns its main looper every 10 ms until the time runs out,
 * then tears it down.
 */
package com.priririx.bcscanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start here: Robolectric hosts MainActivity for -Drun.seconds (60 if not given). */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws InterruptedException {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		// run.seconds is read as a long, so -Drun.seconds=5 gives 5000 ms.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("run.seconds", 60);
		while (System.currentTimeMillis() < end) {
			// the scanner's messages reach the activity's Handler only while the main looper turns
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// destroy runs the activity's onDestroy before the test ends.
		app.destroy();
	}
}
