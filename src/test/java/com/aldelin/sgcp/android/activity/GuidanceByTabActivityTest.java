/*
 * Tests the main tabbed screen after login. Switching tabs changes the title. The tab set depends
 * on the user's organisation type. The drawer picks a child organisation and a breadcrumb returns
 * to the parent. Module icons open their screens, the settings change the profile and the
 * password, and the survey tab leads to the user's events. JUnit builds a new instance for each
 * test, so each test gets its own driver from the field.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.CommonVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GuidanceByTabActivityTest {

	private final AppDriver app = new AppDriver(System.out);

	/**
	 * The cast fails with ClassCastException if the login ends on some screen other than the
	 * tabbed one.
	 */
	private GuidanceByTabActivity logIn(String account, String password) {
		app.logIn(account, password);
		return (GuidanceByTabActivity) app.activity();
	}

	/** Draws the screen frame by frame, as the display would, so the drawer's slide runs to its end. */
	private void drawFrames() {
		// 50 rounds of drawing followed by 20 ms of main-looper idle move the drawer through 1
		// second of animation. createBitmap throws if the decor view has zero width or height, so
		// the view must already have been laid out.
		View decor = app.activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 50; i++) {
			decor.draw(new Canvas(bitmap));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/**
	 * Reads the tv_tab_title of each tab in order and joins them with spaces; trim drops the last
	 * trailing space, giving for example "工作台 办公 互动 便民".
	 */
	private String tabTexts() {
		ViewGroup tabs = (ViewGroup) app.find("bottomHostLayoutId");
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			texts.append(((TextView) tabs.getChildAt(i).findViewById(R.id.tv_tab_title)).getText()).append(' ');
		}
		return texts.toString().trim();
	}

	@Test
	public void switchingTabsChangesTheTitle() {
		logIn("admin", "admin123");
		TextView title = (TextView) app.find("guidance_title");
		((View) app.find("互动").getParent()).performClick();
		app.settle();
		assertEquals("互动交流", title.getText().toString());
		app.find("收件箱");
		((View) app.find("工作台").getParent()).performClick();
		app.settle();
		assertEquals("工作台", title.getText().toString());
		app.find("事件办理");
		((View) app.find("互动").getParent()).performClick();
		app.settle();
		// After going to the workbench and back, the interaction list is expected to hold three
		// entries.
		assertEquals(3, ((ListView) app.find("interaction_list")).getAdapter().getCount());
	}

	@Test
	public void aFunctionalDepartmentUserGetsTheTabSetWithoutTheSurvey() {
		logIn("minzheng", "minzheng123");
		assertEquals("职能部门", CommonVariable.currentUser.getOrganization().getOrgType().getDisplayName());
		assertEquals("工作台 办公 互动 便民", tabTexts());
	}

	@Test
	public void theDrawerChoosesAChildOrgAndABreadcrumbGoesBack() {
		GuidanceByTabActivity main = logIn("admin", "admin123");
		assertEquals("工作台 办公 概况 互动 便民", tabTexts());
		TextView currentOrg = (TextView) app.find("left_select_current_org");
		assertEquals("当前机构：城东区", currentOrg.getText().toString());

		app.step("click guidance_icon");
		// The drawer is drawn to the end of its slide before isDrawerOpen is checked.
		drawFrames();
		assertTrue(main.drawerLayout.isDrawerOpen(GravityCompat.START));
		app.step("click 东湖街道");
		app.step("wait 1000");
		assertEquals("当前机构：东湖街道", currentOrg.getText().toString());
		assertEquals("东湖街道", CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgName());
		app.find("东湖社区");
		app.find("湖滨社区");

		// The breadcrumb layout is looked up before the click that returns to 城东区.
		ViewGroup crumbs = (ViewGroup) app.find("left_left_selected_layout");
		app.step("click select_current_org_line");
		app.step("wait 1000");
		assertEquals("当前机构：城东区", currentOrg.getText().toString());
		// Back at the root organisation, the first breadcrumb group has no children left.
		assertEquals(0, ((ViewGroup) crumbs.getChildAt(0)).getChildCount());
		app.find("南山街道");
		// Going back in the drawer leaves the main activity running.
		assertFalse(main.isFinishing());
	}

	@Test
	public void aModuleForwardedByTheStatisticsScreenOpensItsGridScreen() {
		logIn("admin", "admin123");
		((View) app.find("待办事项").getParent()).findViewById(R.id.moudle_icon1).performClick();
		app.step("wait 1000");
		assertTrue(app.activity() instanceof com.aldelin.sgcp.android.activity.issue.activity.PendingIssuesActivity);
	}

	@Test
	public void theSettingsChangeTheProfileAndThePassword() {
		logIn("admin", "admin123");
		app.step("click guidance_set");
		app.step("click userinfo_relative");
		app.step("wait 1000");
		app.step("type update_mobilephone 13900001111");
		app.step("click update_confirm");
		app.step("wait 1000");
		// The profile change is confirmed by its toast before the password is changed.
		assertEquals("用户信息修改成功！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		app.step("click setting_basic_safe");
		app.step("click setting_safe_text_password");
		app.step("type update_pwd_current admin123");
		app.step("type update_pwd_new Admin456a");
		app.step("type update_pwd_confirm Admin456a");
		app.step("click update_confirm");
		app.step("wait 1000");
		assertEquals("密码修改成功,请重新登录", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof LoginActivity);
		assertNull(CommonVariable.msgNum);   // the last user's unread counts go with the user
		// After the password change the test switches to the password form, so the new password is
		// what logs in.
		app.step("click 密码登录");
		app.step("type accounts admin");
		app.step("type password Admin456a");
		app.step("click sign_in_button");
		app.step("wait 2000");
		assertTrue(app.activity() instanceof GuidanceByTabActivity);
		assertEquals(1, CommonVariable.INSTANT_MSG_COUNT);   // asked for once the main screen starts

		// The server's store is shared by the tests of this run: the seed password goes back.
		app.step("click guidance_set");
		app.step("click setting_basic_safe");
		app.step("click setting_safe_text_password");
		app.step("type update_pwd_current Admin456a");
		app.step("type update_pwd_new admin123");
		app.step("type update_pwd_confirm admin123");
		app.step("click update_confirm");
		app.step("wait 1000");
		assertTrue(app.activity() instanceof LoginActivity);
	}

	@Test
	public void theSurveyTabShowsTheAreaCountsAndOpensMyEvents() {
		// wangli's tab set includes 概况, the survey tab.
		logIn("wangli", "wangli123");
		((View) app.find("概况").getParent()).performClick();
		app.step("wait 1500");
		app.find("东湖社区");
		app.find("更多数据");
		// The my-events entry on the survey opens MyEventListActivity.
		app.step("click layout_my_event");
		assertTrue(app.activity() instanceof com.aldelin.sgcp.android.activity.issue.activity.MyEventListActivity);
	}
}
