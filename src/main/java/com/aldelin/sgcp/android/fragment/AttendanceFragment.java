/*
 * Runs a two-step clock-in and clock-out flow with a camera photo. Sign in first asks the server
 * whether a punch is allowed, and only a reply of "true" lets it launch the camera with request
 * code 1. Sign back launches the camera directly with request code 2, writing to a new file.
 * onActivityResult routes a successful capture to processPhoto, which decodes the image, saves it
 * as a PNG in the image cache and uploads it. The upload response yields the stored image path,
 * and three seconds later submitPunch posts the punch type, the last saved location and that path.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.AppHandlerHolder;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.file.FileUtils;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendanceFragment extends Fragment implements View.OnClickListener {

	private View rootView;
	private TextView signInView;
	private TextView signBackView;

	/**
	 * Refilled from the location_info preferences each time submitPunch runs; the empty defaults
	 * are sent when a key is missing.
	 */
	private String longitude = "";
	private String latitude = "";
	private String address = "";

	private File photoFile;
	private SharedPreferences locationPrefs;
	/**
	 * Server path of the last uploaded photo, set in the upload callback and read by submitPunch.
	 */
	private String imagePath;
	private SimpleDateFormat timeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Scratch index of uploadFile in the upload response, assigned inside the condition in
	 * recordEvent.
	 */
	private int uploadIndex;
	/**
	 * Camera output target kept between capturePhoto and onActivityResult, which passes it to
	 * processPhoto.
	 */
	private Uri photoUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Private preferences that this class only reads, for the longitude, latitude and address
		// keys.
		locationPrefs = getActivity().getSharedPreferences("location_info",
				Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_attendance, container,
				false);
		findViews();
		bindListeners();
		return rootView;
	}

	private void bindListeners() {
		signInView.setOnClickListener(this);
		signBackView.setOnClickListener(this);
	}

	private void findViews() {
		signInView = (TextView) rootView.findViewById(R.id.tv_sign_in);
		signBackView = (TextView) rootView.findViewById(R.id.tv_sign_back);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_sign_in:
			signIn();
			break;
		case R.id.tv_sign_back:
			signBack();
			break;
		}
	}

	private void signBack() {
		capturePhoto(2);
	}

	private void signIn() {
		final Map<String, String> params = new HashMap<String, String>();
		// checkType 1 with cardType 1 is the pre-check request; its reply decides whether the
		// camera opens.
		params.put("userPunch.checkType", "1");
		params.put("cardType", "1");

		HttpSender httpSender = new HttpSender(
				getActivity(),
				HttpClientManager.getInstance().getHttpClient(),
				getString(R.string.action_sign_in),
				ParamEncoder.encode(params),
				null,
				false,
				true,
				new EventRecorder() {
					@Override
					public void recordEvent(String response, int... types) {
						// Only the exact reply true opens the camera with code 1; any other
						// non-null reply shows the already-punched toast, and null does nothing.
						if (response != null) {
							if (response.equals("true")) {
								capturePhoto(1);
							} else {
								ToastUtil.showToast("今日已打卡，不必重复打卡！", false);
							}
						}
					}

					@Override
					public void recordError(String errorMessage, int... types) {
						ToastUtil.showToast(errorMessage, false);
					}
				}, new int[] { 0 });
		HttpClientManager.getInstance().sendRequest(httpSender);
	}

	private void capturePhoto(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Each capture uses a fresh file path from FileUtils; a failure to create the file is only
		// printed and the camera still starts.
		photoFile = new File(FileUtils.newImagePath());
		try {
			if (!photoFile.exists()) {
				FileUtils.createFile(photoFile.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		File out = new File(photoFile.getAbsolutePath());
		int targetSdkVersion = getActivity().getApplicationInfo().targetSdkVersion;
		if (targetSdkVersion > 23) {
			photoUri = FileProvider.getUriForFile(getActivity(), getActivity()
					.getPackageName() + ".fileProvider", out);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			photoUri = Uri.fromFile(out);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		}
		// Request code 1 or 2 comes back in onActivityResult and selects sign-in or sign-back
		// handling.
		startActivityForResult(intent, requestCode);
	}

	private void processPhoto(Uri photoUri, int type) {
		if (photoUri != null) {
			Bitmap photoBitmap;
			try {
				// A decoding failure leaves photoBitmap null, and the method then returns inside
				// the save block before any upload.
				photoBitmap = ToastUtil.decodeBitmap(getActivity(), photoUri);
			} catch (IOException e1) {
				e1.printStackTrace();
				photoBitmap = null;
			}
			Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
			String photoPath = "";
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMdd_HHmmss");
				String timeStamp = dateFormat.format(new Date());
				// The file name is IMG_ plus the current time to the second.
				photoPath = StoragePaths.IMAGE_CACHE_DIR + "IMG_"
						+ timeStamp + ".png";
				File savePhotoFile = FileUtils.createFile(photoPath);

				FileOutputStream out = new FileOutputStream(savePhotoFile);
				if (photoBitmap == null) {
					return;
				}
				// PNG is lossless, so the quality value 100 has no effect on the output.
				photoBitmap.compress(format, 100, out);
				ErrorLogger.log(photoBitmap.getWidth() + ":"
						+ photoBitmap.getHeight());
			} catch (FileNotFoundException e) {
				ErrorLogger.logException(e);
			} catch (NullPointerException e) {
				ErrorLogger.logException(e);
			} catch (IOException e) {
				ErrorLogger.logException(e);
			}
			File img = new File(photoPath);
			// Type 1 uploads as a clock-in and 2 as a clock-out; other values upload nothing.
			if (type == 1)
				uploadPhoto(img, "1");
			else if (type == 2)
				uploadPhoto(img, "2");
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed captures are ignored, so no punch is sent for them.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			processPhoto(photoUri, 1);
		}
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			processPhoto(photoUri, 2);
		}
	}

	private void uploadPhoto(File mImg, final String punchType) {
		if (mImg == null) {
			return;
		}
		Map<String, String> optionValues = new HashMap<String, String>();
		optionValues.put("date", timeFormat.format(new Date()));

		List<File> files = new ArrayList<File>();
		files.add(mImg);

		HttpSender httpSender = new HttpSender(
				getActivity(),
				HttpClientManager.getInstance().getHttpClient(),
				getString(R.string.action_upload_img),
				null,
				files,
				false,
				true,
				new EventRecorder() {

					@Override
					public void recordEvent(String response, int... types) {
						ToastUtil.showToast("上传图片成功！", false);
						String imgString = "";
						// Keeps the response from the first uploadFile onward, strips backslashes
						// and adds a leading slash. For example, a reply of "uploadFile\/2.png
						// gives /uploadFile/2.png. If uploadFile is absent or at index 0,
						// imagePath becomes just /.
						if (response != null && response.length() > 0
								&& (uploadIndex = response.indexOf("uploadFile")) > 0)
							imgString = response.substring(uploadIndex,
									response.length());
						imagePath = "/" + imgString.replace("\\", "");
						// The punch is posted 3000 ms later on the main thread, while the screen
						// is still shown.
						AppHandlerHolder.handler.postDelayed(new Runnable() {
							public void run() {
								if (isAdded()) {
									submitPunch(punchType);
								}
							}
						}, 3000);
					}

					@Override
					public void recordError(String errorMessage, int... types) {
					}

				});
		HttpClientManager.init(getActivity()).sendRequestWithProgress(
				httpSender);
	}

	private void submitPunch(String punchType) {
		final Map<String, String> params = new HashMap<String, String>();
		if (!params.isEmpty()) {
			params.clear();
		}
		longitude = locationPrefs.getString("longitude", "");
		latitude = locationPrefs.getString("latitude", "");
		address = locationPrefs.getString("address", "");
		String cardType = "cardType";
		params.put(cardType, punchType);
		// Punch type 1 fills the clock-in fields and type 2 the clock-out fields; both post to the
		// same sign-in action as the pre-check.
		if ("1".equals(punchType)) {
			params.put("userPunch.clockInLon", longitude);
			params.put("userPunch.clockInLat", latitude);
			params.put("userPunch.clockInTimeImg", imagePath);
		} else if ("2".equals(punchType)) {
			params.put("userPunch.clockOutLon", longitude);
			params.put("userPunch.clockOutLat", latitude);
			params.put("userPunch.clockOutTimeImg", imagePath);
		}
		HttpSender httpSender = new HttpSender(
				getActivity(),
				HttpClientManager.getInstance().getHttpClient(),
				getString(R.string.action_sign_in),
				ParamEncoder.encode(params),
				null,
				false,
				true,
				new EventRecorder() {
					@Override
					public void recordEvent(String response, int... types) {
						// Success is reported only for the exact reply true; any other reply is
						// silent.
						if (response != null && response.equals("true")) {
							ToastUtil.showToast("打卡成功！", false);
						}
					}

					@Override
					public void recordError(String errorMessage, int... types) {
						ToastUtil.showToast(errorMessage, false);
					}
				}, new int[] { 0 });
		HttpClientManager.getInstance().sendRequest(httpSender);
	}
}
