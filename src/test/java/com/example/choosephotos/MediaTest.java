/*
 * Drives the media screens end to end in Robolectric: each test writes files under ROOT/pic/<day>
 * or ROOT/video/<day>, opens the screen from the device menu through open(), and checks lists,
 * grids, full-screen views, playback and deletion against the disk. The files always hold small
 * PNG bytes, whatever their names. The two player tests start videoPlay directly through player(),
 * on three items that exist only as names and paths. Grid reads go through cells(), which idles
 * the main looper so posted layout work is done before children are read.
 */
package com.example.choosephotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.eldenor.ralrilor.R;
import com.example.choosevideo.ChooseVideoActivity;
import com.example.choosevideo.VideoBucket;
import com.example.choosevideo.VideoGridActivity;
import com.example.choosevideo.VideoHelper;
import com.example.choosevideo.VideoItem;
import com.example.choosevideo.videoPlay;
import com.example.ralrilor.AppTestBase;
import com.example.ralrilor.HomeActivity;
import com.example.ralrilor.LoginActivity;
import com.ralrilor.application.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Photos and videos of a device, reached from the device menu of the devices tab. */
public class MediaTest extends AppTestBase {

	/**
	 * The ID that open() requires of the device it opens; every media folder in these tests sits
	 * under ROOT, which is the app folder followed by this ID.
	 */
	static final String FRONT = "7E3A10C4B2D90001";
	static final String ROOT = LoginActivity.PATH_APP + "/" + FRONT + "/";

	/**
	 * Deletes ROOT and everything under it before each test, so the folders, counts and deletions
	 * of one test never show up in the next.
	 */
	@Before
	public void noFilesYet() {
		delete(new File(ROOT));
	}

	// ---- jobs ----

	@Test
	public void photosListDaysThenGridThenSwipedFullScreen() throws Exception {
		// Three 1600x1200 PNGs in one day. The empty day folder beside it must not be listed, so
		// the list holds one row.
		files(1600, "pic/20240101", "090000.png", "090001.png", "090002.png");
		files("pic/20240102");
		ChoosePhotosActivity days = open(R.id.ipc_set_linear1, ChoosePhotosActivity.class).get();
		ListView list = (ListView) days.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		// A day row reads as the folder name followed by its file count in brackets.
		assertEquals("20240101 (3)", list.getItemAtPosition(0));

		shadowOf(list).performItemClick(0);
		ImageGridActivity grid = next(days, ImageGridActivity.class);
		assertEquals("20240101", text(grid, R.id.title));
		// Cell names are the file names shown as HH:MM:SS. They are compared as a set, so the
		// grid's order is not checked here.
		assertEquals(new HashSet<String>(Arrays.asList("09:00:00", "09:00:01", "09:00:02")), names(cells(grid)));

		cell(grid, 0).findViewById(R.id.image).performClick();
		// The full-screen view is built by hand from the grid's intent, so its controller can be
		// paused, stopped and destroyed at the end.
		Intent opened = shadowOf(grid).getNextStartedActivity();
		assertEquals(PicActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<PicActivity> shown = Robolectric.buildActivity(PicActivity.class, opened).setup();
		PicActivity pic = shown.get();
		// The counter is 1-based: the first of three photos shows 1/3.
		assertEquals("1/3", text(pic, R.id.position));
		assertEquals(file(cell(grid, 0), ".png"), text(pic, R.id.name));
		ViewPager pager = (ViewPager) pic.findViewById(R.id.viewPager);
		// A camera-sized photo is decoded smaller, yet still as wide as the screen.
		int width = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth();
		// For the 1600-wide source, the decoded bitmap must be narrower than the file yet at least
		// as wide as the display.
		assertTrue(width < 1600 && width >= pic.getResources().getDisplayMetrics().widthPixels);
		// A leftward drag: down at x 300, then five moves of 50 px every 10 ms down to x 50,
		// lifted at 60 ms. These 250 px to the left turn the pager to page 1.
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		for (int k = 1; k <= 5; k++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 300 - k * 50, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 200, 0));
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/3", text(pic, R.id.position));
		assertEquals(file(cell(grid, 1), ".png"), text(pic, R.id.name));
		// The counter hides itself; up to four seconds are allowed.
		waitUntil(4, () -> pic.findViewById(R.id.position).getVisibility() == View.GONE);
		shown.pause().stop().destroy();
		// Once the screen is destroyed, every thread whose class is nested in PicActivity must end
		// within three seconds.
		waitUntil(3, () -> threads(PicActivity.class.getName()) == 0);
	}

