/*
 * Checks the area picker dialog under Robolectric. Before each test, a small province, city and
 * district table is loaded into the static AreaPickerView.locations. showAt then opens the dialog
 * at a given name triple, and each test taps the confirm button, found by its text, and inspects
 * what the listener stored. The listener writes into three instance fields, so the assertions only
 * see the last callback. The main looper's clock is advanced after showing and after clicks so
 * that queued main-thread work runs before views or results are read.
 */
package com.aldelin.lib.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldelin.lib.widget.picker.AreaPickerView;
import com.aldelin.lib.widget.picker.NumberPickerView;
import com.aldelin.lib.widget.picker.PickerData;
import com.aldelin.sgcp.R;
import com.google.gson.Gson;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AreaPickerDialogTest {

    /**
     * Sections hold categories and categories hold items, each with a name. List order fixes the
     * indexes the listener reports: 广西 is the third section, so picking it reports index 2.
     */
    private static final String LOCATIONS = "{\"sections\":["
            + "{\"name\":\"广东\",\"categories\":["
            + "{\"name\":\"广州\",\"items\":[{\"name\":\"天河区\"},{\"name\":\"越秀区\"},{\"name\":\"海珠区\"}]},"
            + "{\"name\":\"深圳\",\"items\":[{\"name\":\"南山区\"},{\"name\":\"福田区\"}]}]},"
            + "{\"name\":\"浙江\",\"categories\":[{\"name\":\"杭州\",\"items\":[{\"name\":\"西湖区\"}]}]},"
            + "{\"name\":\"广西\",\"categories\":[{\"name\":\"南宁\",\"items\":[{\"name\":\"青秀区\"}]}]}]}";

    private Activity activity;
    private String fullResult;
    private String[] results;
    private int[] indexes;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The table lives in a static field, so every dialog in the run reads the same data; it is
        // reassigned before each test.
        AreaPickerView.locations = new Gson().fromJson(LOCATIONS, PickerData.class);
    }

    private AreaPickerDialog showAt(String[] names) {
        AreaPickerDialog dialog = new AreaPickerDialog(activity);
        dialog.setOnAreaPickerListener(new AreaPickerDialog.AreaPickerListener() {
            @Override
            public void onAreaPickResult(String full, String[] names, int[] picked) {
                fullResult = full;
                results = names;
                indexes = picked;
            }
        });
        // The dialog is shown first and only then positioned on the names. The 400 ms idle lets
        // queued main-thread work finish before a test reads the wheels.
        dialog.show();
        dialog.initData(names);
        idle(400);
        return dialog;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text equals the given string, or null when none does. Unlike the search in the confirm
     * dialog test, it ignores visibility.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void confirmReturnsTheNamedProvinceCityAndDistrict() {
        // The names carry the suffixes 省 and 市, which the table lacks. They still resolve to the
        // first entry at every level, as the indexes 0, 0, 0 show.
        AreaPickerDialog dialog = showAt(new String[]{"广东省", "广州市", "天河区"});

        withText(dialog.getWindow().getDecorView(), "确定").performClick();
        idle(400);

        assertEquals("广东省广州市天河区", fullResult);
        assertArrayEquals(new String[]{"广东省", "广州市", "天河区"}, results);
        assertArrayEquals(new int[]{0, 0, 0}, indexes);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anAutonomousRegionKeepsItsOwnFullName() {
        // Short names without suffixes go in. The full result expands 广西 to its full
        // autonomous-region name, while the index 2 comes from its position in the table.
        AreaPickerDialog dialog = showAt(new String[]{"广西", "南宁", "青秀区"});

        withText(dialog.getWindow().getDecorView(), "确定").performClick();
        idle(400);

        assertEquals("广西壮族自治区南宁市青秀区", fullResult);
        assertArrayEquals(new int[]{2, 0, 0}, indexes);
    }

    @Test
    public void turningTheCityWheelRefillsTheDistricts() {
        AreaPickerDialog dialog = showAt(new String[]{"广东", "广州", "天河区"});
        NumberPickerView city = dialog.findViewById(R.id.picker_city);
        // The wheel is taken to show three rows, so one row is a third of its height. The finger
        // goes from y = 2 × row to y = row, an upward drag of one row that moves the city from 广州
        // to 深圳.
        float row = city.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        city.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 2 * row, 0));
        city.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, row, 0));
        city.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, row, 0));
        // The longer idle gives the wheel time to settle and the district wheel time to be
        // refilled for the new city.
        idle(800);
        NumberPickerView district = dialog.findViewById(R.id.picker_district);
        // The district list now comes from 深圳. The expected value 福田区 is its second entry,
        // matching the index 1 in the confirm result below.
        assertEquals("福田区", district.getContentByCurrValue());

        withText(dialog.getWindow().getDecorView(), "确定").performClick();
        idle(400);

        assertEquals("广东省深圳市福田区", fullResult);
        assertArrayEquals(new int[]{0, 1, 1}, indexes);
    }
}
