/*
 * Shows and edits two video call settings: the resolution, kept in SettingsStore under
 * "RESOLUTION", and the H5 flag, kept in the shared VoipConfig. Tapping the resolution row opens
 * OptionsPickActivity with the choices, and onActivityResult stores and shows the value picked
 * there. Tapping the H5 row flips the checkbox, and the checkbox listener writes the new state
 * straight into the config.
 */
package com.aldelin.voip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.appcloud.sdk.voip.R;
import com.aldelin.appcloud.voip.sdk.VoipManager;
import com.aldelin.voip.util.SettingsStore;
import com.aldelin.voip.util.VideoOptions;

public class SettingActivity extends Activity {

    private TextView resolutionText;
    private TextView fpsText;
    private CheckBox h5CheckBox;
    private LinearLayout backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
        bindListeners();
    }

    private void initViews() {
        resolutionText = (TextView) findViewById(R.id.setting_resolution_txt);
        // A missing or empty stored resolution is replaced by the second entry of
        // VideoOptions.RESOLUTIONS and written back, so later reads find a value; the string that
        // setString returns is what gets shown.
        String resolution = SettingsStore.getInstance(this).getString("RESOLUTION");
        if (TextUtils.isEmpty(resolution)) {
            resolution = SettingsStore.getInstance(this).setString("RESOLUTION", VideoOptions.RESOLUTIONS[1]);
        }
        resolutionText.setText(resolution);
        h5CheckBox = (CheckBox) findViewById(R.id.setting_h5_cb);
        // The checkbox starts from the config and is set before bindListeners attaches its
        // listener, so this first setChecked does not write back.
        h5CheckBox.setChecked(VoipManager.getInstance().getVoipConfig().isUseH5());

        backButton = (LinearLayout) findViewById(R.id.settings_back);
    }

    private void bindListeners() {
        // Request code 12 is what onActivityResult matches to send the picked value to the
        // resolution setting.
        findViewById(R.id.setting_resolution).setOnClickListener(new OptionsClickListener(R.string.settings_text_resolution, VideoOptions.RESOLUTIONS, 12));
        findViewById(R.id.setting_h5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling here fires the checked-change listener below, so tapping either the row
                // or the box updates the config.
                h5CheckBox.setChecked(!h5CheckBox.isChecked());
            }
        });
        h5CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VoipManager.getInstance().getVoipConfig().setUseH5(isChecked);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick with no data, or an empty "result" extra, leaves the settings
        // unchanged.
        if (data == null) return;
        String result = data.getStringExtra("result");
        if (TextUtils.isEmpty(result)) return;
        switch (requestCode) {
            case 12:
                resolutionText.setText(result);
                SettingsStore.getInstance(SettingActivity.this).setString("RESOLUTION", result);
                break;
            case 13:
                SettingsStore.getInstance(SettingActivity.this).setString("FPS", result);
                fpsText.setText(result);
                break;
        }
    }

    /**
     * Opens the picker with the option list under "datas" and the title under "title"; the title
     * resource is resolved once, when the listener is built.
     */
    private class OptionsClickListener implements View.OnClickListener {
        String title;
        String[] options;
        int requestCode;

        public OptionsClickListener(int title, String[] options, int requestCode) {
            // The title resource must exist when bindListeners runs, since getString resolves it
            // here and not at click time.
            this.title = getResources().getString(title);
            this.options = options;
            this.requestCode = requestCode;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, OptionsPickActivity.class);
            intent.putExtra("datas", options);
            intent.putExtra("title", title);
            startActivityForResult(intent, requestCode);
        }
    }
}
