/*
 * Checks that PropertyDictDialogs.show fetches a dictionary domain, stores it through
 * OrganizationDao and offers it in a single-choice dialog whose pick reaches the PickListener.
 * After the first pick the test replaces the stored entries with one local entry and shows the
 * dialog again, which then offers that local entry, so a second show reads the stored table.
 */
package com.aldelin.sgcp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.PropertyDictSimple;
import com.aldelin.sgcp.util.storage.OrganizationDao;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PropertyDictDialogsTest {

    /**
     * Set only by the listener below, so they stay null until an option is clicked.
     */
    private String pickedName;
    private PropertyDict pickedDict;

    private final PropertyDictDialogs.PickListener listener = new PropertyDictDialogs.PickListener() {
        @Override
        public void onPick(String displayName, PropertyDict dict) {
            pickedName = displayName;
            pickedDict = dict;
        }
    };

    @Test
    public void aDomainIsFetchedOnceKeptInTheDictionaryTableAndPickedFromThere() {
        AppDriver app = new AppDriver(System.out).logIn("admin", "admin123");

        // The first show waits up to ten seconds, 40 rounds of 250 ms, for the fetch to finish and
        // the single-choice dialog to appear.
        PropertyDictDialogs.show(app.activity(), "九小场所", listener);
        for (int i = 0; i < 40 && !(ShadowDialog.getLatestDialog() instanceof SingleOptionDialog); i++) {
            app.waitFor(250);
        }
        // Clicking the option hands the listener both the display name and the whole dictionary
        // entry, with its id and internal id, and closes the dialog.
        app.step("click 小网吧");
        assertEquals("小网吧", pickedName);
        assertEquals("1052", pickedDict.getId());
        assertEquals(3, pickedDict.getInternalId());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The stored domain has all five entries in order, with the picked one at index 2.
        List<PropertyDict> kept = new OrganizationDao(app.activity()).getDictionaries("九小场所");
        assertEquals(5, kept.size());
        assertEquals("小餐饮", kept.get(0).getDisplayName());
        assertEquals("1052", kept.get(2).getId());
        assertEquals(3, kept.get(2).getInternalId());

        // Replacing the stored list with a single local entry shows whether the next dialog comes
        // from the table.
        PropertyDictSimple local = new PropertyDictSimple();
        local.setId("9");
        local.setDisplayName("只在本地");
        new OrganizationDao(app.activity()).replaceDictionaries(Collections.singletonList(local), "九小场所");
        PropertyDictDialogs.show(app.activity(), "九小场所", listener);
        // Only a settle is needed here, no waiting loop, because the entries are already stored.
        app.settle();
        app.step("click 只在本地");
        assertEquals("9", pickedDict.getId());
    }
}
