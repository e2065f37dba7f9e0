/*
 * Checks the area survey screen as the user wangli. Its seven count fields show the organisation's
 * name and counts. Leaving it for the population statistics and coming back must neither add a
 * second survey fragment nor change the counts. A failed load shows a toast and leaves the fields
 * empty. setUp gives each test a new driver that is already logged in, and every test then opens
 * the screen itself.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.android.fragment.AreaSurveyMoudleFragment;
import com.aldelin.sgcp.util.http.ServerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AreaSurveyMoudleActivityTest {

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver(System.out);
		app.logIn("wangli", "wangli123");
	}

	/**
	 * Joins the texts of the seven fields in this order with single spaces, for example "东湖社区 4 7
	 * 5 2 1 2". The first field gets no leading space because the builder is still empty; an id
	 * that is not a TextView fails the cast.
	 */
	private String counts() {
		StringBuilder text = new StringBuilder();
		for (String id : new String[] {"statisticsTypeId", "houseCountId", "peopleCountId", "householdStaffCountId",
				"floatingPopulationCountId", "rentalHouseCountId", "rentalPeopleCountId"}) {
			text.append(text.length() == 0 ? "" : " ").append(((android.widget.TextView) app.find(id)).getText());
		}
		return text.toString();
	}

	/**
	 * Counts only the survey fragments held by the current activity's support fragment manager; a
	 * result of 2 would mean that coming back added a fragment.
	 */
	private long surveyFragments() {
		return ((FragmentActivity) app.activity()).getSupportFragmentManager().getFragments().stream()
				.filter(fragment -> fragment instanceof AreaSurveyMoudleFragment).count();
	}

	@Test
	public void showsTheOrganisationsCountsOnceAcrossResumes() {
		app.activity().startActivity(new Intent(app.activity(), AreaSurveyMoudleActivity.class));
		app.settle();
		// The wait gives the count request time to answer before the fields are read.
		app.step("wait 1000");
		assertTrue(app.activity() instanceof AreaSurveyMoudleActivity);
		assertEquals("东湖社区 4 7 5 2 1 2", counts());

		app.activity().startActivity(new Intent(app.activity(), PopulationStaticActivity.class));
		app.settle();
		// Finishing the statistics activity returns to the survey activity, so that activity
		// resumes without being created again.
		app.activity().finish();   // the statistics' own back key pops its (empty) fragment stack
		app.step("wait 1000");
		assertTrue(app.activity() instanceof AreaSurveyMoudleActivity);
		assertEquals(1, surveyFragments());
		assertEquals("东湖社区 4 7 5 2 1 2", counts());
	}

	@Test
	public void aFailedLoadSaysSoAndShowsNoCounts() {
		// The shared static port is saved so that the finally block can put it back.
		String port = ServerConfig.port;
		// Port 1 makes the load fail, which is the case the toast assertion expects.
		ServerConfig.port = "1";
		try {
			app.activity().startActivity(new Intent(app.activity(), AreaSurveyMoudleActivity.class));
			app.settle();
			app.step("wait 1000");
		} finally {
			// The port is restored even if a step throws, so later requests in this run use the
			// real port; the failed load has already run during the wait.
			ServerConfig.port = port;
		}
		assertTrue(ShadowToast.showedToast("数据加载失败"));
		// An empty type field shows that no counts were written after the failure.
		assertEquals("", ((android.widget.TextView) app.find("statisticsTypeId")).getText().toString());
	}
}
