/*
 * Covers the picture grid, the full-size viewer and the video and audio players, plus two Utils
 * and DiskLruCache routines on their own. Picture files are real PNG data encoded here, since the
 * class runs in Robolectric's native graphics mode, where pixels can be read back. Audio URLs must
 * be registered with ShadowMediaPlayer before a track is played. The full image viewer and the
 * video player are built directly from the intent that the tapped grid or list started.
 */
package com.velrobex.wifihd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesAndPlayersTest extends BoxTestBase
{
	private static byte[] picture(int width, int height, int color)
	{
		// Builds a solid-colour image of the given size, so a later pixel read shows which file is
		// on screen.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private FullImageActivity openPhotoTabAndTapCell(int position) throws Exception
	{
		// Three pictures sit in different folders next to a text file, so the grid must gather
		// images from every folder and skip other kinds.
		file("a/one.png", picture(640, 480, Color.RED));
		file("b/two.jpg", picture(300, 300, Color.GREEN));
		file("three.png", picture(200, 100, Color.BLUE));
		file("notes.txt", new byte[5]);
		WiFi_HDActivity main = launch();
		Activity photo = switchTab(main, 1);
		GridView grid = photo.findViewById(R.id.grid_view);
		// Waits for three cells that each carry the tag "B", not merely for the adapter to hold
		// three items.
		waitFor(() -> grid.getAdapter().getCount() == 3 && grid.getChildCount() == 3 && "B".equals(grid.getChildAt(0).getTag())
				&& "B".equals(grid.getChildAt(1).getTag()) && "B".equals(grid.getChildAt(2).getTag()));
		assertEquals("a/one.png", ((FileData) grid.getAdapter().getItem(0)).FilePathName);
		// The 640×480 picture is shown at no more than 240 pixels wide, so its thumbnail was
		// scaled down.
		assertTrue(((ImageView) grid.getChildAt(0)).getDrawable().getIntrinsicWidth() <= 240);
		PhotoAdapter refilled = new PhotoAdapter(photo, 0, new ArrayList<FileData>());
		refilled.addAll(Arrays.asList((FileData) grid.getAdapter().getItem(2), (FileData) grid.getAdapter().getItem(0)));
		assertEquals(2, refilled.getCount());
		// A new adapter asked for one.png's view gets the tag with no wait in between, unlike the
		// grid above.
		assertEquals("B", refilled.getView(1, null, grid).getTag());

		grid.performItemClick(grid.getChildAt(position), position, position);
		Intent intent = shadowOf(photo).getNextStartedActivity();
		// The started intent carries the tapped cell's index, and the full viewer is built from
		// that same intent.
		assertEquals(position, intent.getIntExtra("position", -1));
		return Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
	}

	private static void swipe(View view, float from, float to)
	{
		long now = SystemClock.uptimeMillis();
		// All three events share one timestamp at y = 100; a start x larger than the end x is a
		// leftward swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 100, 0));
	}

	@Test
	public void photoTabCachesThumbnailsAndFullImageSwipesAndDownloads() throws Exception
	{
		FullImageActivity full = openPhotoTabAndTapCell(1);
		ImageView image = full.findViewById(R.id.full_image_view);
		waitFor(() -> image.getDrawable() != null);
		// Cell 1 is shown as picture 2 of 3, so the toast counts from one.
		assertEquals("Photo : 2/3", ShadowToast.getTextOfLatestToast());

		swipe(image, 300, 100);
		assertEquals("Photo : 3/3", ShadowToast.getTextOfLatestToast());
		swipe(image, 300, 100);
		// A second leftward swipe on the last picture stays at 3/3 instead of wrapping.
		assertEquals("Photo : 3/3", ShadowToast.getTextOfLatestToast());
		// Blue is three.png's colour, so this confirms that the shown bitmap was actually
		// replaced.
		waitFor(() -> ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE);

		full.findViewById(R.id.btn_download).performClick();
		clickYes();
		File downloaded = new File(Utils.getWorkingDownloadDirString(), "three.png");
		waitFor(() -> "Download \"three.png\" finished".equals(ShadowToast.getTextOfLatestToast()));
		// Byte counts match between the box's file and the local copy, so the download is
		// complete.
		assertEquals(Files.size(disk.resolve("three.png")), downloaded.length());
	}

	@Test
	public void browserTapsOpenPicturesVideosAndAudioInTheirPlayers() throws Exception
	{
		file("mix/a.jpg", picture(10, 10, Color.RED));
		file("mix/b.mp4", new byte[1]);
		file("mix/c.png", picture(10, 10, Color.RED));
		file("mix/d.mp3", new byte[1]);
		file("mix/e.mp3", new byte[1]);
		WiFi_HDActivity main = launch();
		ListActivity browser = (ListActivity) main.getCurrentActivity();
		ListView list = browser.getListView();
		// The root holds only the folder "mix/", which is tapped open to show its five files.
		waitFor(() -> list.getAdapter().getCount() == 1);
		tap(list, 0);
		waitFor(() -> list.getAdapter().getCount() == 5);

		tap(list, row(list, "c.png"));
		Intent picture = shadowOf(browser).getNextStartedActivity();
		assertEquals(FullImageActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals(1, picture.getIntExtra("position", -1));
		// The current list holds only that folder's two pictures, a.jpg and c.png, and c.png is
		// the second of them.
		assertEquals(2, Utils.getCurrentFileDataList().size());

		tap(list, row(list, "b.mp4"));
		VideoView video = Robolectric.buildActivity(MyVideoPlayerActivity.class, shadowOf(browser).getNextStartedActivity())
			.setup().get().findViewById(R.id.vp_VideoView);
		// The video is played from the box's HTTP URL rather than from a downloaded copy.
		assertEquals(Utils.getHttpServerURLString("mix/b.mp4"), shadowOf(video).getVideoURIString());

		registerAudio("mix/e.mp3");
		tap(list, row(list, "e.mp3"));
		assertTrue(main.isDrawerOpen());
		// e.mp3 is the second of the folder's two audio files, d.mp3 and e.mp3.
		assertEquals("2/2", ((TextView) main.findViewById(R.id.mp_TextViewPlayInfo)).getText().toString());
	}

	private static void registerAudio(String... paths)
	{
		for (String path : paths)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.getHttpServerURLString(path)), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@Test
	public void audioPlayerPlaysStepsWithWrapAndPausesAndResumes() throws Exception
	{
		for (String name : new String[] {"x/one.mp3", "two.mp3", "y/three.mp3"})
			file(name, new byte[1]);
		registerAudio("x/one.mp3", "two.mp3", "y/three.mp3");
		WiFi_HDActivity main = launch();
		ListView music = ((ListActivity) switchTab(main, 3)).getListView();
		waitFor(() -> music.getAdapter().getCount() == 3);
		TextView info = main.findViewById(R.id.mp_TextViewPlayInfo);
		TextView name = main.findViewById(R.id.mp_marquee_TextView1);

		tap(music, 0);
		assertTrue(main.isDrawerOpen());
		// Row 0 of the music tab is two.mp3, shown as track 1 of 3.
		assertEquals("1/3", info.getText().toString());
		assertEquals("two.mp3", name.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.mp_pause).getVisibility());

		main.findViewById(R.id.mp_prev).performClick();
		// Previous from the first track wraps to the last, and the following next from the last
		// wraps back to the first.
		assertEquals("3/3", info.getText().toString());
		main.findViewById(R.id.mp_next).performClick();
		assertEquals("1/3", info.getText().toString());

		main.findViewById(R.id.mp_pause).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.mp_play).getVisibility());
		main.findViewById(R.id.mp_play).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.mp_pause).getVisibility());
		// Pause and play swap the visible button but leave the track number unchanged.
		assertEquals("1/3", info.getText().toString());

		List<FileData> notAudio = new ArrayList<FileData>();
		notAudio.add(new FileData());
		notAudio.get(0).FilePathName = "notes.txt";
		// Replaces the shared audio list with one whose only entry is not audio, so startPlay
		// refuses and shows a toast.
		Utils.setCurrentAudioFileDataList(notAudio);
		assertFalse(main.startPlay(0));
		assertEquals("No audio file to play.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sampleSizeKeepsThePictureAtLeastAsLargeAsAsked()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Each case is width, height, requested size and expected factor. For 240×240 at 120,
		// halving gives exactly 120, so the result is 2. For 239×1000 the width would drop to 119,
		// so the result is 1. For 1000×1000 the factor 8 gives 125. For 4000×3000 at 400 the
		// factor 4 gives 1000×750, while 8 would give a height of 375.
		int[][] cases = {{100, 100, 120, 1}, {240, 240, 120, 2}, {239, 1000, 120, 1}, {1000, 1000, 120, 8}, {4000, 3000, 400, 4}};
		for (int[] c : cases) {
			options.outWidth = c[0];
			options.outHeight = c[1];
			assertEquals(c[3], Utils.calculateInSampleSize(options, c[2], c[2]));
		}
	}

	@Test
	public void diskCacheStaysWithinItsBytesDroppingTheOldestFirst() throws Exception
	{
		File dir = Files.createTempDirectory("cache").toFile();
		Bitmap bitmap = BitmapFactory.decodeByteArray(picture(50, 50, Color.RED), 0, picture(50, 50, Color.RED).length);
		DiskLruCache probe = DiskLruCache.openCache(RuntimeEnvironment.getApplication(), dir, 1 << 20);
		probe.put("probe", bitmap);
		// Measures how many bytes one stored bitmap takes, so the real cache below can be sized to
		// exactly three entries.
		long size = new File(probe.createFilePath("probe")).length();
		probe.clearCache();

		DiskLruCache cache = DiskLruCache.openCache(RuntimeEnvironment.getApplication(), dir, size * 3);
		for (String key : new String[] {"a", "b", "c"})
			cache.put(key, bitmap);
		// Reading "a" makes it recently used, so "b" becomes the oldest entry.
		assertNotNull(cache.get("a", false));
		cache.put("d", bitmap);
		// Adding a fourth entry pushes the total past three entries' bytes, and the least recently
		// used entry, "b", is dropped.
		assertFalse(cache.containsKey("b"));
		assertTrue(cache.containsKey("a") && cache.containsKey("c") && cache.containsKey("d"));
		// The evicted entry's file is removed from disk as well, not just from the index.
		assertEquals(3, dir.listFiles().length);
	}
}
