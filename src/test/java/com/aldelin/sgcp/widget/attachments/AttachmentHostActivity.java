/*
 * Builds a one-screen form for the attachment widgets: onCreate attaches a single HostFragment on
 * first creation, and form() hands that fragment to callers so they can reach its widgets and
 * fields. The fragment stacks the text-with-recorder input, the attachment strip and a submit
 * button. It registers itself as both widgets' host and delete listener and passes picker results
 * back into the strip. Deleted ids and the last upload answer are kept in fields that outside code
 * reads after driving the screen.
 */
package com.aldelin.sgcp.widget.attachments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Hosts the attachment kit as the edit forms do (an AttachmentView and an InputViewWithMP3Recorder
 * in a fragment that takes the camera and album results), since no screen of the build uses it yet.
 * Its submit button uploads the attachments and recordings to action_upload_file.
 */
public class AttachmentHostActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// Adding only when there is no saved state keeps a restored fragment from being added
			// twice; commitNow attaches it before onCreate returns, so form() works at once.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HostFragment()).commitNow();
		}
	}

	public HostFragment form() {
		// Takes the first fragment of the manager, so it relies on HostFragment being the only one
		// added; with none attached, get(0) throws.
		return (HostFragment) getSupportFragmentManager().getFragments().get(0);
	}

	public static class HostFragment extends Fragment implements AttachmentView.PostDeleteListener,
			InputViewWithMP3Recorder.PostDeleteRequestListener, EventRecorder {
		AttachmentView attachmentView;
		InputViewWithMP3Recorder contentInput;
		/**
		 * Filled by onPostDelete, one entry per reported deletion; the synchronized wrapper puts
		 * the appends and outside reads under one lock.
		 */
		final List<String> deletedIds = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Null until the first upload answers; then it holds the server's answer, or the error
		 * text with an "error: " prefix.
		 */
		String uploadAnswer;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout form = new LinearLayout(getActivity());
			form.setOrientation(LinearLayout.VERTICAL);
			// The widget's constructor takes an AttributeSet, so an empty one is built with
			// Robolectric, which means this screen only runs under the Robolectric runtime.
			contentInput = new InputViewWithMP3Recorder(getActivity(), Robolectric.buildAttributeSet().build());
			contentInput.setTitle("内容");
			attachmentView = new AttachmentView(getActivity());
			Button submit = new Button(getActivity());
			submit.setText("提交");
			form.addView(contentInput);
			form.addView(attachmentView);
			form.addView(submit);
			// Both widgets are given this fragment as host and as their delete listener, so their
			// deletion reports reach onPostDelete.
			attachmentView.setFragment(this);
			attachmentView.setPostDeleteRequestListener(this);
			contentInput.setFragment(this);
			contentInput.setRecorderPostDeleteRequestListener(this);
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recording files are appended after the attachments, so one request carries
					// both.
					List<File> files = attachmentView.getAttachmentsList();
					for (AudioRecordPlayer recorder : contentInput.getRecorders()) {
						files.add(recorder.getOutputFile());
					}
					// Passing the fragment as the EventRecorder is what lands the server's reply
					// in recordEvent or recordError.
					HttpClientManager.getInstance().sendRequest(new HttpSender(getActivity(),
							HttpClientManager.getInstance().getHttpClient(), getString(R.string.action_upload_file),
							null, files, false, true, HostFragment.this, 1));
				}
			});
			return form;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Album result: each path in the "return_image_path" list becomes an AttachFile, and
			// all are added in one call; a RESULT_OK without that extra would make the loop throw
			// on null.
			if (requestCode == 1092 && resultCode == Activity.RESULT_OK) {
				ArrayList<AttachFile> picked = new ArrayList<>();
				for (String path : data.getStringArrayListExtra("return_image_path")) {
					AttachFile attach = new AttachFile();
					attach.setAttachFileByFile(new File(path));
					picked.add(attach);
				}
				attachmentView.addAttachFiles(picked);
			}
			// For this code nothing is read from the intent; the strip adds its captured file
			// itself.
			if (requestCode == 819 && resultCode == Activity.RESULT_OK) {
				attachmentView.addCapturedFile();
			}
			// Results with other codes, or without RESULT_OK, are only passed on to the
			// superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onPostDelete(String id) {
			deletedIds.add(id);
		}

		@Override
		public void recordEvent(String answer, int... codes) {
			// Keeps only the latest answer; the codes are not used.
			uploadAnswer = answer;
		}

		@Override
		public void recordError(String error, int... codes) {
			uploadAnswer = "error: " + error;
		}
	}
}
