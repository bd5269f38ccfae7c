package com.example.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldenor.ralrilor.R;
import com.ixmetia.ralrilor.AboutActivity;
import com.ixmetia.ralrilor.HelpActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;
import standin.Door;

/**
 * The settings tab: account, about, help, update check, change password, ringtone,
 * do-not-disturb, log off and exit.
 */
public class SettingsTabTest extends AppTestBase {

	@After
	public void closeChannel() {
		Cloud.reset(); // ends the push service's threads while this test's looper drops their last message
	}

	@Test
	public void accountIsTheLoggedInUser() throws Exception {
		// The tab shows the account that logged in.
		assertEquals(ACCOUNT, text(settings(), R.id.fragment_settings_txv_user));
	}

	@Test
	public void aboutCallsOnlyWithThePermissionAndHelpOpens() throws Exception {
		HomeActivity home = settings();
		home.findViewById(R.id.fragment_settings_v_about).performClick();
		AboutActivity about = next(home, AboutActivity.class);
		// The entry is found by its visible text, not by id.
		View call = withText(about, R.string.hc_about_phone);
		call.performClick();
		// The first click without the permission only asks for it.
		ShadowActivity.PermissionsRequest asked = shadowOf(about).getLastRequestedPermission();
		assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
		// The permission request is itself a started activity; taking it here lets the null check
		// below show that no call was placed.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(about).getNextStartedActivity().getAction());
		// A denial answers with the authority toast and starts nothing.
		about.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(about.getString(R.string.authority_call), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(about).getNextStartedActivity());
		// Once granted, the next click places the call directly.
		shadowOf(about.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		call.performClick();
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:555-0100", dial.getAction() + " " + dial.getDataString());
		withText(about, R.string.hc_back).performClick();
		assertTrue(about.isFinishing());

		home.findViewById(R.id.fragment_settings_v_help).performClick();
		HelpActivity help = next(home, HelpActivity.class);
		withText(help, R.string.hc_back).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void updateCheckShowsTheLoadingDialogThenTheLatestVersion() throws Exception {
		HomeActivity home = settings();
		home.findViewById(R.id.fragment_settings_v_update).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The check first shows the loading dialog.
		assertTrue(loading instanceof LoadingDialog && loading.isShowing());
		// When the answer arrives it shows the latest-version toast and dismisses the dialog.
		waitUntil(5, () -> home.getString(R.string.lastest_version).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(loading.isShowing());
		// The phone turns while a check runs: its answer finds the old screen gone.
		home.findViewById(R.id.fragment_settings_v_update).performClick();
		home.recreate();
		// Waits long enough for the second check's answer to land after the recreate; the test
		// passes as long as handling it throws nothing.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void changedPasswordIsTheOneTheNextLoginNeeds() throws Exception {
		AlterUserPwdActivity alter = alter(settings());
		// Old password, new password, then the same new password again.
		submit(alter, PASSWORD, "new-pass-1", "new-pass-1");
		waitUntil(5, () -> alter.isFinishing());
		assertEquals(alter.getString(R.string.foundpassword_modifyOK), ShadowToast.getTextOfLatestToast());
		LoginActivity login = launch();
		// The old password is now refused: no screen follows the login.
		submitLogin(login, ACCOUNT, PASSWORD);
		assertNull(shadowOf(login).getNextStartedActivity());
		submitLogin(login, ACCOUNT, "new-pass-1");
		next(login, HomeActivity.class);
	}

	@Test
	public void passwordChecksInTheirOrderThenTheServersAnswers() throws Exception {
		AlterUserPwdActivity alter = alter(settings());
		String six = "abcdef", eighteen = "abcdefghijklmnopqr";
		// Traced against the toasts: 5 and 19 characters fail on length, an empty repeat fails
		// first, a 5-character repeat fails on length, and a repeat that differs fails on
		// sameness. Lengths 6 and 18 pass, as the submissions below show.
		String[][] forms = { { "", "", "" }, { "x", "", "" }, { "x", "abcde", "abcde" }, { "x", eighteen + "s", eighteen + "s" },
				{ "x", six, "" }, { "x", six, "abcde" }, { "x", six, "abcdeg" } };
		int[] toasts = { R.string.foundpassword_oldpwd, R.string.foundpassword_pwd, R.string.foundpassword_pwd_length,
				R.string.foundpassword_pwd_length, R.string.foundpassword_xml_pwdre, R.string.foundpassword_pwd_length,
				R.string.foundpassword_notsame };
		for (int i = 0; i < forms.length; i++) {
			submit(alter, forms[i][0], forms[i][1], forms[i][2]);
			assertEquals("form " + i, alter.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			// No loading dialog means each form was refused before any request was sent.
			assertNull(ShadowDialog.getLatestDialog());
		}
		// Eighteen characters reach the server, which rejects the wrong old password.
		submit(alter, "wrong-old", eighteen, eighteen);
		waitUntil(5, () -> alter.getString(R.string.foundpassword_oldpwdErr).equals(ShadowToast.getTextOfLatestToast()));
		// With the cloud unreachable the network-error toast shows, the screen stays open and the
		// stored password is unchanged.
		Cloud.setReachable(false);
		submit(alter, PASSWORD, six, six);
		waitUntil(5, () -> alter.getString(R.string.foundpassword_netErr).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(alter.isFinishing());
		assertEquals(PASSWORD, Cloud.password(ACCOUNT));
		// Markup characters in a password are sent as text.
		Cloud.setReachable(true);
		submit(alter, PASSWORD, "a<b>&c'd\"", "a<b>&c'd\"");
		waitUntil(5, () -> alter.isFinishing());
		assertEquals("a<b>&c'd\"", Cloud.password(ACCOUNT));
	}

	@Test
	public void ringtonePickerStartsOnTheStoredToneAndStoresThePick() throws Exception {
		HomeActivity home = settings();
		// The same preferences file the push service reads.
		SharedPreferences prefs = home.getSharedPreferences("sanzhonghuichuang", 0);
		Uri tone = Uri.parse("content://media/internal/audio/media/7"), byDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		Intent picker = pickRingtone(home);
		// With no tone stored, the picker starts on the default ringtone.
		assertEquals(byDefault, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// The pick is stored as its URI string, and a success toast follows.
		assertEquals(tone.toString(), prefs.getString("mCustomRingtone", null));
		assertEquals(home.getString(R.string.ring_success), ShadowToast.getTextOfLatestToast());

		picker = pickRingtone(home);
		assertEquals(tone, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, byDefault));
		// Picking the default again removes the stored key instead of storing the default.
		assertFalse(prefs.contains("mCustomRingtone"));
	}

	@Test
	public void doNotDisturbFlipsTheSwitchAndARingThenStartsNoCall() throws Exception {
		HomeActivity home = settings();
		// The push service is needed for a bell press to reach the app.
		startPushService();
		Application app = RuntimeEnvironment.getApplication();
		TextView label = (TextView) home.findViewById(R.id.tv_disturb);
		ImageView icon = (ImageView) home.findViewById(R.id.img_disturb);
		assertEquals(home.getString(R.string.open_disturb), label.getText().toString());
		home.findViewById(R.id.fragment_settings_v_disturb).performClick();
		assertEquals(home.getString(R.string.close_disturb), label.getText().toString());
		// Constant states are compared because drawable instances differ.
		assertEquals(home.getDrawable(R.drawable.ic_system_settings_disturb_close).getConstantState(), icon.getDrawable().getConstantState());
		assertTrue(home.getSharedPreferences("sanzhonghuichuang", 0).getBoolean("isDisturbOpen", false));
		// Uses the device id defined in CallTest.
		Door.pressBell(CallTest.FRONT);
		// An empty queue means the ring was read. The sleep and idle give any call screen time to
		// be started before the null check.
		waitUntil(10, () -> Cloud.pushesFor(ACCOUNT).isEmpty());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		home.findViewById(R.id.fragment_settings_v_disturb).performClick();
		assertEquals(home.getString(R.string.open_disturb), label.getText().toString());
		Door.pressBell(CallTest.FRONT);
		waitUntil(10, () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(PlayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOffAsksThenReturnsToTheLoginForm() throws Exception {
		HomeActivity home = settings();
		home.findViewById(R.id.fragment_settings_v_logoff).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// Cancel closes only the dialog; home stays.
		ask.findViewById(R.id.login_txv_cancel).performClick();
		assertFalse(ask.isShowing() || home.isFinishing());
		home.findViewById(R.id.fragment_settings_v_logoff).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		assertTrue(home.isFinishing());
		// Confirming returns to the login screen.
		next(home, LoginActivity.class);
	}

	@Test
	public void exitAsksThenClosesEveryScreen() throws Exception {
		HomeActivity home = settings();
		home.findViewById(R.id.fragment_settings_v_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		assertTrue(home.isFinishing());
	}

	private static HomeActivity settings() throws Exception {
		HomeActivity home = loginToHome();
		home.findViewById(R.id.home_v_setting).performClick();
		// Lets the fragment switch commit before settings views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	private static AlterUserPwdActivity alter(HomeActivity home) {
		home.findViewById(R.id.fragment_settings_v_pwd).performClick();
		return next(home, AlterUserPwdActivity.class);
	}

	private static void submit(AlterUserPwdActivity a, String old, String pwd, String again) {
		// Clears earlier toasts and dialogs so checks see only this submission's results.
		ShadowToast.reset();
		ShadowDialog.reset();
		((EditText) a.findViewById(R.id.alteruserpwd_edt_old)).setText(old);
		((EditText) a.findViewById(R.id.alteruserpwd_edt_new)).setText(pwd);
		((EditText) a.findViewById(R.id.alteruserpwd_edt_new2)).setText(again);
		a.findViewById(R.id.alteruserpwd_btn_sure).performClick();
	}

	private static Intent pickRingtone(HomeActivity home) {
		home.findViewById(R.id.fragment_settings_v_ring).performClick();
		// The picker is started for a result, which the tests feed back through receiveResult.
		Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		return picker;
	}

	private static View withText(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view with that text; this throws if none is found.
		return found.get(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
