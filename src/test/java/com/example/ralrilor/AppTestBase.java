package com.example.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.eldenor.ralrilor.R;
import com.ralrilor.application.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app from its start in Robolectric on the stand-ins of stubs/. Every test class extends
 * this one, so that all share one Robolectric configuration (the native library binds to one
 * class loader).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	public static final String ACCOUNT = "homeowner";
	public static final String PASSWORD = "door2468";

	@Before
	public void resetAppState() throws Exception {
		Config.deviceList.clear();
		standin.Cloud.reset();
		Context app = RuntimeEnvironment.getApplication();
		// The host's part: the phone's identity and its battery settings.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(app.getPackageName(), true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Native graphics aborts the JVM when two threads make its first image decode at once:
		// the first one happens here, on the main thread.
		File f = File.createTempFile("host", ".png");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		BitmapFactory.decodeFile(f.getPath());
		f.delete();
	}

	/** Idles the main looper until the condition holds, for at most the given seconds. */
	public static void waitUntil(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Builds the activity that `from` started last, and checks its class. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Launches LauchActivity as the manifest does; with no stored login it ends on the login form. */
	public static LoginActivity launch() {
		LauchActivity lauch = Robolectric.buildActivity(LauchActivity.class).setup().get();
		// The splash fades in for one second, then hands over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return next(lauch, LoginActivity.class);
	}

	/** Logs in on the form and waits for the next screen to be started (or a toast). */
	public static void submitLogin(LoginActivity login, String account, String password) throws Exception {
		((EditText) login.findViewById(R.id.login_edt_account)).setText(account);
		((EditText) login.findViewById(R.id.login_edt_password)).setText(password);
		ShadowToast.reset();
		login.findViewById(R.id.login_btn_login).performClick();
		waitUntil(10, () -> shadowOf(login).peekNextStartedActivity() != null
				|| ShadowToast.getLatestToast() != null);
	}

	/** Starts the push service that the login asked for, as the system would. */
	public static pushService startPushService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(pushService.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(pushService.class, intent).create().startCommand(0, 1).get();
	}

	/** From the app's start to the home screen with the seeded account. */
	public static HomeActivity loginToHome() throws Exception {
		LoginActivity login = launch();
		submitLogin(login, ACCOUNT, PASSWORD);
		return next(login, HomeActivity.class);
	}
}
