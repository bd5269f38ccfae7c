/*
 * Drives the device settings screens end to end under Robolectric, from the devices tab's gear
 * through the device menu into DerviceSettingActivity and the screens it opens. settings() logs in
 * on first use, keeps the HomeActivity controller in home, and taps the row's gear and the menu's
 * settings entry; start() and open() then build each next screen from the intent its caller just
 * started. submit() types values into fields in order, presses a button and waits for the expected
 * toast; tests then check Cloud and Door state and the screens after pause and resume. Error-path
 * tests pair each input row with the toast at the same index.
 */
package com.example.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldenor.ralrilor.R;
import com.ralrilor.application.Config;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Cloud;
import standin.Door;

/**
 * Device settings, from the devices tab through the gear and the device menu; then the
 * checks those screens make.
 */
public class DeviceSettingsTest extends AppTestBase {

	/**
	 * FRONT and BACK are the devices at list positions 0 and 1, as settings(0) and settings(1)
	 * reach them; ADMIN is the lock user name the user lists show at index 0.
	 */
	static final String FRONT = "7E3A10C4B2D90001", BACK = "7E3A10C4B2D90002", ADMIN = "\u7ba1\u7406\u5458";
	/**
	 * Null until the first settings() call logs in; JUnit makes a fresh instance for each test, so
	 * each test logs in once and its later settings() calls reuse this controller.
	 */
	private ActivityController<HomeActivity> home;

	// ---- jobs ----

	@Test
	public void renameShowsInTheHeaderAndTheList() throws Exception {
		ActivityController<DerviceSettingActivity> set = settings(0);
		assertEquals("Device name: FrontDoor", text(set.get(), R.id.ipc_dev_name));
		DeviceSettingNameActivity name = open(set.get(), R.id.ipc_setting_txv_ipc_name, DeviceSettingNameActivity.class);
		assertEquals("FrontDoor", text(name, R.id.alteripcname_edit));
		// Success is the modify_device_nameOK toast; the name screen then finishes, which the next
		// line checks.
		submit(name, R.id.alteripcname_btn_sure, R.string.modify_device_nameOK, NAME, "Porch");
		assertTrue(name.isFinishing());
		assertEquals("Porch", Cloud.deviceName(FRONT));
		// The header shows the new name only after the settings screen is paused and resumed, and
		// the list row only after home is.
		set.pause().resume();
		assertEquals("Device name: Porch", text(set.get(), R.id.ipc_dev_name));
		home.pause().resume();
		assertEquals("Device: Porch", text(row(0), R.id.listview_item_device_txv_name));
	}

