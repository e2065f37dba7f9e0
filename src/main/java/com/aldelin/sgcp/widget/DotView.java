/*
 * Shows a row of dots tied to issue log entries. Clicking a dot greys every dot and turns the
 * clicked one green. It then fills the handling text view with the dealer name, time and
 * description from the matching log, and the message text view with its content. Finally it slides
 * the content layout in. The two text views are supplied through the setters.
 */
package com.aldelin.sgcp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.issue.IssueLogNew;

import java.util.List;

public class DotView extends LinearLayout {

	private LinearLayout dotContainer;
	private TextView handleInfo, message;
	private LinearLayout contentLayout;
	private List<IssueLogNew> issueLogs;
	private int logCount = 0;
	private int selectedIndex = -1;
	private Context context;

	/**
	 * 圆点点击事件监听器
	 */
	private OnClickListener dotClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only ImageView children are reset; any other child in the container is skipped.
			for (int dotIndex = 0; dotIndex < dotContainer.getChildCount(); dotIndex++) {
				if (dotContainer.getChildAt(dotIndex) instanceof ImageView) {
					((ImageView) dotContainer.getChildAt(dotIndex))
							.setImageResource(R.drawable.dot_gray);
				}
			}
			((ImageView) v).setImageResource(R.drawable.dot_green);
			// The dot's view id is its index. Logs are read in reverse, so with logCount 5, dot 0
			// maps to entry 4 and dot 4 to entry 0.
			selectedIndex = v.getId();
			handleInfo.setText(issueLogs.get(logCount - 1 - selectedIndex)
					.getDealUserName()
					+ "于"
					+ issueLogs.get(logCount - 1 - selectedIndex).getDealTime()
					+ issueLogs.get(logCount - 1 - selectedIndex)
							.getDealDescription());
			// A null content shows "无" instead of the text "null".
			String content = issueLogs.get(logCount - 1 - selectedIndex)
					.getContent() == null ? "无" : issueLogs.get(
					logCount - 1 - selectedIndex).getContent();
			message.setText("留言:" + content);
			Animation animation_in = AnimationUtils.loadAnimation(context,
					R.anim.in_from_right1);
			// 开启动画
			contentLayout.startAnimation(animation_in);
		}
	};

	public DotView(Context context) {
		super(context);
		this.context = context;
	}

	public DotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TextView getHandleInfo() {
		return handleInfo;
	}

	public void setHandleInfo(TextView dealInfo) {
		this.handleInfo = dealInfo;
	}

	public TextView getMessage() {
		return message;
	}

	public void setMessage(TextView message) {
		this.message = message;
	}

}
