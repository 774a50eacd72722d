/*
 * Base for fragment-hosting activities, with the same application registration, JPush forwarding,
 * click debouncing and loading dialog helpers as BaseActivity but without the keyboard helpers.
 * The dialog can be used only between initLoadingWaitDialog and removeLoadingWaitDialog, and
 * onDestroy calls the latter.
 */
package com.zensatix.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.zensatix.PartnerApplication;
import com.zensatix.widgets.LoadingWaitDialog;

/**
 * 基础的FragmentActivity
 * 
 */
public abstract class BaseFragmentActivity extends GpsFragmentActivity implements View.OnClickListener {

	private long lastClickTime = 0;

	/**
	 * 防止快速按钮，判断是否双击
	 */
	protected boolean isFastDoubleClick(long delayTime) {
		boolean isFastDoubleClick;
		// A tap within delayTime of the last accepted click counts as fast and leaves
		// lastClickTime alone. With the default 800 ms, the first call, measured against 0, is
		// accepted.
		if (System.currentTimeMillis() - lastClickTime < delayTime) {
			isFastDoubleClick = true;
		} else {
			lastClickTime = System.currentTimeMillis();
			isFastDoubleClick = false;
		}
		return isFastDoubleClick;
	}

	/**
	 * 防止快速按钮，判断是否双击
	 */
	protected boolean isFastDoubleClick() {
		return isFastDoubleClick(800);
	}

	// 加载 dialog
	protected LoadingWaitDialog mLoadingWaitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PartnerApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	protected void initLoadingWaitDialog(Context context) {
		mLoadingWaitDialog = new LoadingWaitDialog(context);
	}

	public void showLoadingWaitDialog() {
		if (mLoadingWaitDialog != null && !mLoadingWaitDialog.isShowing()) {
			mLoadingWaitDialog.show();
		}
	}

	public void hideLoadingWaitDialog() {
		if (mLoadingWaitDialog != null && mLoadingWaitDialog.isShowing()) {
			mLoadingWaitDialog.cancel();
		}
	}

	public void setLoadingWaitDialogText(String message) {
		// Ignored while the dialog is hidden or has been released.
		if (mLoadingWaitDialog != null && mLoadingWaitDialog.isShowing()) {
			mLoadingWaitDialog.setTextMessage(message);
		}
	}

	public void removeLoadingWaitDialog() {
		if (mLoadingWaitDialog != null) {
			mLoadingWaitDialog.dismiss();
			mLoadingWaitDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeLoadingWaitDialog();
		PartnerApplication.getInstance().finishActivity(this);
	}

	public void back(View v) {
		// The view argument is unused, and every call simply finishes this activity.
		finish();
	}
}
