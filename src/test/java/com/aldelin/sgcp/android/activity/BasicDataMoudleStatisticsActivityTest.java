/*
 * Drives the basic-data statistics screen for the household module, logged in as admin. The list
 * shows one row per organisation with its count, plus a total. A tap drills into an organisation's
 * children, back climbs one level and, from the top, leaves for the main tab screen. A row at grid
 * level, or a search, opens the module's web page. Before each test the screen is opened with the
 * module extra and given a second to load, so every test starts at the top level.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.BaseWebView;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.util.CommonVariable;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasicDataMoudleStatisticsActivityTest {

	private final AppDriver app = new AppDriver(System.out);

	@Before
	public void openHouseholdStatistics() {
		app.logIn("admin", "admin123");
		app.activity().startActivity(new Intent(app.activity(), BasicDataMoudleStatisticsActivity.class)
				.putExtra("moudle", householdModule()));
		app.settle();
		app.step("wait 1000");
	}

	/** The household module as the basic-data module list builds it. */
	static Moudle householdModule() {
		// HouseStaticActivityTest reuses this module to reach the same screen, which is why the
		// method is static and package-visible.
		Moudle moudle = new Moudle();
		moudle.setName("户籍人口");
		moudle.setClass(BaseWebView.class);
		moudle.setPath("/mobile/baseinfo/householdStaff.html");
		moudle.setmRequestMoudleName("householdStaff");
		return moudle;
	}

	/**
	 * Reads each row's type text and count through StatisticsScreens, rendered as "东湖街道 7; 南山街道 3;
	 * 总计 10"; the last row's total is the sum of the rows above it, 7 + 3 = 10.
	 */
	private String rows() {
		return StatisticsScreens.rows(app, "population_statistic_refreshlist", R.id.statisticsTypeItemId,
				R.id.allCountItemId);
	}

	@Test
	public void tappingAnOrganisationShowsItsChildrenAndBackClimbsALevel() {
		assertTrue(app.activity() instanceof BasicDataMoudleStatisticsActivity);
		assertEquals("东湖街道 7; 南山街道 3; 总计 10", rows());

		app.step("click 东湖街道");
		app.step("wait 1000");
		assertEquals("东湖社区 5; 湖滨社区 2; 总计 7", rows());
		// Drilling in also moves the shared current organisation, which later screens read.
		assertEquals("东湖街道", CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgName());

		app.step("back");
		app.step("wait 1000");
		assertTrue(app.activity() instanceof BasicDataMoudleStatisticsActivity);
		assertEquals("东湖街道 7; 南山街道 3; 总计 10", rows());

		app.step("back");
		assertTrue(app.activity() instanceof GuidanceByTabActivity);
	}

	@Test
	public void aGridRowOpensTheModulePageWithThePathOfOrganisations() {
		app.step("click 东湖街道");
		app.step("wait 1000");
		app.step("click 东湖社区");
		app.step("wait 1000");
		assertEquals("东湖第一网格 3; 东湖第二网格 2; 总计 5", rows());

		// At grid level a click opens BaseWebView instead of drilling down another level.
		app.step("click 东湖第一网格");
		assertTrue(app.activity() instanceof BaseWebView);
		@SuppressWarnings("unchecked")
		List<Organization> path = (List<Organization>) app.activity().getIntent().getSerializableExtra("selectOrg");
		// The path holds the street and the community but not the clicked grid, so it has two
		// entries.
		assertEquals(2, path.size());
		assertEquals("东湖街道", path.get(0).getOrgName());
		assertEquals("东湖社区", path.get(1).getOrgName());

		// The page asks for the current organisation; one without a level has an empty last part.
		WebView page = AppDriver.find(app.activity().getWindow().getDecorView(), WebView.class);
		// The page's bridge is registered under the name "aldelin".
		BaseWebView.JsBridge bridge = (BaseWebView.JsBridge) shadowOf(page).getJavascriptInterface("aldelin");
		Organization current = CommonVariable.CURRENTORGLIST.getCurrentOrg();
		// With the level set to null, getOrg ends in a trailing comma with nothing after it.
		current.setOrgLevel(null);
		assertEquals(current.getId() + "," + current.getOrgName() + ",", bridge.getOrg());
	}

	@Test
	public void searchOpensTheModulePageWithTheTypedValueAndAnEmptySearchStays() {
		// With the search field empty, the click stays on the statistics screen.
		app.step("click basedata_tv_search");
		assertTrue(app.activity() instanceof BasicDataMoudleStatisticsActivity);

		app.step("type basedata_edittext_search 张伟");
		app.step("click basedata_tv_search");
		assertTrue(app.activity() instanceof BaseWebView);
		assertEquals("张伟", app.activity().getIntent().getStringExtra("searchValue"));
		assertTrue(app.activity().getIntent().getBooleanExtra("optType", false));
	}
}