	@Test
	public void deleteAfterTheConfirmLeavesTheListAndTheCloud() throws Exception {
		// Position 1 is BACK, so the delete targets that device.
		DerviceSettingActivity set = settings(1).get();
		set.findViewById(R.id.ipc_setting_v_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		toast(set, R.string.deleteOk);
		assertTrue(set.isFinishing());
		// Two devices before the delete, one after.
		assertEquals(1, Config.deviceList.size());
		assertNull(Cloud.own(ACCOUNT, BACK));
		home.pause().resume();
		// The adapter holds one item more than the devices plus the header (see row()), so one
		// device left gives 1 + 2 = 3.
		assertEquals(3, list().getAdapter().getCount());
	}

	@Test
	public void securityShowsAndFlipsTheUnlockPush() throws Exception {
		DerviceSettingActivity set = settings(0).get();
		SecuritySettingActivity sec = security(set);
		assertEquals(View.VISIBLE, sec.findViewById(R.id.switch_on).getVisibility());
		// A set that gets no reply leaves the switch as it was: the next tap still turns it off.
		Cloud.setReachable(false);
		sec.findViewById(R.id.switch_on).performClick();
		toast(sec, R.string.netErr);
		Cloud.setReachable(true);
		sec.findViewById(R.id.switch_on).performClick();
		toast(sec, R.string.call_style);
		// After the one successful tap the cloud holds "0" for FRONT's unlock push.
		assertEquals("0", Cloud.unlockPush(FRONT));
		assertEquals(View.GONE, sec.findViewById(R.id.switch_on).getVisibility());
		// A newly opened security screen also shows switch_off, so the off state does not live
		// only in the first screen's views.
		assertEquals(View.VISIBLE, security(set).findViewById(R.id.switch_off).getVisibility());
		// The quiet-time steppers wrap; the spinners offer the arrays' choices.
		sec.findViewById(R.id.begin_sub_hour).performClick();
		sec.findViewById(R.id.end_add_minute).performClick();
		// The two readings come from different steppers: one tap down on the begin hour must show
		// 23, and one tap up on the end minute must show 01.
		assertEquals("23:01", text(sec, R.id.tv_begin_hour) + ":" + text(sec, R.id.tv_end_minute));
		// Position 1 of the move sensitivity spinner is "Medium".
		assertEquals("Medium", ((Spinner) sec.findViewById(R.id.spinner_move_sensitivity)).getItemAtPosition(1));
	}

	@Test
	public void wifiSetUpThroughTheDevicesAccessPoint() throws Exception {
		// FRONT is put into setup before the app looks for its access point.
		Door.enterSetup(FRONT);
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The host plays the radio: the networks around, then joining the one the app enables.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("AP_doorbell", "02:00:00:00:00:01", "[ESS]", -40, 2412),
				ShadowScanResult.newInstance("\u5bb6Home", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437),
				ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:03", "[WPA-PSK][WPA2-PSK][ESS]", -90, 2462)));
		DerviceSettingActivity set = settings(0).get();
		set.findViewById(R.id.guide_wifi).performClick();
		// Tapping the wifi guide hides guidelayout before the search begins.
		assertEquals(View.GONE, set.findViewById(R.id.guidelayout).getVisibility());
		// Waits up to 10 seconds for the app to enable a network; the loop below requires that any
		// configured network with that id has the quoted SSID "AP_doorbell", as WifiConfiguration
		// keeps SSIDs in quotes.
		waitUntil(10, () -> shadowOf(wifi).getLastEnabledNetwork() != null);
		for (WifiConfiguration c : wifi.getConfiguredNetworks())
			assertTrue(c.networkId != shadowOf(wifi).getLastEnabledNetwork().first || c.SSID.equals("\"AP_doorbell\""));
		// Joining is faked in two steps: the connection info reports AP_doorbell, then a connected
		// wifi NETWORK_STATE_CHANGED broadcast tells the app the link is up.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("AP_doorbell");
		shadowOf(wifi).setConnectionInfo(info);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)));
		// The connected broadcast makes the settings screen start the next activity, checked to be
		// APActivity just below.
		waitUntil(10, () -> shadowOf(set).peekNextStartedActivity() != null);

		APActivity ap = start(set, APActivity.class).get();
		ListView nets = (ListView) ap.findViewById(R.id.ap_wifi_search_listview);
		waitUntil(10, () -> nets.getAdapter() != null);
		// Three networks were scanned but only two are listed; the first row is the WPA2 one.
		assertEquals(2, nets.getAdapter().getCount());
		View homeNet = nets.getAdapter().getView(0, null, nets);
		// The capability string "[WPA2-PSK-CCMP][ESS]" of that network is shown as "Secured with
		// WPA2 protection".
		assertEquals("Secured with WPA2 protection", text(homeNet, R.id.txt_wifi_desc));
		homeNet.performClick();
		// Picking a network finishes the list screen and starts the password screen.
		assertTrue(ap.isFinishing());
		APWifiActivity pwd = start(ap, APWifiActivity.class).get();
		submit(pwd, R.id.apwifipwd_btn_sure, R.string.apwifipwd_setOK, new int[] { R.id.apwifipwd_edt_pwd }, "pw-2468-home");
		assertTrue(pwd.isFinishing());
		// The SSID picked in the list and the password typed here both reach the door.
		assertEquals("\u5bb6Home", Door.wifiSsid(FRONT));
		assertEquals("pw-2468-home", Door.wifiPassword(FRONT));
	}

	@Test
	public void lockUserIsAddedListedAndDeleted() throws Exception {
		UserMnangerActivity users = users();
		LockUserRegisterActivity add = open(users, R.id.lockusermanager_v_new, LockUserRegisterActivity.class);
		submit(add, R.id.addlockuser_btn_sure, R.string.lock_add_user_ok, USER, "Tom", "97531");
		// Each entry reads name=flag; the new user is appended with flag 1 after the two existing
		// users.
		assertEquals(Arrays.asList(ADMIN + "=1", "Lily=1", "Tom=1"), Cloud.lockUsers(FRONT));

		ListView list = userList(open(users, R.id.lockusermanager_v_delete, LockUserDelActivity.class));
		// This list has no header, so index 2 is the third user, Tom.
		View tom = list.getAdapter().getView(2, null, list);
		assertEquals("Tom", text(tom, R.id.listview_item_lockuser_delete_txv));
		tom.findViewById(R.id.listview_item_lockuser_delete_img).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_lockuserdelete_all).performClick();
		// Waits for the list to shrink from three users to two once the delete reply arrives.
		waitUntil(10, () -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList(ADMIN + "=1", "Lily=1"), Cloud.lockUsers(FRONT));
	}

	@Test
	public void lockUserPushIsSwitchedPerUser() throws Exception {
		UserMnangerActivity users = users();
		// The push screen uses the same list id as the delete screen, so userList() serves both.
		ListView list = userList(open(users, R.id.lockusermanager_v_notice, LockPushManagerActivity.class));
		View lily = list.getAdapter().getView(1, null, list);
		assertEquals("Lily", text(lily, R.id.tv_push));
		assertEquals(View.VISIBLE, lily.findViewById(R.id.switch_on).getVisibility());
		Adapter before = list.getAdapter();
		lily.findViewById(R.id.switch_on).performClick();
		// Waits for the adapter object itself to change, so the check below reads the adapter the
		// screen sets after Lily's switch is sent.
		waitUntil(10, () -> list.getAdapter() != before);
		assertEquals(Arrays.asList(ADMIN + "=1", "Lily=0"), Cloud.lockUsers(FRONT));
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.switch_off).getVisibility());
	}

	@Test
	public void unlockPasswordIsSetThenChanged() throws Exception {
		DerviceSettingActivity set = settings(0).get();
		LockPwdActivity pwd = open(set, R.id.ipc_setting_v_lock_pwd, LockPwdActivity.class);
		// PWD fills the new key and its repeat; REALT below fills the old key first, then the new
		// key twice.
		submit(pwd, R.id.userregister_btn_sure, R.string.lockpwd_createOk, PWD, "135790", "135790");
		assertEquals("135790", Cloud.appUnlockKey(FRONT));
		LockReAltActivity alt = open(set, R.id.ipc_setting_v_lock_re_alt, LockReAltActivity.class);
		submit(alt, R.id.userregister_btn_sure, R.string.lockrealt_createOk, REALT, "135790", "864200", "864200");
		assertEquals("864200", Cloud.appUnlockKey(FRONT));
	}

	// ---- rules and error paths ----

	@Test
	public void renameRefusesNamesOfTheWrongLength() throws Exception {
		// Three characters and 33 characters are both refused while the 9-character "FrontDoor"
		// and 5-character "Porch" are accepted, so the allowed lengths lie strictly between 3 and
		// 33.
		DeviceSettingNameActivity name = open(settings(0).get(), R.id.ipc_setting_txv_ipc_name, DeviceSettingNameActivity.class);
		for (String s : new String[] { "abc", "abcdefghijklmnopqrstuvwxyz0123456" })
			submit(name, R.id.alteripcname_btn_sure, R.string.device_length, NAME, s);
		// Neither attempt finishes the screen or changes the stored name.
		assertFalse(name.isFinishing());
		assertEquals("FrontDoor", Cloud.deviceName(FRONT));
	}

	@Test
	public void refusedOrUnansweredDeleteKeepsTheDevice() throws Exception {
		DerviceSettingActivity set = settings(1).get();
		// Another session of the account deleted it already: the cloud refuses.
		Cloud.getString((char) 0x86, DerviceSettingActivity.getStrOfDelete("100001", BACK), 999);
		int[] toasts = { R.string.deleteERR, R.string.network_connectERR };
		for (int i = 0; i < 2; i++) {
			// Round 0 reaches the cloud and gets deleteERR; round 1 cannot reach it and gets
			// network_connectERR.
			Cloud.setReachable(i == 0);
			set.findViewById(R.id.ipc_setting_v_delete).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
			toast(set, toasts[i]);
		}
		assertFalse(set.isFinishing());
		// Both devices stay in Config.deviceList.
		assertEquals(2, Config.deviceList.size());
	}

	@Test
	public void wifiSearchAsksForLocationSkipStaysAndAnEmptyPasswordSendsNothing() throws Exception {
		DerviceSettingActivity set = settings(0).get();
		// Skipping the second guide on one settings screen keeps guidelayout hidden on the next
		// settings screen opened.
		set.findViewById(R.id.guidelayout2_skip).performClick();
		set = settings(0).get();
		assertEquals(View.GONE, set.findViewById(R.id.guidelayout).getVisibility());
		// With location turned off, tapping wifi shows a dialog whose confirm opens the system
		// location settings.
		shadowOf((LocationManager) set.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		set.findViewById(R.id.ipc_setting_v_wifi).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(set).getNextStartedActivity().getAction());

		Door.enterSetup(FRONT);
		// The password screen is built directly, with "Cafe" passed in its "ssid" extra.
		APWifiActivity pwd = Robolectric.buildActivity(APWifiActivity.class, new Intent().putExtra("ssid", "Cafe")).setup().get();
		// An empty field array leaves the password blank; the apwifipwd_input toast answers, and
		// nothing reaches the door.
		submit(pwd, R.id.apwifipwd_btn_sure, R.string.apwifipwd_input, new int[0]);
		assertFalse(pwd.isFinishing());
		assertNull(Door.wifiSsid(FRONT));
	}

	@Test
	public void lockUserNeedsAShortNameANumericKeyAndFreeOnes() throws Exception {
		UserMnangerActivity users = users();
		LockUserRegisterActivity add = open(users, R.id.lockusermanager_v_new, LockUserRegisterActivity.class);
		// Row by row: no name; "Jonas" at 5 characters is too long while "Lily" at 4 is accepted;
		// no key; a non-digit key; an 11-digit key; the existing name "Lily"; a key that is
		// already in use.
		String[][] tries = { { "", "1234" }, { "Jonas", "1234" }, { "Tom", "" }, { "Tom", "12a4" }, { "Tom", "12345678901" },
				{ "Lily", "97531" }, { "Tom", "2580" } };
		int[] toasts = { R.string.lock_set_username, R.string.lock_beyond_length, R.string.lock_set_pwd, R.string.lock_pwd_length,
				R.string.lock_pwd_length, R.string.lock_user_exist, R.string.lock_pwd_exist };
		for (int i = 0; i < tries.length; i++)
			submit(add, R.id.addlockuser_btn_sure, toasts[i], USER, tries[i]);
		// No attempt adds a user, so the two seeded users remain.
		assertEquals(2, Cloud.lockUsers(FRONT).size());
	}

	@Test
	public void administratorCannotBeDeleted() throws Exception {
		UserMnangerActivity users = users();
		ListView list = userList(open(users, R.id.lockusermanager_v_delete, LockUserDelActivity.class));
		View admin = list.getAdapter().getView(0, null, list);
		assertEquals(ADMIN, text(admin, R.id.listview_item_lockuser_delete_txv));
		admin.findViewById(R.id.listview_item_lockuser_delete_img).performClick();
		// Tapping delete on the administrator gives lockuserdel_adminErr and no confirm
		// AlertDialog opens.
		assertEquals(users.getString(R.string.lockuserdel_adminErr), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(2, Cloud.lockUsers(FRONT).size());
	}

	@Test
	public void unlockPasswordChecksLengthMatchAndTheCloudsAnswer() throws Exception {
		// BACK already holds the key "246810", as the final assertion shows.
		DerviceSettingActivity set = settings(1).get();
		LockPwdActivity pwd = open(set, R.id.ipc_setting_v_lock_pwd, LockPwdActivity.class);
		// Empty, then 5 digits (too short), then a mismatched repeat, then a valid pair refused
		// because BACK already has a key.
		String[][] sets = { { "", "" }, { "12345", "12345" }, { "123456", "123457" }, { "123456", "123456" } };
		int[] setToasts = { R.string.lockpwd_input_lock_pwd, R.string.lockpwd_pwds_length, R.string.lockpwd_pwds_notsame,
				R.string.lockpwd_exist };
		for (int i = 0; i < sets.length; i++)
			submit(pwd, R.id.userregister_btn_sure, setToasts[i], PWD, sets[i]);
		LockReAltActivity alt = open(set, R.id.ipc_setting_v_lock_re_alt, LockReAltActivity.class);
		// Rows: no old key; a 5-digit old key; no new key; a 5-digit new key; a mismatched repeat;
		// an old key that is not BACK's, which the cloud rejects with lockrealt_inputErr.
		String[][] changes = { { "", "135790", "135790" }, { "24681", "135790", "135790" }, { "246810", "", "" },
				{ "246810", "12345", "12345" }, { "246810", "135790", "135791" },
				{ "111111", "135790", "135790" } };
		int[] altToasts = { R.string.lockrealt_oldPwd, R.string.lockrealt_pwd_length, R.string.lockrealt_input_pwd,
				R.string.lockrealt_pwd_length, R.string.lockrealt_pwds_notsame, R.string.lockrealt_inputErr };
		for (int i = 0; i < changes.length; i++)
			submit(alt, R.id.userregister_btn_sure, altToasts[i], REALT, changes[i]);
		// None of the attempts changes BACK's key.
		assertEquals("246810", Cloud.appUnlockKey(BACK));
	}

	// ---- helpers ----

	static final int[] NAME = { R.id.alteripcname_edit }, USER = { R.id.addlockuser_edt_user, R.id.addlockuser_edt_pwd },
			PWD = { R.id.userregister_edt_pwd, R.id.userregister_edt_pwdre },
			REALT = { R.id.userregister_pwd, R.id.userregister_edt_pwd, R.id.userregister_edt_pwdre };

	/** Logs in, then the gear of the device's row, then the device menu's settings entry. */
	private ActivityController<DerviceSettingActivity> settings(int position) throws Exception {
		// Only the first call logs in; later calls reuse home and open another device's settings
		// from the same list.
		if (home == null) {
			LoginActivity login = launch();
			submitLogin(login, ACCOUNT, PASSWORD);
			home = start(login, HomeActivity.class);
		}
		row(position).findViewById(R.id.listview_item_device_img_set).performClick();
		// ipc_set_linear4 is the menu entry that starts DerviceSettingActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.ipc_set_linear4).performClick();
		return start(home.get(), DerviceSettingActivity.class);
	}

	private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> screen) {
		// Consuming the next started intent, checking its class and building the screen from that
		// same intent passes the caller's extras; setup() runs create, start and resume.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private static <T extends Activity> T open(Activity from, int rowId, Class<T> screen) {
		from.findViewById(rowId).performClick();
		return start(from, screen).get();
	}

	private ListView list() {
		return (ListView) home.get().findViewById(R.id.fragment_device_listview);
	}

	/** The devices tab's row of the device at position (after the pull-to-refresh header). */
	private View row(int position) throws Exception {
		ListView list = list();
		// Index 0 is the pull-to-refresh header, so device position p sits at adapter index p + 1.
		// The wait also needs one more item after that row: a count above p + 2.
		waitUntil(5, () -> list.getAdapter() != null && list.getAdapter().getCount() > position + 2);
		return list.getAdapter().getView(position + 1, null, list);
	}

	/** The lock users' list of a screen, once the 't' reply has filled it. */
	private static ListView userList(Activity screen) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.lockuserdelete_listview);
		// Waits up to 10 seconds for the adapter to be set.
		waitUntil(10, () -> list.getAdapter() != null);
		return list;
	}

	private UserMnangerActivity users() throws Exception {
		return open(settings(0).get(), R.id.ipc_setting_v_user, UserMnangerActivity.class);
	}

	private static SecuritySettingActivity security(DerviceSettingActivity set) throws Exception {
		SecuritySettingActivity sec = open(set, R.id.ipc_setting_v_security, SecuritySettingActivity.class);
		// The security screen opens a dialog; this waits until the latest dialog is hidden before
		// callers read its switches.
		waitUntil(10, () -> !ShadowDialog.getLatestDialog().isShowing());
		return sec;
	}

	/** Fills the fields, presses the button and waits for the toast. */
	private static void submit(Activity a, int button, int toast, int[] fields, String... values) throws Exception {
		// Clears earlier toasts so one with the same text cannot satisfy the wait below.
		ShadowToast.reset();
		// Fields and values pair by index; an empty fields array types nothing.
		for (int i = 0; i < fields.length; i++)
			((EditText) a.findViewById(fields[i])).setText(values[i]);
		a.findViewById(button).performClick();
		toast(a, toast);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void toast(Activity a, int res) throws Exception {
		// The resource is resolved on the screen, and the wait allows up to 10 seconds for that
		// text to be the latest toast.
		String want = a.getString(res);
		waitUntil(10, () -> want.equals(ShadowToast.getTextOfLatestToast()));
	}
}
