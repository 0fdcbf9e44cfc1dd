/*
 * Starts the whole app through startMain, lets delayed main-looper work run for three seconds, and
 * checks that the tab host shows the MAIN tab. It then draws the main window's decor view into an
 * ARGB bitmap at its laid-out size, which the qualifiers fix at 360x640 dp on xhdpi, roughly 720
 * by 1280 px. It saves the bitmap as a PNG and prints its absolute path. Native graphics mode is
 * what makes the drawn pixels real.
 */
package com.brirebex.musicclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in the host: the backend stand-in on loopback ("mradar.server"), ActivitySplash with
 * its Application, then through MainStartThread to ActivityMain on the home tab, whose screen is saved
 * as target/start/home.png. The recognition stand-in library is on the library path that surefire
 * sets. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		ActivityMain main = startMain();
		// Three seconds of looper time let posted and delayed start-up work finish before the tab
		// and the screen are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("MAIN", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start/home.png").getAbsoluteFile();
		// The target/start folder may not exist yet, so it is created before the file is opened.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Home screen: " + png);
	}
}
