/*
 * Tests the launch and login flow. It covers the first-run guidance pages, the first login leading
 * to gesture setup, a later login by gesture, five wrong gestures falling back to the form, the
 * form's checks, and the server address dialog. The stored state lives in the shared preferences
 * named LoginActivity and LaunchActivity. startAtLogin marks the first run as done so that a
 * launch lands on the login screen.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.http.ServerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver(System.out);
	}

	/**
	 * The preferences file, opened in mode 0 (MODE_PRIVATE), from which the tests read lockKey,
	 * haveLock, host and port.
	 */
	private SharedPreferences loginPreferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LoginActivity", 0);
	}

	/**
	 * commit writes firstRun=false synchronously before the launch, so the guidance pages are
	 * skipped; without it, a launch opens FirstGuidanceActivity, as the first test shows.
	 */
	private AppDriver startAtLogin() {
		RuntimeEnvironment.getApplication().getSharedPreferences("LaunchActivity", 0).edit()
				.putBoolean("firstRun", false).commit();
		return app.launch(LaunchActivity.class);
	}

	/**
	 * The privacy box must be ticked, or the sign-in only shows the agreement toast checked in
	 * formErrorsStopTheLogin.
	 */
	private void logIn(String account, String password) {
		app.step("type accounts " + account);
		app.step("type password " + password);
		app.step("click privacy_agreement");
		app.step("click sign_in_button");
	}

	/**
	 * The same pattern is drawn twice, once to set it and once to confirm it, and is stored as
	 * lockKey "01258".
	 */
	private void firstLoginWithGesture() {
		startAtLogin();
		logIn("admin", "admin123");
		assertTrue(app.waitForScreen(LockSetupActivity.class));
		app.step("pattern lock_setup_pattern 01258");
		app.step("pattern lock_setup_pattern 01258");
		assertTrue(app.activity() instanceof GuidanceByTabActivity);
	}

	@Test
	public void firstRunShowsGuidancePagesWhoseLastPageOpensLogin() {
		// Two swipes and a tap stay on the guidance pages; only the tap after the third swipe, on
		// the last page, opens login.
		app.launch(LaunchActivity.class);
		assertTrue(app.activity() instanceof FirstGuidanceActivity);
		app.step("swipe");
		app.step("swipe");
		app.step("tap");
		assertTrue(app.activity() instanceof FirstGuidanceActivity);
		app.step("swipe");
		app.step("tap");
		app.settle();
		assertTrue(app.activity() instanceof LoginActivity);

		// A second launch with a fresh driver goes straight to login, because finishing the
		// guidance recorded the first run.
		assertTrue(new AppDriver(System.out).launch(LaunchActivity.class).activity() instanceof LoginActivity);
	}

	@Test
	public void firstLoginSetsUpTheGestureAndTheGestureLogsInLater() {
		firstLoginWithGesture();
		assertEquals("01258", loginPreferences().getString("lockKey", null));
		assertTrue(loginPreferences().getBoolean("haveLock", false));
		assertEquals("admin", CommonVariable.currentUser.getUserName());
		assertEquals("城东区", CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgName());

		CommonVariable.currentUser = null;
		AppDriver later = new AppDriver(System.out).launch(LaunchActivity.class);
		assertTrue(later.activity() instanceof LoginActivity);
		assertEquals(View.VISIBLE, later.find("lock_layout").getVisibility());
		later.step("pattern lock_pattern 01258");
		assertTrue(later.waitForScreen(GuidanceByTabActivity.class));
		assertEquals("admin", CommonVariable.currentUser.getUserName());
	}

	@Test
	public void fiveWrongGesturesFallBackToTheFormAndAPasswordLoginOpensTheMainScreen() {
		firstLoginWithGesture();
		AppDriver later = new AppDriver(System.out).launch(LaunchActivity.class);
		// Four wrong patterns keep the lock visible and the alarm counts them; the fifth hides the
		// lock layout and shows the form.
		for (int i = 1; i <= 4; i++) {
			later.step("pattern lock_pattern 0367");
			assertEquals(View.VISIBLE, later.find("lock_layout").getVisibility());
		}
		assertEquals("手势密码错误，已错误4次", ((TextView) later.find("lock_alarm")).getText().toString());
		later.step("pattern lock_pattern 0367");
		assertEquals(View.GONE, later.find("lock_layout").getVisibility());

		later.step("type accounts admin");
		later.step("type password admin123");
		later.step("click sign_in_button");
		assertTrue(later.waitForScreen(GuidanceByTabActivity.class));
	}

	@Test
	public void formErrorsStopTheLogin() {
		startAtLogin();
		// The privacy check comes before the empty-field checks: with the box unticked, only the
		// toast appears.
		app.step("click sign_in_button");
		assertEquals("请先勾选同意用户隐私协议", ShadowToast.getTextOfLatestToast());

		app.step("click privacy_agreement");
		app.step("click sign_in_button");
		assertEquals("此项不能为空", ((TextView) app.find("accounts")).getError().toString());
		assertEquals("此项不能为空", ((TextView) app.find("password")).getError().toString());

		app.step("type accounts admin");
		// "adm" has 3 characters, fewer than the 5 the form requires.
		app.step("type password adm");
		app.step("click sign_in_button");
		assertEquals("密码长度不能少于5位", ((TextView) app.find("password")).getError().toString());

		app.step("type password wrong-password");
		app.step("click sign_in_button");
		// Polls up to 100 times at 100 ms, 10 seconds in all, for the server's rejection to set
		// the error.
		for (int i = 0; i < 100 && ((TextView) app.find("password")).getError() == null; i++) {
			app.waitFor(100);
		}
		assertTrue(app.activity() instanceof LoginActivity);
		assertEquals("用户名或密码错误", ((TextView) app.find("password")).getError().toString());
	}

	@Test
	public void serverAddressDialogKeepsOpenOnAnEmptyFieldAndSavesHostAndPort() {
		// The shared static host is saved so that the finally block can restore it for the tests
		// that follow.
		String host = ServerConfig.host;
		startAtLogin();
		try {
			app.step("menu login_action_ip");
			// No text follows the id, so the field stays empty and the dialog stays open with its
			// toast.
			app.step("type ipAddress");
			app.step("click 确定");
			assertEquals("服务器地址不能为空", ShadowToast.getTextOfLatestToast());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());

			app.step("type ipAddress localhost");
			app.step("type ipPort");
			app.step("click 确定");
			assertEquals("端口不能为空", ShadowToast.getTextOfLatestToast());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());

			// The port of the server the driver started.
			app.step("type ipPort " + AppDriver.server().port());
			app.step("click 确定");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("localhost", loginPreferences().getString("host", null));
			assertEquals(AppDriver.server().port(), loginPreferences().getInt("port", 0));
			assertEquals("localhost", ServerConfig.host);

			// A login against the saved address reaches gesture setup.
			logIn("wangli", "wangli123");
			assertTrue(app.waitForScreen(LockSetupActivity.class));
		} finally {
			ServerConfig.host = host;
		}
	}
}
