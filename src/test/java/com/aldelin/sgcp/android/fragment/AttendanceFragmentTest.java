/*
 * Exercises clock-in and clock-out on the attendance screen against the shared test server. Before
 * each test the position is fixed through two system properties, external storage is pointed at
 * the app's storage root, and today's punches are removed so every test starts with none for
 * today; then the user logs in and opens the screen. Tests then read the server's punch records,
 * look for a camera request among the started activities, or watch for uncaught exceptions after
 * leaving the screen.
 */
package com.aldelin.sgcp.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.android.activity.AttendanceActivity;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.StoragePaths;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttendanceFragmentTest {

	private final AppDriver app = new AppDriver(System.out);

	/** Logs in as wangli (whose position the location service keeps) and opens the attendance screen. */
	@Before
	public void openAttendance() {
		System.setProperty("amap.latitude", "30.2802");
		System.setProperty("amap.longitude", "120.1633");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// StoragePaths fixes its root when first loaded: external storage stays there for the photos.
		ShadowEnvironment.setExternalStorageDirectory(new File(StoragePaths.STORAGE_ROOT_DIR).getParentFile().toPath());
		String today = LocalDate.now().toString();
		// Without this, a punch left by an earlier test, or the one the refusal test adds, would
		// make the next clock-in be refused.
		AppDriver.server().punches().removeIf(punch -> punch.get("day").getAsString().equals(today));

		app.logIn("wangli", "wangli123");
		app.step("wait 500");
		app.activity().startActivity(new Intent(app.activity(), AttendanceActivity.class));
		app.settle();
	}

	@After
	public void clearPosition() {
		// System properties hold for the whole JVM, so they are cleared to keep the fixed position
		// out of other tests.
		System.clearProperty("amap.latitude");
		System.clearProperty("amap.longitude");
	}

	/** The camera request among the activities started so far, or null. */
	private ShadowActivity.IntentForResult cameraRequest() {
		ShadowActivity.IntentForResult started;
		// Draining the queue consumes every entry up to the match, so a second call only sees
		// requests started after the first one.
		while ((started = shadowOf(app.activity()).getNextStartedActivityForResult()) != null) {
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
				return started;
			}
		}
		return null;
	}

	/** The driver's camera has answered the screen's request with a photo: lets the upload go on. */
	private void takePhoto() {
		app.settle();
	}

	private JsonObject todaysPunch() {
		for (JsonObject punch : AppDriver.server().punches()) {
			// Matches both the logged-in user and today's date; the result is null when no punch
			// exists yet.
			if (punch.get("userId").getAsString().equals(CommonVariable.currentUser.getId())
					&& punch.get("day").getAsString().equals(LocalDate.now().toString())) {
				return punch;
			}
		}
		return null;
	}

	@Test
	public void clockInAndClockOutEachSendAPhotoAndThePosition() throws IOException {
		app.step("click tv_sign_in");
		app.step("wait 500");
		takePhoto();
		app.step("wait 4000");
		assertEquals("打卡成功！", ShadowToast.getTextOfLatestToast());
		JsonObject punch = todaysPunch();
		// The position is stored as latitude and longitude joined by a comma, as set in the two
		// properties.
		assertEquals("30.2802,120.1633", punch.get("firstPosition").getAsString());
		assertTrue(punch.get("firstImg").getAsString().startsWith("/uploadFile/"));

		app.step("click tv_sign_back");
		takePhoto();
		app.step("wait 4000");
		assertEquals("打卡成功！", ShadowToast.getTextOfLatestToast());
		// This checks the object read after clock-in, so it holds only if the server updates the
		// stored punch in place.
		assertEquals("30.2802,120.1633", punch.get("lastPosition").getAsString());
		assertTrue(punch.get("lastImg").getAsString().startsWith("/uploadFile/"));
	}

	@Test
	public void leavingTheScreenAfterTheUploadBreaksNothing() {
		List<Throwable> uncaught = new ArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from any thread once the screen is left; the previous handler is
		// restored in finally so later tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			app.step("click tv_sign_in");
			assertEquals("上传图片成功！", ShadowToast.getTextOfLatestToast());
			app.step("back");
			app.step("wait 4000");
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals(new ArrayList<Throwable>(), uncaught);
	}

	@Test
	public void theServerRefusesASecondClockInOnTheSameDayBeforeThePhoto() {
		JsonObject punch = new JsonObject();
		punch.addProperty("userId", CommonVariable.currentUser.getId());
		punch.addProperty("day", LocalDate.now().toString());
		punch.addProperty("firstTime", LocalDate.now() + " 08:30:00");
		AppDriver.server().punches().add(punch);

		app.step("click tv_sign_in");
		app.step("wait 500");
		assertEquals("今日已打卡，不必重复打卡！", ShadowToast.getTextOfLatestToast());
		// The refusal comes before the camera is asked for, so no image-capture request was
		// started.
		assertNull(cameraRequest());
	}
}
