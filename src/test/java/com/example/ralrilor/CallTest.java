/*
 * Exercises the door call from a bell press through ring(). The first ring() logs in and starts
 * the push service; each ring() then presses the bell on Door and builds the PlayActivity the
 * application starts. The @Before method sets up the host side: a bitmap the screen draws into
 * through HostHolder, media players recorded in creation order, a counter of played audio bytes
 * and a microphone source producing a tone. answer() drags the pick handle and waits for the first
 * frame, after which tests check Door's counters, files under the device folder, toasts and views.
 * hangUp destroys every built screen and the push service, and resets Cloud between tests.
 */
package com.example.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldenor.ralrilor.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.Door;

/**
 * The door call: a bell press on the device stand-in rings the call screen; decline,
 * timeout, answer with live video, audio and battery, the live view's controls, the speed text
 * and the older ring screen.
 */
public class CallTest extends AppTestBase {

	/**
	 * The ID of the device whose bell is pressed. Door is addressed by it, and its files sit under
	 * the app folder followed by it.
	 */
	static final String FRONT = "7E3A10C4B2D90001";
	/**
	 * Written to preferences in host() as the custom ringtone; the ringer must play exactly this
	 * data source.
	 */
	static final String TONE = "content://media/internal/audio/media/7";
	/**
	 * Size of the host screen bitmap, the surface frame and the image reader; isDoorFrame scales
	 * its sample points from it.
	 */
	static final int W = 640, H = 480;

	/**
	 * Every screen built here, destroyed in hangUp; tests that destroy one early remove it from
	 * this list.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Media players in creation order, filled by the create listener. ring() clears the list, so
	 * the first entry is that call's ringer.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Created by the first ring(), together with home; both are reused for later rings in the same
	 * test.
	 */
	private ServiceController<pushService> push;
	private HomeActivity home;
	/**
	 * Total bytes written to any AudioTrack, summed by the listener set in host().
	 */
	private long played;

