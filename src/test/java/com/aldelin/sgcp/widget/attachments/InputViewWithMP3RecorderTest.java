/*
 * Robolectric tests of the recorder input inside the attachment host screen. setUp points external
 * storage at the parent of the app's storage root, feeds the shadow microphone a paced sine tone
 * and collects every MediaPlayer created. record() drives the recorder's buttons and waits for the
 * encoding thread, so the MP3 exists before it is read. The tests check the encoded file, its list
 * row, playback and removal, and that only a server recording's id is reported on delete.
 */
package com.aldelin.sgcp.widget.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class InputViewWithMP3RecorderTest {

	private AppDriver app;
	private AttachmentHostActivity host;
	/**
	 * Filled by the create listener set in setUp; the last entry is the player started by the play
	 * button.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	/** The microphone: a 440 Hz tone delivered at the rate a 44.1 kHz device delivers it. */
	private static class Tone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Sample index kept across reads, so each call continues the wave where the last one
		 * stopped.
		 */
		private long sample;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			for (int i = 0; i < size; i++) {
				// Amplitude 8000 out of the 32767 a short can hold; sample n has phase
				// 2π·440·n/44100.
				data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100));
			}
			try {
				// Sleeps as long as the samples would take live, e.g. 100 ms for 4410 samples;
				// below 45 samples the integer division gives 0 ms.
				Thread.sleep(size * 1000L / 44100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}

	@Before
	public void setUp() {
		// The device's storage is where the app's storage paths point (they are fixed when first read).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The parent of the storage root becomes the external storage directory, so the root sits
		// inside it.
		ShadowEnvironment.setExternalStorageDirectory(new File(StoragePaths.STORAGE_ROOT_DIR).getParentFile().toPath());
		ShadowAudioRecord.setSource(new Tone());
		// Every media source reports a length of 1000 ms and prepares with no delay, so playback
		// can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		app = new AppDriver(System.out);
		app.logIn("admin", "admin123");
		app.activity().startActivity(new Intent(app.activity(), AttachmentHostActivity.class));
		app.settle();
		host = (AttachmentHostActivity) app.activity();
	}

	@After
	public void tearDown() {
		// Removes the tone so it does not feed recordings in later tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordsAnMp3ThatIsListedPlayedAndDeleted() throws Exception {
		File mp3 = record();
		byte[] bytes = Files.readAllBytes(mp3.toPath());
		assertTrue(mp3.getName(), mp3.getName().endsWith(".mp3"));
		// MPEG audio frame sync is eleven set bits: the whole first byte and the top three bits of
		// the second, so the file begins with a frame.
		assertTrue("MP3 frame sync", (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xe0) == 0xe0);
		// The counter label shows the number of recordings, here 1.
		assertEquals("1", text(host.findViewById(R.id.inputrecoder_num)));
		assertEquals("recoder.mp3", text(row(0).findViewById(R.id.audio_name)));

		row(0).findViewById(R.id.audio_more_icon).performClick();
		app.step("click recorder_play");
		// While playing, the play control's label reads 停止 and the newest player reports that it
		// is playing.
		assertEquals("停止", text(app.find("recorder_play")));
		assertTrue(players.get(players.size() - 1).isPlaying());

		app.step("click recorder_remove");
		assertFalse(mp3.exists());
		// With no recordings the counter label is empty rather than 0.
		assertEquals("", text(host.findViewById(R.id.inputrecoder_num)));
		assertTrue(host.form().contentInput.getRecorders().isEmpty());
	}

	@Test
	public void deletingAServerRecordingAsksTheServerOnceAndOnlyForIt() throws Exception {
		File upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.mp3");
		// Four bytes that start with a frame header; the length of 4 checked below shows the
		// cached copy is the same file.
		Files.write(upload.toPath(), new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, 0x00});
		String stored = new HttpSender(host, HttpClientManager.getInstance().getHttpClient(),
				host.getString(R.string.action_upload_file), null, Collections.singletonList(upload), false, true, null)
				.doPost();
		AttachFile serverRecording = new AttachFile();
		serverRecording.setId("5");
		serverRecording.setFileName("old.mp3");
		serverRecording.setFileActualUrl(stored);
		// Loading a server recording that has an id and a URL makes the input download it into the
		// recording cache under its file name.
		host.form().contentInput.loadAttachFiles(Collections.singletonList(serverRecording));
		app.waitFor(1000);
		assertEquals(4, new File(StoragePaths.RECORDING_CACHE_DIR + "old.mp3").length());

		row(0).findViewById(R.id.audio_more_icon).performClick();
		app.step("click recorder_remove");
		app.waitFor(300);
		// Removing the server recording reports its id once.
		assertEquals(Collections.singletonList("5"), host.form().deletedIds);

		// A new local recording takes row 0, and removing it must leave the reported ids
		// unchanged.
		record();
		row(0).findViewById(R.id.audio_more_icon).performClick();
		app.step("click recorder_remove");
		app.waitFor(300);
		assertEquals(Collections.singletonList("5"), host.form().deletedIds);
		assertTrue(host.form().contentInput.getRecorders().isEmpty());
	}

	/** Opens the recorder, records half a second and stops; answers the finished MP3 file. */
	private File record() throws InterruptedException {
		app.step("click inputrecorder_icon_btn");
		app.step("click uvMeter");
		// Real time is needed, since the tone source only delivers samples as fast as a live
		// device would.
		Thread.sleep(500);
		app.step("click uvMeter");
		// Waits up to 5 s for each thread named DataEncodeThread so the MP3 is complete; if none
		// is running, nothing is waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("DataEncodeThread")) {
				thread.join(5000);
			}
		}
		app.settle();
		List<com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer> recorders = host.form().contentInput.getRecorders();
		// The newest recorder is last in the list.
		return recorders.get(recorders.size() - 1).getOutputFile();
	}

	private View row(int position) {
		ListView list = (ListView) host.findViewById(R.id.inputrecorder_list);
		return list.getChildAt(position);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
