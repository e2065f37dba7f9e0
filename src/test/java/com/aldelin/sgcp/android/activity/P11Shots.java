package com.aldelin.sgcp.android.activity;

import static com.aldelin.sgcp.android.activity.RegisterScreens.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.veteran.VeteranListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P11Shots {
	static void dump(View v, String indent) {
		System.out.println(indent + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility());
		if (v instanceof ViewGroup && indent.length() < 30) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
	@Test
	public void shots() throws Exception {
		AppDriver app = RegisterScreens.openList(VeteranListActivity.class);
		app.waitFor(500);
		dump(app.activity().getWindow().getDecorView(), "");
		app.screenshot("/tmp/p11-1-vlist.png");
	}
}
