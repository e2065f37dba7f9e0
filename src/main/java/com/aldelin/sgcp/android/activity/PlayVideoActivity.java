/*
 * Plays the video at the URI in the "path" extra with standard playback controls and closes itself
 * when playback ends.
 */
package com.aldelin.sgcp.android.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.aldelin.sgcp.R;

public class PlayVideoActivity extends Activity {
	private VideoView videoView;
	private String videoPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_video);
		videoView = (VideoView) findViewById(R.id.videoView);
		videoPath = getIntent().getStringExtra("path");
		// Uri.parse needs a non-null string, so the activity must be started with the "path"
		// extra.
		Uri uri = Uri.parse(videoPath);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(uri);
		videoView.start();
		videoView.requestFocus();
		videoView.setOnCompletionListener(new VideoCompletionListener());
	}
	
	/**
	 * Finishing on completion returns to the previous screen without the user doing anything.
	 */
	class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			finish();
		}
	}
}