	@Before
	public void host() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host's part: a screen for the surface, sounds to play, a microphone with a tone.
		HostHolder.screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		// Any data source gets media info of 3000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played += data.length);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				// For size/2 samples, only the high byte of each little-endian 16-bit sample is
				// written, as 40·sin(i/3), which makes a tone; the low bytes keep what the buffer
				// held.
				for (int i = 0; i < size / 2; i++)
					buf[offset + 2 * i + 1] = (byte) (40 * Math.sin(i / 3.0));
				// Paces reads like a live source: a 320-byte read waits 20 ms.
				sleep(size / 16);
				return size;
			}
		});
		// The ringtone the settings tab stored.
		app.getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE).edit().putString("mCustomRingtone", TONE).commit();
	}

	@After
	public void hangUp() {
		// Destroys every screen built, then the push service that ring() started.
		for (ActivityController<? extends Activity> c : screens)
			c.destroy();
		if (push != null)
			push.destroy();
		standin.Cloud.reset(); // ends the push service's threads while this test's looper drops their last message
		// Clearing screen makes lockCanvas return null for any late draw. The reader is closed and
		// dropped, so the next test builds a new one.
		HostHolder.screen = null;
		if (HostHolder.reader != null)
			HostHolder.reader.close();
		HostHolder.reader = null;
	}

	// ---- jobs ----

	@Test
	public void bellPressRingsWithTheStoredToneAndStepsTheLights() throws Exception {
		// The call screen opens with the door notice as its title, before anything is answered.
		PlayActivity p = ring().get();
		assertEquals(p.getString(R.string.idoor_notice), text(p, R.id.title));
		// The ringer is the first player created after the bell press. It must be started, must
		// loop, and must play the stored tone.
		waitUntil(3, () -> ringer() != null && shadowOf(ringer()).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(TONE), shadowOf(ringer()).getDataSource());
		assertTrue(ringer().isLooping());
		// The lights start on light3 and step to light2 within three seconds.
		ImageView l3 = (ImageView) p.findViewById(R.id.light3);
		assertTrue(shows(l3, R.drawable.light3));
		waitUntil(3, () -> shows(l3, R.drawable.light2));
	}

	@Test
	public void unansweredRingTimesOutAndClosesTheScreens() throws Exception {
		PlayActivity p = ring().get();
		// Eleven real seconds pass. The screen must still be open at that point, then close within
		// the next five seconds with the timeout toast.
		Thread.sleep(11000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(p.isFinishing());
		waitUntil(5, () -> p.isFinishing());
		assertEquals(p.getString(R.string.operation_timeout), ShadowToast.getTextOfLatestToast());
		// The timeout finishes the home screen too and releases the ringer.
		assertTrue(home.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void dragCancelLeftDeclinesAndClosesTheScreens() throws Exception {
		PlayActivity p = ring().get();
		waitUntil(3, () -> ringer() != null);
		// Dragging the cancel handle to x 120, left of the middle, declines: both screens finish,
		// the ringer is released and Door holds no session.
		drag(p, R.id.cancle, 120);
		assertTrue(p.isFinishing());
		assertTrue(home.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(0, Door.openSessions());
	}

	@Test
	public void answerShowsTheDoorsVideoPlaysItsAudioAndShowsTheBattery() throws Exception {
		// Answering releases the ringer and opens exactly one session on Door.
		PlayActivity p = answer(ring().get());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(1, Door.openSessions());
		// After the first frame, the door's audio is on, its video reaches the host bitmap, and
		// audio is written to an AudioTrack.
		waitUntil(5, () -> Door.audioOn(FRONT));
		waitUntil(5, () -> isDoorFrame(HostHolder.screen));
		waitUntil(5, () -> played > 0);
		// The battery icon appears with the level Door reports; battery3 covers levels 61 to 80 in
		// the battery test below.
		ImageView battery = (ImageView) p.findViewById(R.id.battery0);
		assertEquals(View.VISIBLE, battery.getVisibility());
		assertTrue(shows(battery, R.drawable.battery3));
	}

	@Test
	public void firstFrameBecomesTheThumbnailShownOnTheNextCall() throws Exception {
		PlayActivity p = answer(ring().get());
		// The first frame is saved as thumbnail.png in the device folder.
		File thumb = new File(LoginActivity.PATH_APP + "/" + FRONT + "/thumbnail.png");
		waitUntil(5, () -> thumb.length() > 0);
		waitUntil(5, () -> isDoorFrame(BitmapFactory.decodeFile(thumb.getPath())));
		p.findViewById(R.id.btn_exit).performClick();

		// The bitmap is blanked, so door colours seen on the next ring, before any answer, can
		// only come from the stored thumbnail.
		HostHolder.screen.eraseColor(0);
		ring();
		waitUntil(5, () -> isDoorFrame(HostHolder.screen));
		// Deleted after the check, so later tests start without a thumbnail.
		thumb.delete();
	}

	@Test
	public void tapShowsTheControlsForFiveSeconds() throws Exception {
		PlayActivity p = answer(ring().get());
		View controls = p.findViewById(R.id.id_buttom);
		// A tap comes two seconds after the answer. Four seconds later, six after the answer, the
		// controls still show, so their five seconds count from the tap; they then hide within
		// three more.
		Thread.sleep(2000);
		p.findViewById(R.id.player_real_surfaceview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9, 9, 0));
		Thread.sleep(4000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, controls.getVisibility());
		waitUntil(3, () -> controls.getVisibility() == View.GONE);
	}

	@Test
	public void fullScreenTogglesTheOrientation() throws Exception {
		ActivityController<PlayActivity> c = ring();
		PlayActivity p = answer(c.get());
		// Full screen asks for landscape. The test applies the rotation itself through qualifiers
		// and configurationChange.
		p.findViewById(R.id.full_screen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(new Configuration(p.getResources().getConfiguration()));
		// In landscape, the top bar and the bottom layout are hidden; back in portrait, the bottom
		// layout shows again.
		assertEquals(View.GONE, p.findViewById(R.id.my_relativeLayout).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.LinearLayout_buttom).getVisibility());

		p.findViewById(R.id.full_screen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange(new Configuration(p.getResources().getConfiguration()));
		assertEquals(View.VISIBLE, p.findViewById(R.id.LinearLayout_buttom).getVisibility());
	}

	@Test
	public void muteAndUnmuteSwitchTheDoorsAudio() throws Exception {
		PlayActivity p = answer(ring().get());
		ImageView mute = (ImageView) p.findViewById(R.id.music_mute);
		waitUntil(5, () -> Door.audioOn(FRONT)); // the call's own 49 comes after the first frame
		// Each press switches the icon and Door's audio state. The test waits for the icon, then
		// checks Door.
		mute.performClick();
		waitUntil(5, () -> shows(mute, R.drawable.music_mute));
		assertFalse(Door.audioOn(FRONT));
		mute.performClick();
		waitUntil(5, () -> shows(mute, R.drawable.music_unmute));
		assertTrue(Door.audioOn(FRONT));
	}

	@Test
	public void snapshotSavesTheDoorsPictureOfTheDay() throws Exception {
		PlayActivity p = answer(ring().get());
		// The snapshot is saved under pic/<today> of the device folder, the layout MediaTest
		// reads, with a six-digit name, and it holds the door frame.
		p.findViewById(R.id.btn_snap).performClick();
		waitUntil(5, () -> p.getString(R.string.snapshot_ok).equals(ShadowToast.getTextOfLatestToast()));
		File[] shots = new File(LoginActivity.PATH_APP + "/" + FRONT + "/pic/" + today()).listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().matches("\\d{6}\\.png"));
		assertTrue(isDoorFrame(BitmapFactory.decodeFile(shots[0].getPath())));
	}

	@Test
	public void recordWritesTheDoorsVideoUntilStopped() throws Exception {
		PlayActivity p = answer(ring().get());
		File dir = new File(LoginActivity.PATH_APP + "/" + FRONT + "/video/" + today());
		ImageView record = (ImageView) p.findViewById(R.id.btn_record);
		// Recording shows the timer and writes one file in video/<today>. That file must reach
		// 2·640·480·2 = 1,228,800 bytes, the size of two 640x480 frames at two bytes a pixel.
		record.performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.tv_timer).getVisibility());
		waitUntil(5, () -> dir.listFiles().length == 1 && dir.listFiles()[0].length() >= 2 * W * H * 2);
		record.performClick();
		// The second press stops recording. The button is clickable again with its normal icon,
		// and the file size no longer changes 300 ms later.
		waitUntil(5, () -> record.isClickable() && shows(record, R.drawable.ic_record_normal));
		File video = dir.listFiles()[0];
		assertTrue(video.getName().matches("\\d{6}\\.mp4"));
		long size = video.length();
		Thread.sleep(300);
		assertEquals(size, video.length());
	}

	@Test
	public void holdToTalkSendsTheMicrophoneUntilReleased() throws Exception {
		PlayActivity p = answer(ring().get());
		AudioManager audio = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
		View speak = p.findViewById(R.id.btn_speak);
		// The touch goes to the window at the button's centre, so it reaches the button through
		// normal dispatch.
		int[] at = new int[2];
		speak.getLocationInWindow(at);
		View window = p.getWindow().getDecorView();
		float x = at[0] + speak.getWidth() / 2f, y = at[1] + speak.getHeight() / 2f;
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding silences the ringer mode while g711 bytes reach Door. Releasing restores the
		// normal mode, and no more bytes arrive within 300 ms.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		waitUntil(5, () -> Door.g711Bytes(FRONT) > 0);
		window.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		long sent = Door.g711Bytes(FRONT);
		Thread.sleep(300);
		assertEquals(sent, Door.g711Bytes(FRONT));
	}

	@Test
	public void firmwareCheckOffersTheCloudsVersionAndUpdates() throws Exception {
		PlayActivity p = answer(ring().get());
		// The settings button checks the firmware. Cloud offers a newer version, shown as a toast
		// and a dialog whose confirm updates Door to V1.1.0; a second check then reports the
		// latest version.
		p.findViewById(R.id.btn_setting).performClick();
		waitUntil(5, () -> p.getString(R.string.new_version).equals(ShadowToast.getTextOfLatestToast()));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		offer.findViewById(R.id.login_txv_sure).performClick();
		assertEquals("V1.1.0", Door.firmware(FRONT));

		p.findViewById(R.id.btn_setting).performClick();
		waitUntil(5, () -> p.getString(R.string.lastest_version).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unlockAsksForTheAppsUnlockPasswordAndOpensTheDoorOnAMatch() throws Exception {
		PlayActivity p = answer(ring().get());
		View unlock = p.findViewById(R.id.btn_unlock);
		unlock.performClick(); // no unlock password set yet: the cloud refuses
		waitUntil(5, () -> p.getString(R.string.netErr).equals(ShadowToast.getTextOfLatestToast()));
		// set as the device settings set it (request 'r')
		String set = "<REQ><devId>" + FRONT + "</devId><appUnlockKey>135790</appUnlockKey></REQ>";
		// Cloud handles the request directly, storing 135790 as the device's app unlock key.
		standin.Cloud.getString('r', set, set.length());
		String[] passwords = { "13579", "135790" };
		int[] toasts = { R.string.unlock_pwd_err, R.string.unlock_ok };
		for (int i = 0; i < 2; i++) {
			// Each press must bring up a new alert dialog, told apart from the previous one by
			// identity.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			unlock.performClick();
			waitUntil(5, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(ask).getView()).setText(passwords[i]);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The wrong password toasts the error and leaves Door's count at 0; the right one
			// toasts success and the count becomes 1.
			assertEquals(p.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(i, Door.unlocks(FRONT)); // the door counts only the match
		}
	}

	@Test
	public void exitTearsTheCallDownAndClosesTheScreens() throws Exception {
		PlayActivity p = answer(ring().get());
		// Exit closes the session on Door and finishes both screens.
		p.findViewById(R.id.btn_exit).performClick();
		assertEquals(0, Door.openSessions());
		assertTrue(p.isFinishing());
		assertTrue(home.isFinishing());
	}

	@Test
	public void speedTextShowsNetServiceBroadcastsWhileTheCallIsUp() throws Exception {
		ActivityController<PlayActivity> c = ring();
		Application app = RuntimeEnvironment.getApplication();
		// Ringing starts Net_Service. The test builds it by hand and idles one second of looper
		// time, so its broadcast reaches the speed text.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Net_Service.class.getName(), started.getComponent().getClassName());
		ServiceController<Net_Service> net = Robolectric.buildService(Net_Service.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(text(c.get(), R.id.speed).matches("\\d+KB/s"));
		// destroy returns the controller, so it leaves screens and is not destroyed again in
		// hangUp. Destroying the call screen stops Net_Service.
		screens.remove(c.destroy());
		assertEquals(Net_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		net.destroy();
	}

	@Test
	public void olderRingScreenRingsAndItsPickOpensTheCall() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelActivity.class);
		// The three extras WelActivity receives; picking must pass all three on unchanged to
		// PlayActivity.
		intent.putExtra("DEVID", FRONT).putExtra("did", "DBEL-000101-KQWTA").putExtra("DEVNAME", "FrontDoor");
		ActivityController<WelActivity> c = Robolectric.buildActivity(WelActivity.class, intent).setup();
		screens.add(c);
		WelActivity w = c.get();
		waitUntil(3, () -> ringer() != null && shadowOf(ringer()).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(TONE), shadowOf(ringer()).getDataSource());
		// Dragging pick to 40 px from the right edge answers on this screen, as it does on the
		// call screen.
		drag(w, R.id.pick, w.width - 40);
		Intent call = shadowOf(w).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(FRONT, call.getStringExtra("DEVID"));
		assertEquals("DBEL-000101-KQWTA", call.getStringExtra("did"));
		assertEquals("FrontDoor", call.getStringExtra("DEVNAME"));
	}

	@Test
	public void callScreenMissingAnExtraOpensAndClosesWithoutACrash() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
		// Without DEVNAME, the screen must survive setup and destroy; nothing is asserted beyond
		// the absence of an exception.
		intent.putExtra("DEVID", FRONT).putExtra("did", "DBEL-000101-KQWTA"); // no DEVNAME
		Robolectric.buildActivity(PlayActivity.class, intent).setup().destroy();
	}

	// ---- rules ----

	@Test
	public void batteryLevelPicksTheIconAndFourToTenWarn() throws Exception {
		// Levels on both sides of each boundary: up to 10 is battery0, 11 to 35 battery1, 36 to 60
		// battery2, 61 to 80 battery3, and 81 battery4.
		int[] levels = { 3, 4, 10, 11, 35, 36, 60, 61, 80, 81 };
		int[] icons = { R.drawable.battery0, R.drawable.battery0, R.drawable.battery0, R.drawable.battery1, R.drawable.battery1,
				R.drawable.battery2, R.drawable.battery2, R.drawable.battery3, R.drawable.battery3, R.drawable.battery4 };
		for (int i = 0; i < levels.length; i++) {
			// The level is set on Door before each ring. Every level gets a fresh call screen,
			// which is destroyed and dropped at the end of the round.
			Door.setBattery(FRONT, levels[i]);
			ActivityController<PlayActivity> c = ring();
			Dialog before = ShadowDialog.getLatestDialog();
			ImageView battery = (ImageView) answer(c.get()).findViewById(R.id.battery0);
			waitUntil(5, () -> battery.getVisibility() == View.VISIBLE);
			assertTrue("level " + levels[i], shows(battery, icons[i]));
			Thread.sleep(100); // the note is a second message, sent just after the level
			shadowOf(Looper.getMainLooper()).idle();
			Dialog warn = ShadowDialog.getLatestDialog();
			// A warning is a new dialog that shows and has no cancel button. It must appear
			// exactly for levels 4 to 10, so 3 and 11 are the edges without one.
			boolean warned = warn != before && warn.isShowing() && warn.findViewById(R.id.login_txv_cancel) == null;
			assertEquals("level " + levels[i], levels[i] >= 4 && levels[i] <= 10, warned);
			screens.remove(c.destroy());
		}
	}

	@Test
	public void dragThresholdsAroundTheMiddle() throws Exception {
		PlayActivity p = ring().get();
		// The finger holds the middle of a handle's copy (64 px wide): x - 32 is the copy's left edge.
		int mid = p.width / 2, half = 32;
		// The cancel copy must be left of the middle, and placed (a left edge at 0 is "not placed").
		drag(p, R.id.cancle, mid + half);
		drag(p, R.id.cancle, half);
		// Neither cancel drag declined: the first copy's left edge sat on the middle, and the
		// second's at 0.
		assertFalse(p.isFinishing());
		// The pick copy's left edge must come within 150 px of the middle.
		drag(p, R.id.pick, mid - 150 + half);
		// For a width of 480, mid is 240. A left edge at 90 is 150 px away and does not answer; at
		// 91 it is 149 px away and answers.
		assertEquals(View.GONE, p.findViewById(R.id.relativeLayout_play).getVisibility());
		drag(p, R.id.pick, mid - 149 + half);
		assertEquals(View.VISIBLE, p.findViewById(R.id.relativeLayout_play).getVisibility());
		p.findViewById(R.id.btn_exit).performClick();

		PlayActivity q = ring().get();
		// A left edge at mid - 1, the nearest placed spot left of the middle, declines.
		drag(q, R.id.cancle, mid - 1 + half);
		assertTrue(q.isFinishing());
	}

	// ---- helpers ----

	/** From the app's start (once): logged in with the push channel open; then a bell press and the call screen it starts. */
	private ActivityController<PlayActivity> ring() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// home doubles as the flag that login and the push service are done; later rings in the
		// same test reuse both.
		if (home == null) {
			home = loginToHome();
			// The login asked for the push service; its intent is built and started as the system
			// would start it.
			Intent intent = shadowOf(app).getNextStartedService();
			push = Robolectric.buildService(pushService.class, intent).create().startCommand(0, 1);
		}
		// Cleared before the bell, so ringer() finds this call's player first.
		players.clear();
		Door.pressBell(FRONT);
		// The call screen is started on the application, not on home; up to ten seconds are
		// allowed.
		waitUntil(10, () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class, intent).setup();
		screens.add(c);
		// The screen's surfaceHolder field is replaced by HostHolder before the surface change is
		// emitted, so whatever runs on that callback finds HostHolder.
		ReflectionHelpers.setField(c.get(), "surfaceHolder", new HostHolder());
		SurfaceView surface = (SurfaceView) c.get().findViewById(R.id.player_real_surfaceview);
		// Reports a 640x480 RGB_565 surface to the SurfaceView's callbacks.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, W, H);
		return c;
	}

	/** Drags the pick handle right and waits for the first frame. */
	private static PlayActivity answer(PlayActivity p) throws Exception {
		// Pick starts at x 20. Moved to 40 px from the right edge, its copy is far past the
		// middle, and the call is answered.
		drag(p, R.id.pick, p.width - 40);
		assertEquals(View.VISIBLE, p.findViewById(R.id.relativeLayout_play).getVisibility());
		// The progress bar goes away with the first frame; up to five seconds are allowed.
		waitUntil(5, () -> p.findViewById(R.id.player_real_progressbar).getVisibility() == View.GONE);
		return p;
	}

	/**
	 * A finger presses a handle, moves a little on it, then to x (its copy is then centred on x).
	 * The copy's position read by each move is the one of the last layout pass.
	 */
	private static void drag(Activity a, int handle, int x) {
		View v = a.findViewById(handle);
		// Pick is pressed 20 px from the left edge of the window, cancel 20 px from its right
		// edge.
		int start = handle == R.id.pick ? 20 : a.getWindow().getDecorView().getWidth() - 20;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, start, 400, 0));
		// Each position is sent twice, with 20 ms of looper time after each move. The second move
		// reads the copy as laid out after the first, so the last move sees the copy centred on x.
		for (int to : new int[] { start, start, x, x }) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 400, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private MediaPlayer ringer() {
		return players.isEmpty() ? null : players.get(0);
	}

	private static boolean shows(ImageView v, int drawable) {
		// Drawables are compared by constant state, which copies loaded from one resource share.
		return v.getDrawable().getConstantState().equals(v.getContext().getDrawable(drawable).getConstantState());
	}

	/** The device stand-in's colour bars, away from its moving box. */
	private static boolean isDoorFrame(Bitmap b) {
		if (b == null)
			return false;
		// Eight samples along y = 40, at x 40, 120, … 600, scaled to the bitmap; a half-size
		// thumbnail is therefore read at x 20, 60, … and y 20.
		for (int x = 40; x < W; x += 80) {
			int p = Door.pixel(FRONT, 0, x, 40), c = b.getPixel(x * b.getWidth() / W, 40 * b.getHeight() / H);
			// Door gives RGB565 and the bitmap ARGB8888, so the bitmap's top 5 red, 6 green and 5
			// blue bits must equal Door's fields. For example, Door's 0xF800 matches 0xFFFF0000 as
			// (31, 0, 0).
			if ((c >> 19 & 0x1F) != (p >> 11) || (c >> 10 & 0x3F) != (p >> 5 & 0x3F) || (c >> 3 & 0x1F) != (p & 0x1F))
				return false;
		}
		return true;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String today() {
		// Local date as yyyyMMdd, the format of the day folder names.
		return new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
	}

	/**
	 * Native graphics set up their JNI references lazily, and abort when two threads do it at
	 * once: the host does it first, on the main thread, by decoding a file.
	 */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so the caller's thread can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The host's window: Robolectric gives a SurfaceView no Surface, so the call screen draws
	 * through this holder, whose Surface is valid and whose canvas draws into `screen`.
	 */
	static class HostHolder implements SurfaceHolder {
		/**
		 * volatile because the test thread writes it while lockCanvas reads it, possibly from
		 * another thread.
		 */
		static volatile Bitmap screen;
		static ImageReader reader;

		public void addCallback(Callback c) {}
		public void removeCallback(Callback c) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean on) {}
		/**
		 * screen is read once, so a null set by hangUp in between gives a null canvas rather than
		 * a Canvas built on null.
		 */
		public Canvas lockCanvas() { Bitmap b = screen; return b == null ? null : new Canvas(b); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		/**
		 * Nothing to post: the canvas drew straight into screen.
		 */
		public void unlockCanvasAndPost(Canvas canvas) {}
		public Rect getSurfaceFrame() { return new Rect(0, 0, W, H); }
		/**
		 * One 640x480 RGBA_8888 ImageReader holding two images is made on first use and shared
		 * until hangUp closes it; its Surface is a real one.
		 */
		public Surface getSurface() {
			if (reader == null)
				reader = ImageReader.newInstance(W, H, PixelFormat.RGBA_8888, 2);
			return reader.getSurface();
		}
	}
}
