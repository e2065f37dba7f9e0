/*
 * An abstract activity base that puts a subclass layout inside the content frame, reads the
 * screen's Action from the launching intent, and wires a drawer toggle and a form binder. onCreate
 * reads the "action" extra, inflates getContentLayoutId() into the frame and then runs
 * setupDrawer, which installs a toggle whose close event reaches the onDrawerClosedAction hook.
 * initPermissionHelper has to run after onCreate, since it binds the fields found under
 * contentFrame for getModuleCode() and disables them when the Action is View.
 */
package com.aldelin.sgcp.android.activity.issue.base;

import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.form.field.FieldAnnotations;
import com.aldelin.sgcp.util.binding.widget.OptionalFieldBinder;

public abstract class BaseEditExtGridActivity extends GridActivity
                                              implements OptionalFieldBinder.OptionSelectListener {
    protected Action              action;
    protected FormBinder    permissionHelper;
    protected FrameLayout         contentFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate; if the current view tree has no content_frame this stays
        // null and initPermissionHelper throws.
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        if (getIntentExtras() != null) {
            action = (Action) getIntentExtras().getSerializable("action");
        }
        // A layout id of zero or less skips both inflation and drawer setup, so such subclasses
        // get no drawer toggle.
        if (getContentLayoutId() > 0) {
            // Passing contentFrame as root attaches the inflated views directly into the frame.
            LayoutInflater.from(this).inflate(getContentLayoutId(), contentFrame);
            setupDrawer();
        }
    }

    protected void setupDrawerToggle() {
        // The drawable is the drawer image and the two strings are the open and close content
        // descriptions; closing is forwarded to onDrawerClosedAction while opening does nothing.
        setDrawerToggle(new ActionBarDrawerToggle(this,
                                                  getDrawerLayout(),
                                                  R.drawable.login_logo,
                                                  R.string.pass,
                                                  R.string.cancel) {
            @Override
            public void onDrawerClosed(View view) {
                onDrawerClosedAction();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        });
    }

    /**
     * Hook for subclasses, called each time the drawer closes; empty by default.
     */
    protected void onDrawerClosedAction() {
    }

    protected void setupDrawer() {
        setupDrawerToggle();
    }

    /**
     * Requires contentFrame, set in onCreate, because the bound fields are searched for inside it.
     */
    protected void initPermissionHelper() {
        if (contentFrame == null) {
            throw new RuntimeException("确保initViewConfig的调用在initActivity()方法之后");
        }
        // The binder obtains its tag values by calling the subclass's getPermissionViews.
        permissionHelper = new FormBinder() {
            @Override
            protected SparseArray<Object> createTagValues() {
                return getPermissionViews();
            }
        };
        permissionHelper.setChangeListener(new FormBinder.FieldListener() {
            @Override
            public void onBind(View field, FieldAnnotations.ActionItem item) {
                // In View mode each bound field is disabled, making the form read-only; with no
                // action extra the fields are left as they are.
                if (action != null && action == Action.View) {
                    field.setEnabled(false);
                }
            }
        });
        // The activity itself is passed as listener; its onOptionSelected is empty unless a
        // subclass overrides it.
        permissionHelper.setListener(this);
        permissionHelper.bindFields(contentFrame, getModuleCode());
    }

    /**
     * May be null when the intent carries no extras, which onCreate checks before reading.
     */
    protected Bundle getIntentExtras() {
        return getIntent().getExtras();
    }

    protected abstract SparseArray<Object> getPermissionViews();

    protected abstract String getModuleCode();

    public abstract int getContentLayoutId();

    @Override
    public void onOptionSelected(String code, int viewId, String httpStatusCode, String failReason) {
    }

    public void showToast(String msg) {
        ToastUtil.show(msg, false);
    }
}
