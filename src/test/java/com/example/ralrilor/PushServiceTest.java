package com.example.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.eldenor.ralrilor.R;
import com.ralrilor.application.JNI;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager.ShadowKeyguardLock;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.Cloud;
import standin.Door;

/**
 * The push service, started by the login: its connection, and what each push made by
 * the cloud and door stand-ins opens; then the order in which it routes a push.
 */
public class PushServiceTest extends AppTestBase {

	static final String FRONT = "7E3A10C4B2D90001", BACK = "7E3A10C4B2D90002", ASKER = "neighbor1";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start; later tests read its foreground notification or destroy it.
	 */
	private pushService service;

	/** From the app's start to the home screen as the account, then the push service it asked for. */
	private void start(String account, String password) throws Exception {
		// the host's part: the phone's ringtone, which the share notices play
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo());
		LoginActivity login = launch();
		submitLogin(login, account, password);
		next(login, HomeActivity.class);
		service = startPushService();
	}

	/** Waits for the next screen the service opens and checks its class. */
	private Intent opened(Class<? extends Activity> expected) throws Exception {
		// Pushes are handled asynchronously, so this polls with peek, which leaves the intent in
		// place. getNextStartedActivity then removes it, so the next call sees the following
		// screen.
		waitUntil(10, () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private <T extends Activity> ActivityController<T> show(Class<T> cls) throws Exception {
		// setup drives the built activity through create, start and resume, as the system would
		// when showing it.
		return Robolectric.buildActivity(cls, opened(cls)).setup();
	}

	/** The user closes the screen with the button; the system then destroys it. */
	private static void close(ActivityController<? extends Activity> c, int button) throws Exception {
		c.get().findViewById(button).performClick();
		// Waits for the click to finish the activity before taking it through pause, stop and
		// destroy.
		waitUntil(10, () -> c.get().isFinishing());
		c.pause().stop().destroy();
	}

	private boolean lockScreenOn() {
		KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		// Reads the enabled state of a keyguard lock from its shadow; the notice tests assert it
		// is enabled once their screen is closed.
		return ((ShadowKeyguardLock) Shadow.extract(km.newKeyguardLock(""))).isEnabled();
	}

	private static String text(Activity a) {
		return ((TextView) a.findViewById(R.id.dialog_text)).getText().toString();
	}

	/** Waits for a notification with the text and returns it. */
	private Notification notified(String text) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One-element array so the lambda can hand the match back out.
		Notification[] found = new Notification[1];
		waitUntil(10, () -> {
			// Every poll scans all posted notifications; the last one whose text matches is
			// returned.
			for (Notification n : shadowOf(nm).getAllNotifications())
				if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
					found[0] = n;
			return found[0] != null;
		});
		return found[0];
	}

	private String s(int id) {
		return app.getString(id);
	}

	private static void cloud(char cmd, String xml) {
		// Sends a raw command straight through JNI and requires a zero result in the reply, so a
		// setup step that failed stops the test here.
		assertTrue(JNI.getString(cmd, xml, xml.length()).contains("<Result>0</Result>"));
	}

	// ---- jobs ----

	@Test
	public void connectionSendsHeartbeatsOnIdleWakesAndReconnects() throws Exception {
		// A short idle time makes heartbeats, and the idle wake that sends them, happen within the
		// wait below.
		Cloud.pushIdleMs = 300;
		start(ACCOUNT, PASSWORD);
		waitUntil(10, () -> Cloud.heartbeats() >= 1);
		assertEquals(s(R.string.notice_service_running), shadowOf(service).getLastForegroundNotification()
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The battery notice still opening after the channel is dropped shows that the service
		// connected again.
		Cloud.dropChannel();
		Door.lowBattery(FRONT, 20);
		opened(AltDlgLowBatteryInfoActivity.class);
	}

	@Test
	public void ringOpensTheCallWithTheDevice() throws Exception {
		start(ACCOUNT, PASSWORD);
		Door.pressBell(FRONT);
		Intent call = opened(PlayActivity.class);
		assertEquals(FRONT, call.getStringExtra("DEVID"));
		// The call screen receives the device's did, id and name as extras.
		assertEquals("DBEL-000101-KQWTA", call.getStringExtra("did"));
		assertEquals("FrontDoor", call.getStringExtra("DEVNAME"));
	}

	@Test
	public void doNotDisturbOpensNoCall() throws Exception {
		start(ACCOUNT, PASSWORD);
		// Stores the do-not-disturb flag in the same preferences file and key the settings tab
		// writes.
		app.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS).edit()
				.putBoolean("isDisturbOpen", true).commit();
		Door.pressBell(FRONT);
		Door.lowBattery(BACK, 10); // handled after the ring: the next screen is the battery notice
		opened(AltDlgLowBatteryInfoActivity.class);
	}

	@Test
	public void shareRequestAcceptedOrDeclinedByTheOwner() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The ringer is silenced first; the check at the end shows that handling share notices
		// left it silent.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		start(ACCOUNT, PASSWORD);
		// The third column is the ownership value Cloud.own should report afterwards: "0" after
		// accepting, null after declining.
		String[][] cases = { { FRONT, "FrontDoor", "0" }, { BACK, "BackDoor", null } };
		List<ActivityController<AltDlgRequestShareActivity>> dlgs = new ArrayList<>();
		for (String[] c : cases) { // both prompts are up before the owner answers
			assertEquals(0, Cloud.requestShare(ASKER, c[0]));
			dlgs.add(show(AltDlgRequestShareActivity.class));
			assertEquals(s(R.string.user) + ":" + ASKER + s(R.string.request_for_share) + c[1], text(dlgs.get(dlgs.size() - 1).get()));
		}
		for (int i = cases.length - 1; i >= 0; i--) { // the later one first
			String[] c = cases[i];
			// Accepted rows use the sure button, declined rows the cancel button.
			close(dlgs.get(i), c[2] != null ? R.id.altdlgrequestshare_txv_sure : R.id.altdlgrequestshare_txv_cancel);
			assertEquals(s(c[2] != null ? R.string.device_shareOK : R.string.cancel_shareOK), ShadowToast.getTextOfLatestToast());
			// Only the accepted device becomes owned by the asker.
			assertEquals(c[2], Cloud.own(ASKER, c[0]));
		}
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertTrue(lockScreenOn());
	}

	@Test
	public void shareResultPassedOrRejectedReachesTheAsker() throws Exception {
		// The asker's own login, so the answers come back to this account.
		start(ASKER, "share1357");
		for (String dev : new String[] { FRONT, BACK }) {
			Cloud.requestShare(ASKER, dev);
			// The owner passes FRONT and rejects BACK.
			Cloud.answerShare(ACCOUNT, ASKER, dev, dev.equals(FRONT));
			ActivityController<AltDlgRequestShareActivityREQ> notice = show(AltDlgRequestShareActivityREQ.class);
			// Text is administrator, owner account, pass or reject, device id, then the request
			// string.
			assertEquals(s(R.string.administrator) + ACCOUNT + s(dev.equals(FRONT) ? R.string.pass : R.string.reject) + dev
					+ s(R.string.request), text(notice.get()));
			close(notice, R.id.altdlgrequestshare_txv_sure);
			assertTrue(lockScreenOn());
		}
	}

	@Test
	public void unansweredShareRequestTimesOut() throws Exception {
		// A short timeout lets the unanswered request expire within the wait.
		Cloud.shareTimeoutMs = 200;
		start(ASKER, "share1357");
		Cloud.requestShare(ASKER, FRONT);
		ActivityController<AltDlgRequestShareActivityTIMEOUT> notice = show(AltDlgRequestShareActivityTIMEOUT.class);
		assertEquals(s(R.string.to_device) + FRONT + s(R.string.request_timeout), text(notice.get()));
		close(notice, R.id.altdlgrequestshare_txv_cancel);
		assertTrue(lockScreenOn());
	}

	@Test
	public void lowBatteryShowsTheDeviceAndLevel() throws Exception {
		start(ACCOUNT, PASSWORD);
		Door.lowBattery(FRONT, 15);
		// For level 15 the text is the device label, FRONT, a comma, the level label with 15, a
		// comma and space, then the charge hint.
		assertEquals(s(R.string.device) + ":" + FRONT + "," + s(R.string.now_battery) + "15, " + s(R.string.battery_charge),
				text(show(AltDlgLowBatteryInfoActivity.class).get()));
	}

	@Test
	public void lockAlarmNotifiesByMessage() throws Exception {
		start(ACCOUNT, PASSWORD);
		int[] texts = { R.string.open_illegal, R.string.violent, R.string.mechanical_key, R.string.location_type };
		// Alarm kinds 1 to 3 map to the first three texts; the fourth text is sent as kind 7, not
		// 4.
		for (int m = 1; m <= 4; m++) {
			Door.lockAlarm(FRONT, m == 4 ? 7 : m);
			Notification n = notified(s(texts[m - 1]));
			assertEquals(FRONT, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// Alarm notifications use the raw alert sound and the device id as their title.
			assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alert), n.sound);
		}
	}

	@Test
	public void unlockByALockUserNotifiesTheUserAndKey() throws Exception {
		start(ACCOUNT, PASSWORD);
		String admin = "\u7ba1\u7406\u5458", who = s(R.string.push_unlock_user) + admin + "\n";
		// Key kind 4 has no text, so its notification is the user line and newline alone.
		int[] keys = { R.string.push_pwd, R.string.push_finger, R.string.push_mgcard, 0, R.string.push_anti_pwd,
				R.string.push_anti_finger };
		for (int k = 1; k <= 6; k++) {
			assertTrue(Door.unlockBy(FRONT, admin, k));
			Notification n = notified(who + (keys[k - 1] == 0 ? "" : s(keys[k - 1])));
			// Unlock notifications use the push_en raw sound instead of the alert.
			assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.push_en), n.sound);
		}
	}

	// ---- routing: the first branch whose keyword the push holds anywhere takes it ----

	@Test
	public void aLaterBranchsKeywordInANameLeavesThePushToItsOwnBranch() throws Exception {
		start(ACCOUNT, PASSWORD);
		// Gives FRONT the lock user askAccount for this key before the unlock, so the push carries
		// that name.
		cloud('p', "<REQ><devId>" + FRONT + "</devId><lockUser>askAccount</lockUser><lockKey>9090</lockKey></REQ>");
		Door.unlockBy(FRONT, "askAccount", 1);
		// The unlock still notifies as an unlock, naming askAccount.
		notified(s(R.string.push_unlock_user) + "askAccount\n" + s(R.string.push_pwd));
		// Sets BACK's device name to userName, which the battery push then carries.
		cloud((char) 0x87, "<REQ><devId>" + BACK + "</devId><devName>userName</devName></REQ>");
		Door.lowBattery(BACK, 12);
		// The name reaches the notice as the DevName extra.
		assertEquals("userName", opened(AltDlgLowBatteryInfoActivity.class).getStringExtra("DevName"));
	}

	@Test
	public void anEarlierBranchsKeywordInANameTakesThePush() throws Exception {
		start(ACCOUNT, PASSWORD);
		// Names FRONT message, so the bell push holds that word.
		cloud((char) 0x87, "<REQ><devId>" + FRONT + "</devId><devName>message</devName></REQ>");
		Door.pressBell(FRONT); // goes to the lock alarm branch, which finds no message tag
		Door.lowBattery(BACK, 10);
		opened(AltDlgLowBatteryInfoActivity.class);
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, all.size()); // the service's own
	}

	@Test
	public void aPushWithAnEmptyValueOpensAndNotifiesNothing() throws Exception {
		start(ACCOUNT, PASSWORD);
		// Registers an empty lock user for this key.
		cloud('p', "<REQ><devId>" + FRONT + "</devId><lockUser></lockUser><lockKey>9191</lockKey></REQ>");
		assertTrue(Door.unlockBy(FRONT, "", 1));
		// Sets an empty device name for BACK before its bell is pressed.
		cloud((char) 0x87, "<REQ><devId>" + BACK + "</devId><devName></devName></REQ>");
		Door.pressBell(BACK);
		Door.lowBattery(FRONT, 10); // handled after both: the next screen is the battery notice
		opened(AltDlgLowBatteryInfoActivity.class);
		// Nothing else was started before or after the battery notice.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Only the service's own foreground notification is posted.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
	}

	@Test
	public void aStoppedServiceReadsNoMorePushes() throws Exception {
		start(ACCOUNT, PASSWORD);
		Door.lowBattery(FRONT, 20);
		opened(AltDlgLowBatteryInfoActivity.class);
		// Called directly, as the system would when stopping the service.
		service.onDestroy();
		Door.lowBattery(FRONT, 10);
		// About a second of main-looper idling gives any reader still running time to fetch the
		// second push.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// The second push is still queued for the account, so it was never read.
		assertEquals(1, Cloud.pushesFor(ACCOUNT).size());
	}
}
