/*
 * Tests FormBinder on a hand-built service-member form. bindMemberForm builds a vertical layout of
 * the nine InputViews, subclasses FormBinder so createTagValues returns the given values, and
 * calls bindFields, which fills the inputs. After that a test edits fields, calls collectValues
 * for the request parameters and passes them to validate, which marks errors on the input or in a
 * toast. The tests cover filling from old values, picking an option from a dictionary dialog,
 * required fields, a maximum length and a named validator.
 */
package com.aldelin.sgcp.util.form;

import static com.aldelin.sgcp.AppDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.PropertyDictSimple;
import com.aldelin.sgcp.widget.InputView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormBinderTest {

    /**
     * The ids of the nine inputs, in the order they are added to the form.
     */
    private static final int[] MEMBER_FIELDS = {
            R.id.inputview_teammember_name, R.id.inputview_teammember_gender, R.id.inputview_teammember_birthday,
            R.id.inputview_teammember_job, R.id.inputview_teammember_unit, R.id.inputview_teammember_unitjob,
            R.id.inputview_teammember_mobile, R.id.inputview_teammember_homephone, R.id.inputview_teammember_remark
    };

    /**
     * Set anew by every bindMemberForm call; the helpers below read whatever was bound last.
     */
    private ViewGroup form;
    private FormBinder binder;
    /**
     * Written only by the option listener of the first test.
     */
    private String picked;

    /** The service-member form ("ServiceMember"): one InputView per field, as its screen lays them out. */
    private void bindMemberForm(Activity activity, final SparseArray<Object> values) {
        // The InputViews are built in code, so only the ids link them to the ServiceMember field
        // definitions.
        form = new LinearLayout(activity);
        ((LinearLayout) form).setOrientation(LinearLayout.VERTICAL);
        for (int id : MEMBER_FIELDS) {
            InputView input = new InputView(activity);
            input.setId(id);
            form.addView(input);
        }
        activity.setContentView(form);
        // Overriding createTagValues is what puts the given values into the fields during
        // bindFields.
        binder = new FormBinder() {
            @Override
            protected SparseArray<Object> createTagValues() {
                return values;
            }
        };
        // Must run after the inputs are in the form, since binding looks them up inside it.
        binder.bindFields(form, "ServiceMember");
    }

    private InputView field(int id) {
        return (InputView) form.findViewById(id);
    }

    /**
     * Under a field's id sits its text; under the negated id sits the chosen dictionary entry,
     * here the gender with id 1001.
     */
    private SparseArray<Object> member() {
        SparseArray<Object> values = new SparseArray<Object>();
        values.put(R.id.inputview_teammember_gender, "性别");
        PropertyDictSimple gender = new PropertyDictSimple();
        gender.setId("1001");
        gender.setDisplayName("男");
        values.put(-R.id.inputview_teammember_gender, gender);
        // The space in the name lets a test check that collected text drops spaces.
        values.put(R.id.inputview_teammember_name, "王 力");
        values.put(R.id.inputview_teammember_mobile, "13800138000");
        values.put(R.id.inputview_teammember_remark, "社区志愿者");
        return values;
    }

    /**
     * A plain activity with no login, enough for tests that never open a dictionary dialog.
     */
    private Activity plainActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The main looper is idled first so a toast posted during validate has been shown.
     */
    private String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Here the gender has a label but no chosen entry, so the option must be picked from the
     * dictionary dialog.
     */
    @Test
    public void bindsAMemberFormFillsItPicksTheGenderFromTheDictionaryAndCollectsTheParameters() {
        AppDriver app = new AppDriver(System.out).logIn("admin", "admin123");

        SparseArray<Object> values = new SparseArray<Object>();
        values.put(R.id.inputview_teammember_gender, "性别");
        values.put(R.id.inputview_teammember_name, "张三");
        bindMemberForm(app.activity(), values);
        binder.setListener(new com.aldelin.sgcp.util.binding.widget.OptionalFieldBinder.OptionSelectListener() {
            @Override
            public void onOptionSelected(String fieldName, int index, String key, String display) {
                picked = fieldName + ":" + index + ":" + key + ":" + display;
            }
        });
        assertEquals("张三", field(R.id.inputview_teammember_name).getText());
        field(R.id.inputview_teammember_mobile).setText("13912345678");

        field(R.id.inputview_teammember_gender).getEditText().performClick();
        ListView options = null;
        // Waits up to ten seconds for the shown dialog to hold a ListView; if none appears,
        // options stays null and the next line fails.
        for (int i = 0; i < 40 && options == null; i++) {
            app.waitFor(250);
            Dialog dialog = ShadowDialog.getLatestDialog();
            options = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), ListView.class) : null;
        }
        assertEquals(2, options.getAdapter().getCount());
        // Picking index 1 gives key 1002 and label 女性, which the listener receives as field name,
        // index, key and label.
        options.performItemClick(options.getChildAt(1), 1, 1);
        app.settle();

        assertEquals("女性", field(R.id.inputview_teammember_gender).getText());
        assertEquals("inputview_teammember_gender:1:1002:女性", picked);
        Map<String, String> params = binder.collectValues();
        assertEquals("张三", params.get("serviceTeamMemberBase.name"));
        assertEquals("13912345678", params.get("serviceTeamMemberBase.mobile"));
        // The picked key, not the label, is sent as gender.id.
        assertEquals("1002", params.get("serviceTeamMemberBase.gender.id"));
        assertTrue(binder.validate(params));
    }

    /**
     * Old values fill the form as given, gender label included, while the collected name loses its
     * space, 王 力 becoming 王力.
     */
    @Test
    public void fillsFromTheOldValuesAndStripsSpacesFromTheCollectedText() {
        bindMemberForm(plainActivity(), member());
        assertEquals("男", field(R.id.inputview_teammember_gender).getText());
        assertEquals("王 力", field(R.id.inputview_teammember_name).getText());
        Map<String, String> params = binder.collectValues();
        assertEquals("王力", params.get("serviceTeamMemberBase.name"));
        assertEquals("1001", params.get("serviceTeamMemberBase.gender.id"));
        assertEquals("社区志愿者", params.get("serviceTeamMemberBase.remark"));
        assertTrue(binder.validate(params));
    }

    /**
     * An empty required text field fails with an error set on its own EditText; skipFieldAt drops
     * that field from validation.
     */
    @Test
    public void anEmptyRequiredFieldIsMarkedOnItsInputUnlessItsValidationIsSkipped() {
        bindMemberForm(plainActivity(), member());
        field(R.id.inputview_teammember_name).setText("");
        assertFalse(binder.validate(binder.collectValues()));
        assertEquals("请输入姓名", field(R.id.inputview_teammember_name).getEditText().getError().toString());

        binder.skipFieldAt(R.id.inputview_teammember_name);
        assertTrue(binder.validate(binder.collectValues()));
    }

    /**
     * Without the negated-id entry no gender is chosen, so gender.id is missing and the missing
     * option is reported in a toast.
     */
    @Test
    public void anEmptyRequiredOptionIsToldInAToast() {
        SparseArray<Object> values = member();
        values.remove(-R.id.inputview_teammember_gender);
        bindMemberForm(plainActivity(), values);
        assertNull(binder.collectValues().get("serviceTeamMemberBase.gender.id"));
        assertFalse(binder.validate(binder.collectValues()));
        assertEquals("请选择性别", latestToast());
    }

    /**
     * Twenty-one characters fail and twenty pass, so the name's limit is twenty characters.
     */
    @Test
    public void aTooLongValueStopsTheForm() {
        bindMemberForm(plainActivity(), member());
        field(R.id.inputview_teammember_name).setText("一二三四五六七八九十一二三四五六七八九十一");
        assertFalse(binder.validate(binder.collectValues()));
        assertEquals("The text's length is illegal", latestToast());

        field(R.id.inputview_teammember_name).setText("一二三四五六七八九十一二三四五六七八九十");
        assertTrue(binder.validate(binder.collectValues()));
    }

    /**
     * A ten-digit mobile fails the validator named by that field and is reported in a toast.
     */
    @Test
    public void theValidatorNamedByTheFieldRejectsABadMobile() {
        bindMemberForm(plainActivity(), member());
        field(R.id.inputview_teammember_mobile).setText("1380013800");
        assertFalse(binder.validate(binder.collectValues()));
        assertEquals("请输入正确的手机号码", latestToast());
    }
}
