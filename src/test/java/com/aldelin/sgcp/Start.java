package com.aldelin.sgcp;

import android.graphics.Color;
import android.os.Environment;

import com.aldelin.sgcp.android.activity.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start command (see README): runs the app from its launcher with the server replacement up,
 * plays the steps file given as -Dsteps, prints each screen and saves -Dpng (default screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN")   // a Chinese device, as the app's users have
public class Start {

	@Test
	public void run() throws Exception {
		ShadowAudioRecord.setSource(AppDriver.MICROPHONE);
		AppDriver driver = new AppDriver(System.out);
		// The device's gallery: one green picture in the camera folder.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.png");
		picture.getParentFile().mkdirs();
		try (OutputStream stream = new FileOutputStream(picture)) {
			AppDriver.picture(Color.rgb(60, 160, 90), stream);
		}
		driver.launch(LaunchActivity.class);
		System.out.println(driver.screen());
		String steps = System.getProperty("steps");
		if (steps != null) {
			for (String line : Files.readAllLines(Paths.get(steps))) {
				if (line.trim().isEmpty() || line.trim().startsWith("#")) {
					continue;
				}
				System.out.println("> " + line.trim());
				driver.step(line);
				System.out.println(driver.screen());
			}
		}
		String png = System.getProperty("png", "screen.png");
		driver.screenshot(png);
		System.out.println("screen saved to " + png);
	}
}
