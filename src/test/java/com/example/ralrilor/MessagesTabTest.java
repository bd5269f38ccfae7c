package com.example.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldenor.ralrilor.R;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.Cloud;
import standin.Door;

/**
 * The messages tab: the day's cloud events of every device, another day from the date
 * picker, and the pictures of one event.
 */
public class MessagesTabTest extends AppTestBase {

	static final String FRONT = "7E3A10C4B2D90001";

	@Test
	public void todaysBellPressesAreListedNewestFirstWithTheirPictures() throws Exception {
		String first = Door.pressBell(FRONT);
		// Without the pause both presses could land in the same second and share one key, so the
		// count of two below would never be reached.
		Thread.sleep(1000); // an event's key holds its second
		String second = Door.pressBell(FRONT);
		ListView list = messages(loginToHome());
		// The adapter stays null until the cloud's answer is shown, so both conditions are polled
		// together.
		waitUntil(5, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View newest = list.getAdapter().getView(0, null, list);
		// Row 0 holds the later press, so the list is newest first.
		assertEquals("Device: FrontDoor\nTime: " + time(second), info(newest));
		assertEquals("Device: FrontDoor\nTime: " + time(first), info(list.getAdapter().getView(1, null, list)));
		ImageView pic = (ImageView) newest.findViewById(R.id.listview_item_message_img_type);
		// A width of 640 means the picture has been decoded into a bitmap; width returns -1 until
		// then.
		waitUntil(5, () -> width(pic.getDrawable()) == 640);
		assertEquals("", pic.getTag());
		// The loaded picture is also stored on disk, under the device's folder, as the event key
		// followed by 01.jpg.
		assertEquals(true, new File(LoginActivity.PATH_APP + "/" + FRONT, second + "01.jpg").isFile());
	}

	@Test
	public void pickingADayWithoutEventsShowsTheHint() throws Exception {
		Door.pressBell(FRONT);
		HomeActivity home = loginToHome();
		ListView list;
		// The day is picked while today's listing still waits for the cloud's answer.
		synchronized (ReflectionHelpers.getStaticField(Cloud.class, "LOCK")) {
			list = messages(home);
			home.findViewById(R.id.fragment_message_date).performClick();
			// Runs the queued main-looper work so the date picker fragment is actually added
			// before it is looked up.
			shadowOf(Looper.getMainLooper()).idle();
			DatePickerDialog picker = (DatePickerDialog) home.getSupportFragmentManager()
					.findFragmentByTag(FragmentMessage.DATEPICKER_TAG);
			// The month is zero-based here: 0 is January, which the date label shows as
			// 2020-01-15.
			picker.onDayOfMonthSelected(2020, 0, 15);
			picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
			Thread.sleep(500);
		}
		TextView hint = (TextView) home.findViewById(R.id.fragment_message_hint);
		waitUntil(5, () -> hint.getVisibility() == View.VISIBLE);
		// The list is hidden while the hint is shown.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("2020-01-15", ((TextView) home.findViewById(R.id.fragment_message_tv_date)).getText().toString());
	}

	@Test
	public void aRowOpensTheThreePicturesOfItsEvent() throws Exception {
		String t = Door.pressBell(FRONT);
		HomeActivity home = loginToHome();
		ListView list = messages(home);
		waitUntil(5, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).performClick();
		// Returns the activity the row click started, built from its intent.
		CloudPicActivity pics = next(home, CloudPicActivity.class);
		assertEquals("Time: " + time(t), ((TextView) pics.findViewById(R.id.cloud_pic_txv_time)).getText().toString());
		LinearLayout shown = (LinearLayout) pics.findViewById(R.id.cloud_pic_layout);
		waitUntil(5, () -> shown.getChildCount() == 3 && width(((ImageView) shown.getChildAt(0)).getDrawable()) == 640
				&& width(((ImageView) shown.getChildAt(1)).getDrawable()) == 640
				&& width(((ImageView) shown.getChildAt(2)).getDrawable()) == 640);
		// Each tag is the cloud key: device, then the event's first 8 digits (the day), then
		// /cloud/, then the 14-digit event time with 01, 02 or 03 and .jpg.
		for (int i = 0; i < 3; i++)
			assertEquals(FRONT + "/" + t.substring(0, 8) + "/cloud/" + t + "0" + (i + 1) + ".jpg", shown.getChildAt(i).getTag());
	}

	@Test
	public void keysOfAnotherShapeOrTypeAreSkipped() throws Exception {
		// Today's day, because only today's listing is loaded when the tab opens.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date()), cloud = FRONT + "/" + day + "/cloud/";
		// The keys are one file in a subfolder x, a 15-character name, the 16-character name
		// day+080001+01 with no extension, and names of types 02 and 03.
		String[] keys = { cloud + "x/" + day + "08000001.jpg", cloud + day + "0800000", cloud + day + "08000101",
				cloud + day + "08000202.jpg", cloud + day + "08000303.jpg" };
		for (String key : keys)
			Cloud.upload(key, new byte[] { 1 });
		ListView list = messages(loginToHome());
		// Only the 16-character name of type 01 under <devId>/<day>/cloud/ makes a row.
		waitUntil(5, () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// The one row comes from day+08000101: its first 14 digits give the time 08:00:01.
		assertEquals("Device: FrontDoor\nTime: " + time(day + "080001"), info(list.getAdapter().getView(0, null, list)));
	}

	private static ListView messages(HomeActivity home) {
		home.findViewById(R.id.home_v_message).performClick();
		// Lets the fragment switch commit so the list view exists.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) home.findViewById(R.id.fragment_message_listview);
	}

	private static String info(View row) {
		return ((TextView) row.findViewById(R.id.listview_item_message_txv_info)).getText().toString();
	}

	/** yyyyMMddHHmmss as the rows show it. */
	private static String time(String t) {
		// Splits the 14 digits into groups; for example, 20200115083005 becomes 2020-01-15
		// 08:30:05.
		return t.replaceAll("(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)", "$1-$2-$3 $4:$5:$6");
	}

	private static int width(Drawable d) {
		// Null or any non-bitmap drawable fails instanceof and gives -1, so a poll on 640 keeps
		// waiting.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}
}
