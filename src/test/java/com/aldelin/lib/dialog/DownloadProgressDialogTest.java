/*
 * Follows a download progress dialog from start to finish. It is opened through DialogUtils, given
 * a save path, fed two progress updates, and its install button is clicked. The assertions show
 * the percentage text, the title changing from 正在下载 to 下载完成 at 100, the bottom bar staying hidden
 * until then, and the button passing the stored save path to the listener before the dialog
 * closes.
 */
package com.aldelin.lib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aldelin.sgcp.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadProgressDialogTest {

    private String clickedPath;

    /**
     * Reads the text of the view with the given id. It throws if that view is missing or is not a
     * TextView.
     */
    private static String text(DownloadProgressDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void progressUpdatesUntilDoneThenTheButtonHandsBackTheFile() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadProgressDialog dialog = DialogUtils.showDownloadProgressDialog(activity, "版本更新", true, true, "安装",
                new DownloadProgressDialog.OnBtnClickListener() {
                    @Override
                    public void onBtnClick(String filePath) {
                        clickedPath = filePath;
                    }
                }, true);
        // Set after the dialog is created; this stored path is what the install button later hands
        // to the listener.
        dialog.setSavePath("/sdcard/app.apk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("版本更新", text(dialog, R.id.tv_title));
        assertEquals("正在下载", text(dialog, R.id.tv_progress_title));

        // The first argument becomes the percentage text, 30%, and the second shows up in the size
        // text. Below 100 the bottom bar stays gone.
        dialog.updateProgress(30, 300, 1000, 100);
        assertEquals("30%", text(dialog, R.id.tv_progress));
        assertTrue(text(dialog, R.id.tv_progress_size).contains("300"));
        assertEquals(View.GONE, dialog.findViewById(R.id.rl_bottom).getVisibility());

        // At 100 the title switches to the finished text and the bottom bar with the install
        // button appears.
        dialog.updateProgress(100, 1000, 1000, 100);
        assertEquals("100%", text(dialog, R.id.tv_progress));
        assertEquals("下载完成", text(dialog, R.id.tv_progress_title));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rl_bottom).getVisibility());

        dialog.findViewById(R.id.btn_install).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("/sdcard/app.apk", clickedPath);
        assertFalse(dialog.isShowing());
    }
}
