package com.example.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.eldenor.ralrilor.R;
import com.ralrilor.application.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: LauchActivity from the manifest, the login form, the home screen.
 * Also the start command of the README, which prints the screens it reaches.
 */
public class StartTest extends AppTestBase {

	@Test
	public void launchReachesTheLoginForm() throws Exception {
		LoginActivity login = launch();
		System.out.println("Reached: " + login.getClass().getSimpleName());
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginListsTheAccountsDevices() throws Exception {
		HomeActivity home = loginToHome();
		System.out.println("Reached: " + home.getClass().getSimpleName() + " with " + Config.deviceList.size() + " devices");
		ListView list = (ListView) home.findViewById(R.id.fragment_device_listview);
		waitUntil(5, () -> list.getAdapter() != null && list.getAdapter().getCount() >= 4); // two rows, the header and the footer
		assertEquals(2, Config.deviceList.size());
		assertEquals("FrontDoor", Config.deviceList.get(0).getNAME());
	}

	@Test
	public void wrongPasswordStaysOnTheLoginForm() throws Exception {
		LoginActivity login = launch();
		submitLogin(login, ACCOUNT, "wrong-pass");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertEquals(login.getString(R.string.login_loginFail), ShadowToast.getTextOfLatestToast());
	}
}
