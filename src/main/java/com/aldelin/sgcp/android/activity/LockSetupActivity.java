/*
 * Records an unlock pattern that must be drawn the same way twice. onPatternDetected refuses short
 * patterns and keeps the first drawing as a string key. A matching second drawing is stored as
 * "lockKey", with "haveLock" set to true, in the "LoginActivity" preferences. A mismatch starts
 * over from the first drawing. When started with "isFromLoginKey", the activity then moves on to
 * the tab guidance screen.
 */
package com.aldelin.sgcp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.BaseActivity;
import com.aldelin.sgcp.widget.LockPatternView;

import java.util.List;

/**
 * 设置手势密码：绘制两次一致后保存到 LoginActivity 的 SharedPreferences
 */
public class LockSetupActivity extends BaseActivity implements LockPatternView.OnPatternListener {
    /**
     * Patterns with fewer cells than this are refused and count as neither drawing.
     */
    private static final int MIN_CELL_COUNT = 4;

    private TextView hintText;
    private LockPatternView lockPatternView;

    private boolean fromLogin;
    /**
     * Key of the first accepted drawing; null while the first drawing is still awaited.
     */
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setup);
        setTitle(R.string.lock_setup_title);
        fromLogin = getIntent().getBooleanExtra("isFromLoginKey", false);

        hintText = (TextView) findViewById(R.id.lock_setup_hint);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_setup_pattern);
        lockPatternView.setOnPatternListener(this);
        showHint(R.string.lock_setup_draw, false);
    }

    private void showHint(int resId, boolean error) {
        hintText.setText(resId);
        hintText.setTextColor(getResources().getColor(error ? R.color.lock_hint_error : R.color.lock_hint_normal));
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // This check runs before anything is kept, so a short second drawing leaves the first
        // drawing in place.
        if (pattern.size() < MIN_CELL_COUNT) {
            showHint(R.string.lock_setup_too_short, true);
            lockPatternView.clearPattern();
            return;
        }
        String key = LockPatternView.patternToString(pattern);
        if (firstPattern == null) {
            firstPattern = key;
            showHint(R.string.lock_setup_confirm, false);
            lockPatternView.clearPattern();
            return;
        }
        if (!firstPattern.equals(key)) {
            // Dropping the first key makes the next drawing a new first drawing, not another try
            // at the confirmation.
            firstPattern = null;
            showHint(R.string.lock_setup_mismatch, true);
            lockPatternView.clearPattern();
            return;
        }
        // commit() writes synchronously, so the pattern is saved before the activity moves on or
        // finishes.
        getSharedPreferences("LoginActivity", MODE_PRIVATE).edit()
                .putString("lockKey", key)
                .putBoolean("haveLock", true)
                .commit();
        if (fromLogin) {
            Intent intent = new Intent(LockSetupActivity.this, GuidanceByTabActivity.class);
            intent.putExtra("isFromLoginKey", true);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        finish();
    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }

    @Override
    public void onPatternCleared() {

    }
}
