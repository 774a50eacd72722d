/*
 * Base for tab pages hosted by MainActivity, not Android fragments. A subclass gives a layout id,
 * and getView inflates it lazily, running onInit once and onRefresh on each later request.
 */
package com.zensatix.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zensatix.functions.MainActivity;
import com.zensatix.widgets.choosebar.ExpandTabView;

public abstract class TabFragment {
	protected boolean isInit = false;
	protected View view;
	protected MainActivity mainActivity;
	protected ExpandTabView expandTabView;
	
	protected int layoutId;
	protected LayoutInflater mLayoutInflater;

	public TabFragment(MainActivity activity, int layoutId) {
		this.mainActivity = activity;
		this.layoutId = layoutId;
		
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView() {

		if (view == null) {
			view = mLayoutInflater.inflate(layoutId, null);

			// If a subclass resets view to null after init, the fresh inflate gets onRefresh, not
			// onInit.
			if (!isInit) {
				onInit();
				isInit = true;
			} else {
				onRefresh();
			}

		} else {
			onRefresh();
		}

		return view;
	}
	
	protected abstract void onInit();
	public abstract void onRefresh();

	public void onHiddenChanged(boolean hidden) {
	}

	public MainActivity getActivity() {
		return mainActivity;
	}
	
	/**
	 * Does nothing unless a subclass has set expandTabView.
	 */
	public void onHiddenExpandTab() {
		if (expandTabView != null) {
			expandTabView.onPressBack();
		}
	}
}
