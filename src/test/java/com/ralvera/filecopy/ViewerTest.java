/*
 * Robolectric tests of opening media from a folder listing. Before each test, a folder of three
 * pictures, a text file and three songs is made on the phone, the app is opened from its launcher,
 * and the folder is tapped open in the StorageFragment. Tapping a picture must start
 * ImageDetailActivity at that picture, with the bitmap of that picture's size. Tapping a song must
 * play it and then the folder's next song. Each step uses waitFor for the state it checks next.
 */
package com.ralvera.filecopy;

import static com.ralvera.filecopy.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.ralvera.als.bitmapfun.ui.ImageDetailActivity;
import com.ralvera.als.bitmapfun.ui.ImageItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	private ActivityController<LauncherActivity> launcher;
	private MainActivity main;
	private StorageFragment page;
	private File album;

	@Before
	public void openThePhone() throws Exception {
		album = new File(phone(), "Album");
		album.mkdirs();
		// The sizes differ, so a loaded bitmap's width and height tell which picture it is.
		picture("a.png", 30, 20);
		picture("b.jpg", 40, 10);
		picture("c.png", 50, 50);
		// notes.txt and the songs are not pictures, so the viewer's image list must still hold
		// only three items.
		write(new File(album, "notes.txt"), "not a picture");
		for (String song : new String[] { "1.mp3", "2.ogg", "3.mp3" })
			write(new File(album, song), "sound");
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		main = openFromLauncher(launcher.get(), 0).get();
		page = page(main);
		waitFor("the listing", () -> position(page, "Album") >= 0);
		tap(page, "Album");
		waitFor("the album", () -> position(page, "c.png") >= 0);
	}

	@After
	public void closeLauncher() {
		launcher.pause().stop().destroy();
	}

	private void picture(String name, int width, int height) throws Exception {
		// Uses RGB without alpha, so ImageIO's JPEG writer can encode it as well as PNG.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.endsWith("png") ? "png" : "jpg",
				new File(album, name));
	}

	@Test
	public void aTappedImageOpensTheViewerOnIt() {
		tap(page, "b.jpg");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), intent.getComponent().getClassName());
		// Without ImageItem's class loader, the parcelable extras could not be unmarshalled.
		intent.setExtrasClassLoader(ImageItem.class.getClassLoader());
		assertEquals(0, intent.getIntExtra("type", -1));
		// b.jpg is the second of the pictures a.png, b.jpg and c.png, so its index is 1.
		assertEquals(1, intent.getIntExtra("startIndex", -1));
		// The images extra is a list whose first element is the list of all three pictures.
		ArrayList<ImageItem> images = (ArrayList<ImageItem>) intent.getParcelableArrayListExtra("images").get(0);
		assertEquals(3, images.size());

		ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		waitFor("the picture", () -> shown(pager) != null);
		assertEquals(40, shown(pager).getWidth());
		assertEquals(10, shown(pager).getHeight());
	}

	/** The bitmap of the page in view. */
	private static Bitmap shown(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// The child whose left edge equals the pager's scroll offset is the page in view; a
			// zero width means it is not laid out yet. A missing drawable gives null, so waitFor
			// keeps waiting.
			if (child.getLeft() == pager.getScrollX() && child.getWidth() > 0)
				return ((ImageView) child).getDrawable() == null ? null
						: ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap();
		}
		return null;
	}

	@Test
	public void aTappedSongPlaysTheFoldersSongsFromIt() throws Exception {
		for (String song : new String[] { "1.mp3", "2.ogg", "3.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(album, song).getPath()),
					new ShadowMediaPlayer.MediaInfo(10000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		// The array lets the lambda keep the latest player created, so a player made for the next
		// song is seen too.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

		tap(page, "2.ogg");
		waitFor("the song", () -> player[0] != null && player[0].isPlaying());
		assertEquals(DataSource.toDataSource(new File(album, "2.ogg").getPath()), shadowOf(player[0]).getDataSource());

		// After idling, playback must have moved from 2.ogg to 3.mp3, the folder's next song.
		idleFor(10);
		waitFor("the next song", () -> player[0].isPlaying()
				&& shadowOf(player[0]).getDataSource().equals(DataSource.toDataSource(new File(album, "3.mp3").getPath())));
	}
}
