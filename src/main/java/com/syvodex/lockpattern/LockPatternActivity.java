package com.syvodex.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvodex.inlock.R;
import com.syvodex.lockpattern.widget.LockPatternUtils;
import com.syvodex.lockpattern.widget.LockPatternView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The create-pattern screen. The user draws a pattern of at least 4 dots that no other saved
 * pattern uses, then draws it again, and Confirm returns its SHA-1 text as a char array in
 * EXTRA_PATTERN. Cancel or back returns RESULT_CANCELED.
 */
public class LockPatternActivity extends Activity {
	private static final String CLASSNAME = LockPatternActivity.class.getName();

	public static final String ACTION_CREATE_PATTERN = CLASSNAME + ".create_pattern";
	/** The pattern made, as the char array of its SHA-1 text. */
	public static final String EXTRA_PATTERN = CLASSNAME + ".pattern";
	/** A serializable list of the char arrays of the patterns already saved, which are refused. */
	public static final String EXTRA_PATTERNS = CLASSNAME + ".patterns";
	/** True when the pattern made is the first one, the master key. */
	public static final String EXTRA_FIRST_PATTERN = CLASSNAME + ".first_pattern";

	private static final int MIN_PATTERN_SIZE = 4;

	private TextView mTextInfo;
	private LockPatternView mLockPatternView;
	private Button mButtonConfirm;

	//First drawing, waiting to be drawn again
	private String mPatternSha1 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alp_42447968_lock_pattern_activity);
		setResult(RESULT_CANCELED);

		mTextInfo = (TextView) findViewById(R.id.alp_42447968_textview_info);
		mTextInfo.setText(getIntent().getBooleanExtra(EXTRA_FIRST_PATTERN, false) ?
				R.string.alp_42447968_msg_draw_master_pattern : R.string.alp_42447968_msg_draw_an_unlock_pattern);
		findViewById(R.id.alp_42447968_viewgroup_footer).setVisibility(View.VISIBLE);

		findViewById(R.id.alp_42447968_button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mButtonConfirm = (Button) findViewById(R.id.alp_42447968_button_confirm);
		mButtonConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, mPatternSha1.toCharArray()));
				finish();
			}
		});

		mLockPatternView = (LockPatternView) findViewById(R.id.alp_42447968_view_lock_pattern);
		mLockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {

			@Override
			public void onPatternStart() {
				mButtonConfirm.setEnabled(false);
			}

			@Override
			public void onPatternCleared() {}

			@Override
			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}

			@Override
			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				String sha1 = LockPatternUtils.patternToSha1(pattern);
				if (mPatternSha1 == null) {
					if (pattern.size() < MIN_PATTERN_SIZE)
						showWrong(R.string.alp_42447968_msg_connect_4dots);
					else if (isPatternInUse(sha1))
						showWrong(R.string.alp_42447968_msg_pattern_in_use);
					else {
						mPatternSha1 = sha1;
						mLockPatternView.clearPattern();
						mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
					}
				}
				else if (sha1.equals(mPatternSha1)) {
					mTextInfo.setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
					mButtonConfirm.setEnabled(true);
				}
				else {
					// Not the same as the first drawing: start again from the first.
					mPatternSha1 = null;
					showWrong(R.string.alp_42447968_msg_try_again);
				}
			}
		});
	}

	private void showWrong(int textId) {
		mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		mTextInfo.setText(textId);
	}

	private boolean isPatternInUse(String sha1) {
		ArrayList<?> patterns = (ArrayList<?>) getIntent().getSerializableExtra(EXTRA_PATTERNS);
		if (patterns != null)
			for (Object pattern : patterns)
				if (Arrays.equals((char[]) pattern, sha1.toCharArray()))
					return true;
		return false;
	}
}
