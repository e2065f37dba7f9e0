package com.aldelin.sgcp.util.form;

import android.view.View;

import com.aldelin.sgcp.util.form.field.FieldAnnotations.ActionItem;

/**
 * Looked up by ActionItem.handlerName. When one is named, it takes over the field's binding from
 * FormBinder.
 */
public interface FieldHandler {
	
	/**
	 * 处理字段项
	 * @param act 字段ActionItem
	 * @param view 字段对应的View
	 * @param value 字段值
	 * @param binder FormBinder对象
	 */
	public void handle(final ActionItem act, final View view, final Object value, final FormBinder binder);

}
