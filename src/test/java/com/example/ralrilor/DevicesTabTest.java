/*
 * Drives the devices tab of HomeActivity: the device list, pull to refresh, adding a device by QR
 * code, the share offer for another account's device, and the device menu. Each home() call logs
 * in and builds HomeActivity from the intent the login started. row() maps a device position to
 * its adapter index past the header, and pull() fakes a finger dragging the list down. scan()
 * opens the capture screen, fires the preview surface's creation and feeds the camera one frame
 * holding a QR code; close() then ends that screen. Results are checked through toasts,
 * Config.deviceList and Cloud.
 */
package com.example.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldenor.ralrilor.R;
import com.example.choosephotos.ChoosePhotosActivity;
import com.example.choosevideo.ChooseVideoActivity;
import com.example.qr_codescan.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.camera.CameraManager;
import com.ralrilor.application.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Cloud;

/**
 * The devices tab: device list, pull to refresh, adding a device by its QR code, the
 * share request for another account's device, the device menu.
 */
public class DevicesTabTest extends AppTestBase {

	/**
	 * GARDEN belongs to account "neighbor1", as the share calls and pushes below use it; NEW is
	 * not on the account until a scan adds it.
	 */
	static final String FRONT = "7E3A10C4B2D90001", GARDEN = "7E3A10C4B2D90003", NEW = "7E3A10C4B2D90004";

