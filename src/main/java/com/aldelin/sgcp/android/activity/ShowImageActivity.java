/*
 * Lets the user pick images from the paths in the "data" extra and returns the chosen paths to the
 * caller. Paths in the "SelectedFile" extra are marked selected before the adapter is attached.
 * The adapter reports each change in the selection count to onSelectionChanged, which updates the
 * confirm button label. The confirm button maps checked positions back to paths and returns them
 * under "return_image_path" with RESULT_OK.
 */
package com.aldelin.sgcp.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.AttachmentGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShowImageActivity extends Activity implements AttachmentGridAdapter.SelectionListener {
	private AttachmentGridAdapter imageAdapter;
	private GridView gridView;
	private Button confirmButton;
	private List<String> imagePaths;
	private ArrayList<String> selectedFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_album_layout);
		selectedFiles = getIntent().getStringArrayListExtra("SelectedFile");
		gridView = (GridView) findViewById(R.id.image_scan_gridview);
		confirmButton = (Button) findViewById(R.id.image_scan_confirm_btn);
		confirmButton.setVisibility(View.VISIBLE);
		imagePaths = getIntent().getStringArrayListExtra("data");
		imageAdapter = new AttachmentGridAdapter(this, imagePaths, gridView);
		if (selectedFiles != null) {
			imageAdapter.selectPaths(selectedFiles);
		}
		gridView.setAdapter(imageAdapter);
		confirmButton.setOnClickListener(confirmClickListener);
		imageAdapter.setSelectionListener(this);
	}

	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ArrayList<String> availableImages = new ArrayList<String>();
			// Checked positions index into imagePaths, the same list given to the adapter, so each
			// position maps to one path, in the order getCheckedPositions gives.
			for (Integer position : imageAdapter.getCheckedPositions()) {
				availableImages.add(imagePaths.get(position.intValue()));
			}
			Intent resutlIntent = new Intent();
			resutlIntent.putExtra("return_image_path", availableImages);
			setResult(RESULT_OK, resutlIntent);
			finish();
		}
	};

	/**
	 * Its public (View) signature is the form an android:onClick layout attribute needs; it
	 * finishes without a result, so the caller gets RESULT_CANCELED.
	 */
	public void close(View view) {
		finish();
	}

	@Override
	public void onSelectionChanged(int selectedCount) {
		// With nothing selected the label is just the complete text; with 3 selected it is that
		// text followed by "(3)".
		if (selectedCount == 0) {
			confirmButton.setText(getString(R.string.complete));
		} else {
			String confirm = getString(R.string.complete) + "(";
			confirmButton.setText(confirm + selectedCount + ")");
		}
	}
}
