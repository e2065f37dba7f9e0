/*
 * Base class for dialogs whose content is one inflated layout; subclasses supply the layout id and
 * an initView hook. onCreateView inflates the layout into mCustomView, and setUiBeforShow sets the
 * animations, calls initView, and then paints a rounded background. Subclasses should therefore
 * look up their views with findView inside initView.
 */
package com.aldelin.lib.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.flyco.dialog.d.a.a_2;

/**
 * 基础对话框
 */
public abstract class CustomBaseDialog extends a_2<CustomBaseDialog> {
	private int mBackgroundColor = Color.parseColor("#ffffff");
	private View mCustomView;
	public CustomBaseDialog(Context context) {
		super(context);
	}

	@Override
	public View onCreateView() {
		widthScale(0.8f);//默认宽度为屏幕的0.80
		mCustomView = View.inflate(mContext, getContentViewResId(), null);
		return mCustomView;
    }

	@Override
	public void setUiBeforShow() {
		// The animations are replaced every time this runs, overriding any set earlier through
		// showAnim or dismissAnim.
		showAnim(new com.flyco.a.a.a_2());//显示的动画
		dismissAnim(new com.flyco.a.b.a_2());//消失的动画
		initView();
		//修改背景
		mCustomView.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(mBackgroundColor, dp2px(5)));
	}
	
	/**
	 * This color is read only in setUiBeforShow, so it must be set before that runs.
	 */
	public CustomBaseDialog backgroundColor(int backgroundColor) {
		mBackgroundColor = backgroundColor;
		return this;
	}
	
	/**
	 * Returns null until onCreateView has inflated the view; the cast is unchecked, so asking for
	 * the wrong type fails with a ClassCastException where the result is assigned.
	 */
	protected <T extends View> T findView(int id){
		if (mCustomView == null) {
			return null;
		}
		return (T) mCustomView.findViewById(id);
	}

	/**
	 * 初始化视图
	 */
	protected abstract void initView();
	/**
	 * 获取内容视图资源ID
	 */
	protected abstract int getContentViewResId();
}