	/**
	 * Runs before every test.
	 */
	@Before
	public void silentPhone() {
		// The host's part: a phone on silent, so the scan screen loads no beep (the JVM gives no
		// file descriptor of a raw resource).
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	// ---- jobs ----

	@Test
	public void listShowsNameSharedBadgeThumbnailAndGear() throws Exception {
		Cloud.requestShare(ACCOUNT, GARDEN);
		// The share is requested and accepted, so GARDEN becomes the account's third device.
		Cloud.answerShare("neighbor1", ACCOUNT, GARDEN, true);
		File thumb = new File(LoginActivity.PATH_APP + "/" + FRONT + "/thumbnail.png");
		thumb.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(thumb);
		// Writes FRONT's thumbnail as a 64 by 48 PNG where the row looks for it.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		HomeActivity home = home().get();
		ListView list = list(home);

		View front = row(list, 0), garden = row(list, 2);
		assertEquals(3, Config.deviceList.size());
		assertEquals("Device: FrontDoor", text(front, R.id.listview_item_device_txv_name));
		assertEquals("Device: GardenGate", text(garden, R.id.listview_item_device_txv_name));
		assertEquals(View.GONE, front.findViewById(R.id.listview_item_device_img_share).getVisibility());
		assertEquals(View.VISIBLE, garden.findViewById(R.id.listview_item_device_img_share).getVisibility());
		final ImageView snap = (ImageView) front.findViewById(R.id.listview_item_device_img_snap);
		// The row shows FRONT's thumbnail 32 pixels wide, half the 64 written; GARDEN has no file,
		// so its image never has that width.
		waitUntil(5, () -> width(snap.getDrawable()) == 32);
		assertFalse(width(((ImageView) garden.findViewById(R.id.listview_item_device_img_snap)).getDrawable()) == 32);

		garden.findViewById(R.id.listview_item_device_img_set).performClick();
		// The gear opens the device menu dialog, DlgIPCSet.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DlgIPCSet);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The file is on disk, so it is removed here.
		thumb.delete();
	}

	@Test
	public void pullToRefreshRelogsInAndShowsTheTime() throws Exception {
		HomeActivity home = home().get();
		ListView list = list(home);
		Cloud.requestShare(ACCOUNT, GARDEN);
		Cloud.answerShare("neighbor1", ACCOUNT, GARDEN, true);

		pull(list);
		// The refresh's login is over before its reply is handled: the list and its adapter still
		// agree on the rows (else the list's next layout throws).
		Thread.sleep(2500);
		assertEquals(list.getCount(), list.getAdapter().getCount());
		waitUntil(5, () -> home.getString(R.string.devicefragment_refreshOK).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, Config.deviceList.size());
		// The shared device at index 2 reports getOWN() "0".
		assertEquals("0", Config.deviceList.get(2).getOWN());
		// The header shows the refresh time in the form yyyy-MM-dd HH:mm:ss.
		assertTrue(text(list, R.id.listview_header_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Device: GardenGate", text(row(list, 2), R.id.listview_item_device_txv_name));
	}

	@Test
	public void addsTheScannedDeviceAndListsIt() throws Exception {
		ActivityController<HomeActivity> home = home();
		home.get().findViewById(R.id.fragment_device_v_add).performClick();
		// The code is the device id, "#", then a key; scanRejects shows that "#AAAAA" is refused
		// for NEW.
		ActivityController<MipcaActivityCapture> scan = scan(home.get(), NEW + "#H8N3C");
		waitUntil(10, () -> scan.get().isFinishing());
		close(scan);
		assertEquals(scan.get().getString(R.string.device_add), ShadowToast.getTextOfLatestToast());
		// The cloud now records the account as owner of NEW with "1".
		assertEquals("1", Cloud.own(ACCOUNT, NEW));

		home.pause().resume();
		// NEW is listed third and, being owned, shows no share badge.
		View row = row(list(home.get()), 2);
		assertEquals("Device: NewDoor", text(row, R.id.listview_item_device_txv_name));
		assertEquals(View.GONE, row.findViewById(R.id.listview_item_device_img_share).getVisibility());
	}

	@Test
	public void anotherAccountsDeviceOffersTheShareRequest() throws Exception {
		HomeActivity home = home().get();
		home.findViewById(R.id.fragment_device_v_add).performClick();
		ActivityController<MipcaActivityCapture> scan = scan(home, GARDEN + "#R2T6W");
		waitUntil(10, () -> shareOffer() != null);
		Dialog offer = shareOffer();
		// The offer's dialog_text explains that the device was added by another account.
		assertEquals(home.getString(R.string.camera_addby_other), text(offer.getWindow().getDecorView(), R.id.dialog_text));

		offer.findViewById(R.id.altdlgrequestshare_txv_sure).performClick();
		waitUntil(10, () -> scan.get().isFinishing());
		close(scan);
		assertEquals(home.getString(R.string.send_requestOk), ShadowToast.getTextOfLatestToast());
		String push = Cloud.pushesFor("neighbor1").get(0);
		// The request reaches the owner as a push naming the asking account in askAccount and the
		// device id.
		assertTrue(push.contains("<askAccount>" + ACCOUNT + "</askAccount>") && push.contains(GARDEN));
		// Asking for a share does not make the account an owner.
		assertNull(Cloud.own(ACCOUNT, GARDEN));
	}

	@Test
	public void deviceMenuOpensPhotosVideosAndSettingsOfItsDevice() throws Exception {
		HomeActivity home = home().get();
		View back = row(list(home), 1);
		// Options and screens pair by index: photos, videos, settings.
		int[] options = { R.id.ipc_set_linear1, R.id.ipc_set_linear2, R.id.ipc_set_linear4 };
		Class<?>[] screens = { ChoosePhotosActivity.class, ChooseVideoActivity.class, DerviceSettingActivity.class };
		for (int i = 0; i < options.length; i++) {
			back.findViewById(R.id.listview_item_device_img_set).performClick();
			Dialog menu = ShadowDialog.getLatestDialog();
			menu.findViewById(options[i]).performClick();
			assertFalse(menu.isShowing());
			// Each screen is started with the tapped row's position, 1, in its "position" extra.
			assertOpened(home, screens[i], 1);
		}
	}

	@Test
	public void firstRunGuideAddsByQrCodeThenOpensTheDeviceMenu() throws Exception {
		ActivityController<HomeActivity> home = home();
		View guide = home.get().findViewById(R.id.guidelayout), guide2 = home.get().findViewById(R.id.guidelayout2);
		assertEquals(View.VISIBLE, guide.getVisibility());
		home.get().findViewById(R.id.guidelayout_add).performClick();
		assertEquals(View.GONE, guide.getVisibility());
		ActivityController<MipcaActivityCapture> scan = scan(home.get(), NEW + "#H8N3C");
		waitUntil(10, () -> scan.get().isFinishing());
		close(scan);

		home.pause().resume();
		// Once a device is listed, the second guide shows on resume.
		assertEquals(View.VISIBLE, guide2.getVisibility());
		home.get().findViewById(R.id.guidelayout2_setting).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof GuideLayoutOfDlgIPCSet);
		menu.findViewById(R.id.ipc_set_linear4).performClick();
		// The settings intent started from the guide carries position 0.
		assertOpened(home.get(), DerviceSettingActivity.class, 0);
	}

	// ---- rules and error paths ----

	@Test
	public void refreshFailsWithoutTheCloudAndRefusesASecondPullWithinTheSecond() throws Exception {
		HomeActivity home = home().get();
		ListView list = list(home);
		Cloud.setReachable(false);
		// The second pull comes at once, so refresh_fast is the latest toast before the failed
		// refresh's refreshERR arrives.
		pull(list);
		pull(list);
		assertEquals(home.getString(R.string.devicefragment_refresh_fast), ShadowToast.getTextOfLatestToast());
		waitUntil(5, () -> home.getString(R.string.devicefragment_refreshERR).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the header time stays empty and the progress bar is hidden.
		assertEquals("", text(list, R.id.listview_header_time));
		assertEquals(View.GONE, list.findViewById(R.id.listview_header_progressbar).getVisibility());
	}

	@Test
	public void scanRejectsOtherTextWrongKeyAndNoCloud() throws Exception {
		HomeActivity home = home().get();
		String[] codes = { "http://example.org/" + NEW, NEW + "#AAAAA", NEW + "#H8N3C" };
		int[] toasts = { R.string.scan_gateway_qr, R.string.add_err, R.string.connect_err };
		for (int i = 0; i < codes.length; i++) {
			// Rounds 0 and 1 reach the cloud: text that is not a device code gets scan_gateway_qr,
			// a wrong key gets add_err; round 2 cannot reach it and gets connect_err.
			Cloud.setReachable(i < 2);
			home.findViewById(R.id.fragment_device_v_add).performClick();
			ActivityController<MipcaActivityCapture> scan = scan(home, codes[i]);
			waitUntil(10, () -> scan.get().isFinishing());
			close(scan);
			assertEquals(home.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		Cloud.setReachable(true);
		assertNull(Cloud.own(ACCOUNT, NEW));
		// Only the two seeded devices remain.
		assertEquals(2, Config.deviceList.size());
	}

	@Test
	public void declinedOfferSendsNothingAndAnIdleScanScreenCloses() throws Exception {
		HomeActivity home = home().get();
		home.findViewById(R.id.fragment_device_v_add).performClick();
		ActivityController<MipcaActivityCapture> scan = scan(home, GARDEN + "#R2T6W");
		waitUntil(10, () -> shareOffer() != null);
		shareOffer().findViewById(R.id.altdlgrequestshare_txv_cancel).performClick();
		// Declining finishes the scan screen at once and sends no push.
		assertTrue(scan.get().isFinishing());
		close(scan);
		assertTrue(Cloud.pushesFor("neighbor1").isEmpty());

		home.findViewById(R.id.fragment_device_v_add).performClick();
		ActivityController<MipcaActivityCapture> idle = scan(home, null);
		// The idle scan screen is still open after 4 minutes and finished after 5, so it closes
		// itself between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(idle.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(idle.get().isFinishing());
		close(idle);
	}

	// ---- helpers ----

	private static ActivityController<HomeActivity> home() throws Exception {
		LoginActivity login = launch();
		submitLogin(login, ACCOUNT, PASSWORD);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, intent).setup();
	}

	private static ListView list(Activity home) {
		return (ListView) home.findViewById(R.id.fragment_device_listview);
	}

	/** The row the devices tab makes for the device at position (the header comes first). */
	private static View row(ListView list, int position) throws Exception {
		waitUntil(5, () -> list.getAdapter() != null && list.getAdapter().getCount() > position + 2);
		return list.getAdapter().getView(position + 1, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int width(Drawable d) {
		// Returns -1 for null or any drawable that is not a BitmapDrawable.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** A finger pulls the top of the list down and lets go. */
	private static void pull(ListView list) {
		// The finger touches at y 10, moves to y 600 at 50 ms and lifts there at 100 ms: a
		// 590-pixel drag down.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, 600, 0));
	}

	/**
	 * Opens the scan screen that `from` started; the host plays the camera: the preview surface
	 * appears, then (unless text is null) the camera shows the QR code of text.
	 */
	private static ActivityController<MipcaActivityCapture> scan(Activity from, String text) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), intent.getComponent().getClassName());
		ActivityController<MipcaActivityCapture> c = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup();
		SurfaceView preview = (SurfaceView) c.get().findViewById(R.id.preview_view);
		// Firing surfaceCreated on the fake holder's callbacks stands in for the preview surface
		// appearing.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(preview.getHolder());
		if (text != null) {
			// The camera field of CameraManager is read by reflection to reach the opened Camera.
			Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
			Camera.Size size = camera.getParameters().getPreviewSize();
			// NV21: a white frame with the code in its luminance plane.
			byte[] frame = new byte[size.width * size.height * 3 / 2];
			Arrays.fill(frame, (byte) 255);
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
			for (int y = 0; y < 240; y++)
				for (int x = 0; x < 240; x++)
					if (code.get(x, y))
						frame[(y + 100) * size.width + x + 200] = 0;
			shadowOf(camera).invokePreviewCallback(frame);
		}
		return c;
	}

	private static void close(ActivityController<MipcaActivityCapture> scan) {
		// Runs the scan screen through pause, stop and destroy once it is done.
		scan.pause().stop().destroy();
	}

	/** The scan screen's offer to ask the owner for a share, once it shows. */
	private static Dialog shareOffer() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns the latest dialog only while it shows and has the offer's confirm button, else
		// null, so callers can poll it.
		return d != null && d.isShowing() && d.findViewById(R.id.altdlgrequestshare_txv_sure) != null ? d : null;
	}

	private static void assertOpened(Activity from, Class<?> screen, int position) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// An intent without the "position" extra reads -1 and fails the check.
		assertEquals(position, intent.getIntExtra("position", -1));
	}
}
