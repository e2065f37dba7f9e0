/*
 * Robolectric tests that log in through AppDriver, open the attachment host screen and drive its
 * widgets with step commands. They read outcomes from the screen's labels, from the host
 * fragment's deletedIds and uploadAnswer fields, and from the driver's local server. Uploads go
 * through HttpSender to that server, and the stored paths are fetched back and compared byte for
 * byte with the PNGs built by png. One test checks the strip against a download still running when
 * its list is cleared, and one checks that a reused grid cell previews the image of its new
 * position.
 */
package com.aldelin.sgcp.widget.attachments;

import static com.aldelin.sgcp.AppDriver.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.ImageScanActivity;
import com.aldelin.sgcp.android.activity.ShowImageActivity;
import com.aldelin.sgcp.android.activity.ViewImageActivity;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.util.StoragePaths;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.widget.HorizontalListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AttachmentViewTest {

	private AppDriver app;
	private AttachmentHostActivity host;

	@Before
	public void setUp() {
		app = new AppDriver(System.out);
		app.logIn("admin", "admin123");
		app.activity().startActivity(new Intent(app.activity(), AttachmentHostActivity.class));
		app.settle();
		// Casts whatever the driver shows after settling, so this needs the start above to have
		// landed on the host screen.
		host = (AttachmentHostActivity) app.activity();
	}

	@Test
	public void photoAndAlbumPicksAreListedDeletedAndUploaded() throws Exception {
		app.step("click attachment_icon_show");
		app.step("click attachment_icon_image");
		// The driver's camera writes a photo to the app's file-provider address and answers RESULT_OK.
		choose("拍照");
		app.settle();
		// One camera result turns the counter label from the plain title into a count of one.
		assertEquals("附件(1)", text(R.id.attachment_num_text));

		// A real PNG in the camera folder of external storage gives the album scan exactly one
		// folder, which the count of 1 below checks.
		File albumImage = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/album.png");
		albumImage.getParentFile().mkdirs();
		byte[] album = png(0x00ff00);
		Files.write(albumImage.toPath(), album);

		app.step("click attachment_icon_image");
		choose("从相册选择");
		Activity albums = app.activity();
		assertTrue(albums instanceof ImageScanActivity);
		// Gives the folder scan time to finish before the grid's adapter is read.
		app.waitFor(500);
		GridView folders = (GridView) albums.findViewById(R.id.image_scan_gridview);
		assertEquals(1, folders.getAdapter().getCount());
		folders.performItemClick(null, 0, 0);
		app.settle();
		Activity images = app.activity();
		assertTrue(images instanceof ShowImageActivity);
		GridView grid = (GridView) images.findViewById(R.id.image_scan_gridview);
		((CheckBox) grid.getAdapter().getView(0, null, grid).findViewById(R.id.child_checkbox)).performClick();
		// Confirming the ticked image returns to the host, where the count reaches two.
		app.step("click image_scan_confirm_btn");
		assertEquals("附件(2)", text(R.id.attachment_num_text));

		HorizontalListView list = (HorizontalListView) host.findViewById(R.id.attachment_list);
		list.getChildAt(0).performLongClick();
		app.settle();
		// Deletes the first item, the camera photo, which leaves the album image as the only
		// attachment.
		list.getChildAt(0).findViewById(R.id.attachment_item_delete).performClick();
		app.waitFor(300);
		assertEquals("附件(1)", text(R.id.attachment_num_text));
		// Locally picked files report no deletion, unlike the server file with id 77 in the next
		// test.
		assertTrue(host.form().deletedIds.isEmpty());

		app.step("click 提交");
		app.waitFor(1000);
		String stored = host.form().uploadAnswer;
		// The server answers with the stored path, e.g. /uploadFile/<name>.png; fetching it back
		// must give the album bytes, which shows the deleted photo was not sent.
		assertTrue(stored, stored.startsWith("/uploadFile/") && stored.endsWith(".png"));
		assertArrayEquals(album, get(stored));
	}

	@Test
	public void serverImageIsDownloadedIntoTheCacheOpensInTheViewerAndIsDeletedOnTheServer() throws Exception {
		byte[] image = png(0x0000ff);
		File upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.png");
		Files.write(upload.toPath(), image);
		// Uploads straight through HttpSender with no recorder; doPost returns the server's
		// answer, the stored path used as the file's URL below.
		String stored = new HttpSender(host, HttpClientManager.getInstance().getHttpClient(),
				host.getString(R.string.action_upload_img), null, Collections.singletonList(upload), false, true, null)
				.doPost();
		AttachFile serverFile = new AttachFile();
		serverFile.setId("77");
		serverFile.setFileName("photo.png");
		serverFile.setFileActualUrl(stored);
		// A server file with an id and a URL but no local path makes the strip fetch it.
		host.form().attachmentView.addAttachFiles(new ArrayList<>(Collections.singletonList(serverFile)));
		app.waitFor(1000);
		// The thumbnail is cached under the file name plus "(slImg).png", here
		// "photo.png(slImg).png", and holds the uploaded bytes unchanged.
		File thumbnail = new File(StoragePaths.IMAGE_CACHE_DIR + "photo.png(slImg).png");
		assertArrayEquals(image, Files.readAllBytes(thumbnail.toPath()));

		HorizontalListView list = (HorizontalListView) host.findViewById(R.id.attachment_list);
		list.getChildAt(0).performClick();
		app.waitFor(1000);
		assertTrue(app.activity() instanceof ViewImageActivity);
		// Opening the viewer caches the full file under the plain name "photo.png".
		assertArrayEquals(image, Files.readAllBytes(new File(StoragePaths.IMAGE_CACHE_DIR + "photo.png").toPath()));
		app.step("back");

		assertTrue(app.activity() instanceof AttachmentHostActivity);
		list.getChildAt(0).performLongClick();
		app.settle();
		list.getChildAt(0).findViewById(R.id.attachment_item_delete).performClick();
		app.waitFor(300);
		// The server file's id is reported once on delete, and with no items left the label drops
		// the count entirely.
		assertEquals(Collections.singletonList("77"), host.form().deletedIds);
		assertEquals("附件", text(R.id.attachment_num_text));
	}

	@Test
	public void aDownloadStillRunningWhenTheListIsClearedKeepsToItsOwnFile() throws Exception {
		File upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.png");
		Files.write(upload.toPath(), png(0x0000ff));
		AttachFile serverFile = new AttachFile();
		serverFile.setFileName("photo.png");
		serverFile.setFileActualUrl(new HttpSender(host, HttpClientManager.getInstance().getHttpClient(),
				host.getString(R.string.action_upload_img), null, Collections.singletonList(upload), false, true, null)
				.doPost());
		AttachFile localFile = new AttachFile();
		localFile.setFileName("mine.png");
		localFile.setFilePath(upload.getPath());

		AttachmentView view = host.form().attachmentView;
		view.addAttachFiles(new ArrayList<>(Collections.singletonList(serverFile)));
		// Running the main looper once lets the server file's download begin before the list is
		// cleared.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		view.clearAll();
		// The new local item can take the position the cleared server file had.
		view.addAttachFiles(new ArrayList<>(Collections.singletonList(localFile)));
		app.waitFor(1000);
		// The late download must not write its result into the newly added item, whose path stays
		// the uploaded file's path.
		assertEquals(upload.getPath(), localFile.getFilePath());
	}

	@Test
	public void aRecycledAlbumCellPreviewsItsOwnImage() {
		List<String> paths = new ArrayList<>();
		paths.add("/sdcard/a.png");
		paths.add("/sdcard/b.png");
		GridView grid = new GridView(host);
		com.aldelin.sgcp.android.adapter.AttachmentGridAdapter adapter =
				new com.aldelin.sgcp.android.adapter.AttachmentGridAdapter(host, paths, grid);
		// The cell is built for position 0 and then handed back as convertView for position 1, as
		// a scrolling grid reuses cells.
		View cell = adapter.getView(0, null, grid);
		adapter.getView(1, cell, grid).findViewById(R.id.attachment_item).performClick();
		Intent preview = shadowOf(host).getNextStartedActivity();
		assertEquals(ViewImageActivity.class.getName(), preview.getComponent().getClassName());
		// The preview must carry the rebound path b.png, not the a.png the cell was first built
		// for.
		assertEquals("/sdcard/b.png", preview.getStringExtra("view_image_data"));
	}

	/** Picks an item of the showing DialogBuilder list, as a tap on it does. */
	private void choose(String item) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built from the adapter and matched on its first TextView's text.
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, TextView.class).getText().toString().equals(item)) {
				// Clicks with the row index as both position and id, then settles so the chosen
				// action runs.
				list.performItemClick(row, i, i);
				app.settle();
				return;
			}
		}
		// Reached only when no row's text matches.
		throw new AssertionError("no item " + item);
	}

	private String text(int id) {
		return ((TextView) host.findViewById(id)).getText().toString();
	}

	/**
	 * Encodes an 8x8 image with every pixel set to rgb as PNG; the bytes are returned so the
	 * server's copy can be compared with them.
	 */
	private static byte[] png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] get(String path) throws IOException {
		// The stored path is appended directly after the port, so it must start with a slash.
		try (InputStream in = new URL("http://127.0.0.1:" + AppDriver.server().port() + path).openStream()) {
			return in.readAllBytes();
		}
	}
}
