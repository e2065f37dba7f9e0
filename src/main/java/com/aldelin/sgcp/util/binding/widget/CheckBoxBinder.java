/*
 * Binds a form value to a two-state control, either a CheckBox or a SettingCheckView. The value
 * comes from the binder and sets the checked state. The value is then stored back as an extra
 * value under the item key. A listener installed afterwards stores the matching value on every
 * toggle. If the view's tag holds a "checked-unchecked" pair, those two strings are read and
 * written; otherwise the literal strings "true" and "false" are used.
 */
package com.aldelin.sgcp.util.binding.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.annotation.Tags;
import com.aldelin.sgcp.util.form.FieldHandler;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.form.field.FieldAnnotations;
import com.aldelin.sgcp.util.form.field.FieldAnnotations.ActionItem;
import com.aldelin.sgcp.widget.SettingCheckView;

@Tags(values = { "checkbox" })
public class CheckBoxBinder implements FieldHandler {
	@Override
	public void handle(final ActionItem item, View control, Object source,
			final FormBinder binder) {
		// This same value is compared with the check values, stored back, and passed to applyValue
		// for both control types.
		final Object data = binder.getValue(item, false);
		if (control instanceof CheckBox) {
			final CheckBox checkBox = (CheckBox) control;
			// A null result means there is no custom pair. Then only the strings "true" and
			// "false" are recognised.
			final String[] checkValues = getCheckValues(checkBox);
			if (checkValues != null) {
				if (data == null) {
					checkBox.setChecked(false);
					ErrorLogger
							.log("CheckBox has a custom boolean but no data source found, please set a default value");
				} else {
					// With tag "Y-N", data "Y" checks the box and "N" unchecks it. Any other value
					// also unchecks it, but the raw value is still stored on the next step.
					if (data.toString().equals(checkValues[0])) {
						checkBox.setChecked(true);
					} else if (data.toString().equals(checkValues[1])) {
						checkBox.setChecked(false);
					} else {
						checkBox.setChecked(false);
					}
					saveValue(item.key, data.toString(), binder);
				}
			} else if (data != null && (data.toString().equals("true") || data.toString().equals("false"))) {
				checkBox.setChecked(Boolean.valueOf(data.toString()));
				saveValue(item.key, data.toString(), binder);
			}else if (data == null){
				// With no data, the box's current state is stored, so the key has a value before
				// any toggle.
				saveValue(item.key,String.valueOf(checkBox.isChecked()),binder);
			}

			FieldAnnotations.applyValue(item, control, data);
			if (binder.getCurrentField() != null) {
				binder.getCurrentField().write(checkBox, item.label);
			}
			// A blank key gets its initial binding but no change listener, so later toggles are
			// not stored.
			if (item.key.trim().length() == 0) {
				return;
			}
			// The pair captured here comes from the tag at bind time. Changing the tag later does
			// not change what toggles store.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (checkValues != null) {
						if (isChecked) {
							saveValue(item.key, checkValues[0], binder);
						} else {
							saveValue(item.key, checkValues[1], binder);
						}
					} else {
					    saveValue(item.key,String.valueOf(isChecked),binder);
					}
					if (binder.getCurrentField() != null) {
						binder.getCurrentField().write(checkBox, item.label);
					}
				}
			});
		}else if (control instanceof SettingCheckView){
			final SettingCheckView settingCheckView=(SettingCheckView) control;
			final String[] checkValues = getCheckValues(settingCheckView);
			if (checkValues != null) {
				if (data == null) {
					settingCheckView.setChecked(false);
					ErrorLogger
							.log("CheckBox has a custom boolean but no data source found, please set a default value");
				} else {
					if (data.toString().equals(checkValues[0])) {
						settingCheckView.setChecked(true);
					} else if (data.toString().equals(checkValues[1])) {
						settingCheckView.setChecked(false);
					} else {
						settingCheckView.setChecked(false);
					}
					saveValue(item.key, data.toString(), binder);
				}
			} else if (data != null && (data.toString().equals("true") || data.toString().equals("false"))) {
				settingCheckView.setChecked(Boolean.valueOf(data.toString()));
				saveValue(item.key, data.toString(), binder);
			}else if (data == null){
				saveValue(item.key,String.valueOf(settingCheckView.isChecked()),binder);
			}

			FieldAnnotations.applyValue(item, control, data);
			if (binder.getCurrentField() != null) {
				binder.getCurrentField().write(settingCheckView, item.label);
			}
			if (item.key.trim().length() == 0) {
				return;
			}
			settingCheckView.setOnCheckEvent(new SettingCheckView.OnCheckEventListener() {
				@Override
				public void onCheckEvent(View view, Boolean checked) {
					if (checkValues != null) {
						if (checked) {
							saveValue(item.key, checkValues[0], binder);
						} else {
							saveValue(item.key, checkValues[1], binder);
						}
					} else {
						saveValue(item.key,String.valueOf(checked),binder);
					}
					if (binder.getCurrentField() != null) {
						binder.getCurrentField().write(settingCheckView, item.label);
					}

				}
			});
		}
	}
	public void saveValue(String key,String value,FormBinder binder){
		// A value is stored only when both key and value pass ToastUtil.isNotEmpty.
		if (ToastUtil.isNotEmpty(key) && ToastUtil.isNotEmpty(value)){
			binder.putExtraValue(key,value);
		}
	}
	public interface ValueWriter {
		public <T> void write(T field, String value);
	}

	// The view's tag may hold the checked and unchecked values as "checked-unchecked"
	private String[] getCheckValues(View view){
		// Only a split into exactly two parts counts. "Y-N" gives {"Y","N"}. "a-b-c" and "yes"
		// give null. "Y-" also gives null, because split drops the trailing empty part.
		if (view.getTag() != null) {
			String[] values = view.getTag().toString().split("-");
			if (values.length == 2) {
				return values;
			}
		}
		return null;
	}

}
