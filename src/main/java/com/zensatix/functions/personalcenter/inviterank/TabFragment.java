/*
 * Base for lazily built pages owned by the invite-rank activity. getView inflates the layout only
 * once; the first call posts onInit to run 100 ms later, and every later call runs onRefresh
 * straight away. Subclasses find their widgets in view and may set expandTabView, which
 * onHiddenExpandTab collapses.
 */
package com.zensatix.functions.personalcenter.inviterank;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zensatix.widgets.choosebar.ExpandTabView;

public abstract class TabFragment {
	protected InviteCharmRankListActivity mainActivity;
	protected boolean isInit = false;
	protected LayoutInflater mLayoutInflater;
	protected int layoutId;
	protected View view;
	protected ExpandTabView expandTabView;

	public TabFragment(InviteCharmRankListActivity activity, int layoutId) {
		this.mainActivity = activity;
		this.layoutId = layoutId;
		this.mLayoutInflater = (LayoutInflater) mainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected abstract void onInit();

	public abstract void onRefresh();

	public View getView() {
		if (view == null) {
			view = mLayoutInflater.inflate(layoutId, null);
			// onInit runs from this post, after getView has already returned the view. If isInit
			// is already true when the post runs, it refreshes instead of initializing.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isInit == false) {
						if (!isInit) {
							onInit();
							isInit = true;
						}
					} else {
						onRefresh();
					}

				}
			}, 100);
		} else {
			onRefresh();
		}
		return view;
	}

	public void onHiddenChanged(boolean hidden) {
	}

	public InviteCharmRankListActivity getActivity() {
		return mainActivity;
	}

	public void onHiddenExpandTab() {
		if (expandTabView != null) {
			expandTabView.onPressBack();
		}
	}
}
