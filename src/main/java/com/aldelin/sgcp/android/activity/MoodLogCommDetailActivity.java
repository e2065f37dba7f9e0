/*
 * Passes the comment logs from the "commentInfo" extra to a new MoodLogCommDetailFragment, which
 * it shows in content_frame.
 */
package com.aldelin.sgcp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.MoodLogCommDetailFragment;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.moodlog.CommentLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MoodLogCommDetailActivity extends GridActivity {

	private List<CommentLog> commentLogs = new ArrayList<CommentLog>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is cast without a check; if it is missing, commentLogs becomes null and
			// the fragment gets null under the same key.
			commentLogs = (List<CommentLog>) intent
					.getSerializableExtra("commentInfo");
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			MoodLogCommDetailFragment moodLogCommDetailFragment = new MoodLogCommDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("commentInfo",
					(Serializable) commentLogs);
			moodLogCommDetailFragment.setArguments(bundle);
			// Because this is replace rather than add, after recreation a fragment restored from
			// saved state is swapped for this new one instead of being stacked under it.
			transaction.replace(R.id.content_frame,moodLogCommDetailFragment);
			transaction.commit();
		}
	}
}
