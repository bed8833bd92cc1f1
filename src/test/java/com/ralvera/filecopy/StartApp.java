/*
 * Runs the real start-up path rather than a check. The splash is built and its clock advanced a
 * second so that it starts the launcher, which is then built from the intent the splash asked for.
 * Wall-clock time then passes while the main looper is drained, so storages found by other threads
 * get listed. Each storage is printed, and the launcher's window is drawn into
 * target/launcher.png. Nothing is asserted: only an exception fails it.
 */
package com.ralvera.filecopy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would (the splash, then the launcher it opens), listens for drives for
 * a few seconds (-Dstart.seconds), prints the storages listed and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, next).setup();
		LauncherActivity launcher = controller.get();

		// Integer.getInteger gives 5 when start.seconds is unset; with -Dstart.seconds=10 the loop
		// runs 10000 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 5);
		while (System.currentTimeMillis() < end) {
			// Real sleeps give other threads time to work, and each idle then runs whatever they
			// posted to the main thread.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Object item : launcher.storages) {
			StorageClass storage = (StorageClass) item;
			System.out.println("storage type " + storage.type + ": " + storage.id
					+ (storage.description == null ? "" : " (" + storage.description + ")"));
		}
		View screen = launcher.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the PNG matches the window as drawn.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/launcher.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen written to target/launcher.png");
		// Tears the launcher down as the tests' After steps do.
		controller.pause().stop().destroy();
	}
}
