package com.syvodex.lockpattern.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

/**
 * An AsyncTask that shows a progress dialog when its work takes a while, and dismisses it when
 * the result comes. Subclasses that override onPostExecute call through to it.
 */
public abstract class LoadingDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private static final long DELAY_TIME_TO_SHOW_DIALOG = 500;

	private final ProgressDialog mDialog;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mShowDialog = new Runnable() {
		@Override
		public void run() {
			mDialog.show();
		}
	};

	public LoadingDialog(Context context, boolean cancelable) {
		mDialog = new ProgressDialog(context);
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(cancelable);
		// Without an activity there is no window to show over: the dialog is then a system
		// window, of the lock window's type so that it shows above it.
		if (!(context instanceof Activity))
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
	}

	@Override
	protected void onPreExecute() {
		mHandler.postDelayed(mShowDialog, DELAY_TIME_TO_SHOW_DIALOG);
	}

	@Override
	protected void onPostExecute(Result result) {
		mHandler.removeCallbacks(mShowDialog);
		if (mDialog.isShowing())
			mDialog.dismiss();
	}
}
