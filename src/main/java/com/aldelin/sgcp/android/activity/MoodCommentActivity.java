/*
 * Lets the user write a reply to the mood log entry named by the "logId" extra and posts it to the
 * server. onCreate reads the "logId" and "title" extras before initViews, so the title view can
 * show the title. The send button runs validateAndSubmit, which rejects text over 100 characters
 * or empty text and only then calls submitComment. submitComment sends the form through
 * HttpSender, and its EventRecorder shows a toast for the outcome.
 */
package com.aldelin.sgcp.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.SelectorDrawableTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * 数字关怀回复界面
 * 
 */
public class MoodCommentActivity extends Activity implements View.OnClickListener {
	private SelectorDrawableTextView sendButton;
	private SelectorDrawableTextView cancelButton;
	private EditText commentEdit;
	private String logId = null;
	private String title = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The mask covers both flags, so FLAG_FULLSCREEN is set and FLAG_FORCE_NOT_FULLSCREEN is
		// cleared before the layout is inflated.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		super.onCreate(savedInstanceState);
		logId = getIntent().getStringExtra("logId");
		title = getIntent().getStringExtra("title");
		setContentView(R.layout.activity_moodcomment_edit);
		initViews();
	}

	private void initViews() {
		commentEdit = (EditText) findViewById(R.id.moodcomment_edittext);
		commentEdit.requestFocus();// 请求获得输入焦点
		cancelButton = (SelectorDrawableTextView) findViewById(R.id.moodcomment_cancel);
		sendButton = (SelectorDrawableTextView) findViewById(R.id.moodcomment_send);
		TextView moodTitle = (TextView) findViewById(R.id.moodcomment_title);
		moodTitle.setText(title);

		cancelButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.moodcomment_cancel:
			finish();
			break;
		case R.id.moodcomment_send:
			validateAndSubmit();
			break;
		}
	}

	// 点击确定提交前进行验证
	private void validateAndSubmit() {
		// 若输入字数大于100时，显示提示
		if (commentEdit.getText().toString().length() > 100) {
			// A 100-character comment passes this check; 101 characters shows the limit toast and
			// nothing is sent.
			ToastUtil.show(getString(R.string.reviews_limited), false);
		} else {
			if (ToastUtil.isNotEmpty(commentEdit.getText().toString())) {
				submitComment();
			} else {
				ToastUtil.show(R.string.moodlog_no_empty_comment, false);
				// After an empty submission the send button text turns brown, and later checks do
				// not change it back.
				sendButton.setTextColor(getResources().getColor(R.color.Brown));
			}
		}

	}

	// 提交评论
	private void submitComment() {
		Map<String, String> param = new HashMap<String, String>();
		// Concatenating with "" turns a null logId into the text "null" instead of throwing.
		param.put("logId", "" + logId);
		param.put("comment.comments", commentEdit.getText().toString());
		// recordError shows a generic error toast and logs the detail but leaves the screen open;
		// recordEvent counts only the exact reply "true" as success and closes the screen in both
		// outcomes.
		EventRecorder eventRecorder = new EventRecorder() {
			@Override
			public void recordError(String eventInfo, int... args) {
				ToastUtil.show(R.string.error_msg_invalid, false);
				ErrorLogger.log(eventInfo);
			}

			@Override
			public void recordEvent(String eventInfo, int... args) {
				if (eventInfo.equals("true")) {
					ToastUtil.show(R.string.moodlog_comment_success, false);
				} else {
					ToastUtil.show(R.string.moodlog_comment_failure, false);
				}
				MoodCommentActivity.this.finish();
			}
		};
		HttpSender httpSender = new HttpSender(MoodCommentActivity.this,
				HttpClientManager.getInstance().getHttpClient(),
				getString(R.string.action_commentlog_save),
				ParamEncoder.encode(param), null, false, true, eventRecorder,
				new int[] { -1 });
		HttpClientManager.init(MoodCommentActivity.this)
				.sendRequestWithProgress(httpSender);
	}
}