	@Test
	public void photoEditModeSelectsAllAndNoneAndDeletesFromDisk() throws Exception {
		// Default files are 8x6 PNGs; only their names matter in this test.
		File day = files("pic/20240101", "090000.png", "090001.png", "090002.png");
		ActivityController<ChoosePhotosActivity> days = open(R.id.ipc_set_linear1, ChoosePhotosActivity.class);
		shadowOf((ListView) days.get().findViewById(R.id.list)).performItemClick(0);
		ImageGridActivity grid = next(days.get(), ImageGridActivity.class);
		View bar = grid.findViewById(R.id.edit_bar), all = grid.findViewById(R.id.select_all);

		// A long press enters edit mode: the bar shows, the title turns into the number selected,
		// the pressed cell shows its selected mark and the others show their unselected mark.
		cell(grid, 0).findViewById(R.id.image).performLongClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("1", text(grid, R.id.title));
		assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.del_pressed).getVisibility());
		assertEquals(View.VISIBLE, cell(grid, 1).findViewById(R.id.del_normal).getVisibility());
		// In edit mode, both the unselected mark and the image select a cell. Three cells are now
		// selected, so the toggle offers None.
		cell(grid, 1).findViewById(R.id.del_normal).performClick();
		cell(grid, 2).findViewById(R.id.image).performClick();
		assertEquals("3", text(grid, R.id.title));
		assertEquals("None", text(grid, R.id.select_all));
		// With all selected, the toggle clears every cell. Pressed again, it selects all three;
		// unselecting cell 1 then leaves two, with the toggle back at All.
		all.performClick();
		assertEquals("0", text(grid, R.id.title));
		assertEquals(View.VISIBLE, cell(grid, 2).findViewById(R.id.del_normal).getVisibility());
		all.performClick();
		cell(grid, 1).findViewById(R.id.del_pressed).performClick();
		assertEquals("2", text(grid, R.id.title));
		assertEquals("All", text(grid, R.id.select_all));

		// Cell 1 is the only one left unselected. The bar's second child deletes the selection, so
		// only its file may remain in the folder.
		String kept = file(cell(grid, 1), ".png");
		((ViewGroup) bar).getChildAt(1).performClick();
		assertEquals(Arrays.asList(kept), Arrays.asList(day.list()));
		// After the delete, the grid holds one cell and edit mode is left: bar hidden, marks
		// hidden, day name back as the title.
		assertEquals(1, cells(grid).getChildCount());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.del_normal).getVisibility());
		assertEquals("20240101", text(grid, R.id.title));
		// Pausing and resuming the day list rereads the disk, so the row's count drops to 1.
		days.pause().resume();
		assertEquals("20240101 (1)", ((ListView) days.get().findViewById(R.id.list)).getItemAtPosition(0));
	}

	@Test
	public void videosListDaysThenGridPlaysATapAndDeletes() throws Exception {
		// Three files named as videos, though files() writes PNG bytes into each; the empty day
		// beside them is not listed.
		File day = files("video/20240101", "100000.mp4", "100500.mp4", "101000.mp4");
		files("video/20240102");
		ActivityController<ChooseVideoActivity> days = open(R.id.ipc_set_linear2, ChooseVideoActivity.class);
		ListView list = (ListView) days.get().findViewById(R.id.list);
		assertEquals(1, list.getCount());
		assertEquals("20240101 (3)", list.getItemAtPosition(0));

		shadowOf(list).performItemClick(0);
		VideoGridActivity grid = next(days.get(), VideoGridActivity.class);
		assertEquals(new HashSet<String>(Arrays.asList("10:00:00", "10:05:00", "10:10:00")), names(cells(grid)));
		// Tapping a cell starts videoPlay on that cell's file. The VideoView gets the plain file
		// path as its URI and is started.
		cell(grid, 1).findViewById(R.id.image).performClick();
		videoPlay player = next(grid, videoPlay.class);
		VideoView video = (VideoView) player.findViewById(R.id.content_video);
		assertEquals(file(cell(grid, 1), ".mp4"), text(player, R.id.video_name));
		assertEquals(new File(day, file(cell(grid, 1), ".mp4")).getPath(), shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// Next moves to the file of the following grid cell.
		player.findViewById(R.id.next).performClick();
		assertEquals(file(cell(grid, 2), ".mp4"), text(player, R.id.video_name));
		assertEquals(new File(day, file(cell(grid, 2), ".mp4")).getPath(), shadowOf(video).getVideoURIString());

		// Long press, select all, then the bar's second child: the folder and the grid both end
		// empty.
		cell(grid, 1).findViewById(R.id.image).performLongClick();
		grid.findViewById(R.id.select_all).performClick();
		assertEquals("3", text(grid, R.id.title));
		((ViewGroup) grid.findViewById(R.id.edit_bar)).getChildAt(1).performClick();
		assertEquals(0, day.list().length);
		assertEquals(0, cells(grid).getChildCount());
		// On resume, the list drops the now empty day, shows no rows and shows its empty view.
		days.pause().resume();
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, days.get().findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void playerStepsThroughItsListWithEndToasts() throws Exception {
		// Opens on the third and last of the three items.
		ActivityController<videoPlay> shown = player(2);
		videoPlay player = shown.get();
		VideoView video = (VideoView) player.findViewById(R.id.content_video);
		// The host's part: the phone's player reports each clip prepared.
		shadowOf(video).setDuration(60000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		View play = player.findViewById(R.id.video_play), stop = player.findViewById(R.id.video_stop);
		// At the last item, next only toasts; the name stays on 100002.mp4.
		player.findViewById(R.id.next).performClick();
		assertEquals(player.getString(R.string.no_next_video), ShadowToast.getTextOfLatestToast());
		assertEquals("100002.mp4", text(player, R.id.video_name));
		// Each forward press steps back one item, so two presses go from the third item to the
		// first, and the VideoView gets that item's path.
		player.findViewById(R.id.forward).performClick();
		player.findViewById(R.id.forward).performClick();
		assertEquals("100000.mp4", text(player, R.id.video_name));
		assertEquals(ROOT + "video/20240101/100000.mp4", shadowOf(video).getVideoURIString());
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		String poller = videoPlay.class.getName() + "$MyVideoListener";
		// Exactly one MyVideoListener thread runs once the clip is prepared. At the first item,
		// forward only toasts.
		waitUntil(2, () -> threads(poller) == 1);
		player.findViewById(R.id.forward).performClick();
		assertEquals(player.getString(R.string.fisrt_video), ShadowToast.getTextOfLatestToast());

		// Stop pauses and swaps the buttons so play shows; play starts the clip again and swaps
		// them back.
		stop.performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, stop.getVisibility());
		play.performClick();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, stop.getVisibility());
		// Destroying the screen must end the listener thread within two seconds.
		shown.pause().stop().destroy();
		waitUntil(2, () -> threads(poller) == 0);
	}

	// ---- rules ----

	@Test
	public void playerSwipesSetBrightnessAndVolumeAndATapTogglesTheBars() throws Exception {
		// Starts on the first item; no files exist, because player() passes only names and paths.
		videoPlay player = player(0).get();
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Volume starts at 5, so the right-side swipe's step up to 6 can be seen.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int w = player.getWindowManager().getDefaultDisplay().getWidth();
		// On the left quarter, an upward 200 px swipe must leave the window brightness at 30/255.
		// The same swipe downward gives 1/255, the lowest value, with the minimum toast.
		swipe(player, w / 4, 400, 200);
		assertEquals(30 / 255f, player.getWindow().getAttributes().screenBrightness, 0.001f);
		swipe(player, w / 4, 200, 400);
		assertEquals(1 / 255f, player.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(player.getString(R.string.bright_mini), ShadowToast.getTextOfLatestToast());
		// On the right quarter, an upward 200 px swipe raises the music volume by one step.
		swipe(player, w * 3 / 4, 400, 200);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		View top = player.findViewById(R.id.top), controls = player.findViewById(R.id.controler);
		// Here from equals to, so this is a tap just right of the middle. The first tap hides the
		// top and control bars; the second shows them again.
		swipe(player, w / 2 + 10, 300, 300);
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, controls.getVisibility());
		swipe(player, w / 2 + 10, 300, 300);
		assertEquals(View.VISIBLE, controls.getVisibility());
		// Five seconds after the start the bars hide themselves; one tap brings them back.
		waitUntil(6, () -> controls.getVisibility() == View.GONE);
		swipe(player, w / 2 + 10, 300, 300);
		assertEquals(View.VISIBLE, controls.getVisibility());
	}

	@Test
	public void helpersSkipEmptyDaysAndGiveNullWithoutDays() throws Exception {
		// Two days with files and one empty day: getImageBuckets skips the empty day, so two
		// buckets come back, in an order the test does not rely on.
		File pic = files("pic/20240103", "080000.png", "080001.png");
		files("pic/20240101", "090000.png");
		files("pic/20240102");
		List<ImageBucket> photos = new ImageHelper().getImageBuckets(ROOT + "pic/");
		assertEquals(2, photos.size());
		ImageBucket day = photos.get(0).bucketName.equals("20240103") ? photos.get(0) : photos.get(1);
		assertEquals(2, day.imageList.size());
		ImageItem item = day.imageList.get(0);
		// imagePath is the absolute path of the day folder joined with the item's imageId, which
		// holds the file name.
		assertEquals(new File(pic, item.imageId).getAbsolutePath(), item.imagePath);
		// Null, not an empty list, both for a missing folder and for a folder with no day folders.
		assertNull(new ImageHelper().getImageBuckets(ROOT + "none/"));
		files("empty");
		assertNull(new ImageHelper().getImageBuckets(ROOT + "empty/"));

		// getVideoBuckets keeps the same rules: the empty day is skipped, and a missing or dayless
		// folder gives null.
		files("video/20240101");
		files("video/20240102", "100000.mp4");
		List<VideoBucket> videos = new VideoHelper().getVideoBuckets(ROOT + "video/");
		assertEquals(1, videos.size());
		assertEquals("20240102", videos.get(0).bucketName);
		assertEquals("100000.mp4", videos.get(0).videoList.get(0).videoName);
		assertNull(new VideoHelper().getVideoBuckets(ROOT + "none/"));
		assertNull(new VideoHelper().getVideoBuckets(ROOT + "empty/"));
	}

	// ---- helpers ----

	/** Logs in, opens the device menu of the first device on the devices tab and taps an option. */
	private static <T extends Activity> ActivityController<T> open(int option, Class<T> screen) throws Exception {
		HomeActivity home = loginToHome();
		ListView list = (ListView) home.findViewById(R.id.fragment_device_listview);
		// Waits until the devices tab's adapter holds more than two rows.
		waitUntil(5, () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// The settings image of the row at adapter position 1 opens the device menu dialog; option
		// picks the entry to tap in it.
		list.getAdapter().getView(1, null, list).findViewById(R.id.listview_item_device_img_set).performClick();
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The screen's intent carries the device's index in Config.deviceList as position, and it
		// must point at FRONT.
		assertEquals(FRONT, Config.deviceList.get(intent.getIntExtra("position", -1)).getID());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The player started as PicActivity is, on three recordings of one day. */
	private static ActivityController<videoPlay> player(int position) {
		// Items 100000.mp4 to 100002.mp4 of day 20240101; no file is written for them.
		ArrayList<VideoItem> list = new ArrayList<VideoItem>();
		for (int i = 0; i < 3; i++) {
			VideoItem item = new VideoItem();
			item.videoName = "10000" + i + ".mp4";
			item.videoPath = ROOT + "video/20240101/" + item.videoName;
			list.add(item);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), videoPlay.class);
		// Extras go under the keys Position and List; the ArrayList goes in through the
		// Serializable overload of putExtra.
		intent.putExtra("Position", position).putExtra("List", list);
		return Robolectric.buildActivity(videoPlay.class, intent).setup();
	}

	/** Live threads of classes declared in the named class, such as a screen's timers. */
	private static int threads(String outer) {
		int n = 0;
		// Counts by the thread object's own class name. A Thread subclass nested in outer counts;
		// a plain Thread running a nested Runnable does not.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(outer + "$"))
				n++;
		return n;
	}

	/** A finger down at (x, from) moved to (x, to) and lifted; no move is a tap. */
	private static void swipe(Activity activity, int x, int from, int to) {
		// Events go straight to the activity's onTouchEvent, not through the view tree. The move
		// comes 50 ms after the down, and the up at 60 ms.
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		if (from != to)
			activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, to, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, to, 0));
	}

	/** Snapshot-like files (small PNGs) in ROOT/dir, made with the folder. */
	private static File files(String dir, String... names) throws Exception {
		// Width 8 gives 8x6 pictures.
		return files(8, dir, names);
	}

	/** PNGs of the given width in 4:3. */
	private static File files(int width, String dir, String... names) throws Exception {
		// mkdirs runs even with no names, so an empty day folder can be made. The folder is
		// returned for checks on its contents.
		File folder = new File(ROOT + dir);
		folder.mkdirs();
		for (String name : names) {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			// Height is three quarters of the width, rounded down, so 1600 gives 1600x1200. Every
			// file gets PNG bytes whatever its extension.
			Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		return folder;
	}

	/**
	 * Depth first: children are removed before their folder. listFiles is null for a plain file or
	 * a missing path, which ends the recursion.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	private static GridView cells(Activity grid) {
		// Idles the main looper first so posted adapter and layout work is done, since getChildAt
		// only sees cells that are laid out.
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) grid.findViewById(R.id.grid);
	}

	private static View cell(Activity grid, int i) {
		return cells(grid).getChildAt(i);
	}

	private static HashSet<String> names(GridView cells) {
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < cells.getChildCount(); i++)
			names.add(text(cells.getChildAt(i), R.id.name));
		return names;
	}

	/** The file name a cell shows as HH:MM:SS. */
	private static String file(View cell, String ext) {
		// A cell showing 09:00:01, with ext .png, gives 090001.png.
		return text(cell, R.id.name).replace(":", "") + ext;
	}

	private static String text(Activity a, int id) {
		// Searches from the decor view, so views anywhere in the window are found.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
