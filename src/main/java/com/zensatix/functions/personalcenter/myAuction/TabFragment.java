/*
 * Base for a lightweight tab page that is not a framework fragment. Subclasses supply a layout id,
 * onInit and onRefresh, and ViewPagerAdapter calls getView to obtain the page. The view is
 * inflated lazily and initialised once, and later requests refresh it.
 */
package com.zensatix.functions.personalcenter.myAuction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zensatix.widgets.choosebar.ExpandTabView;

public abstract class TabFragment{
	protected View view;
	protected int layoutId;
	protected ExpandTabView expandTabView;
	protected boolean isInit = false;
	protected LayoutInflater mLayoutInflater;
	
	
	protected MyAuctionList mainActivity;
	public TabFragment(MyAuctionList activity , int resourceId) {
		this.mainActivity = activity;
		layoutId = resourceId ;
		this.mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * The first call inflates without a parent and defers onInit by 100 ms. Any later call runs
	 * onRefresh at once, even if onInit has not run yet.
	 */
	public View getView() {
		if (view == null) {
			view = mLayoutInflater.inflate(layoutId, null);
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!isInit){ 
						if(!isInit){
							 onInit();
							isInit = true;
						}
					}else{
						onRefresh();
					}
				}
			}, 100);
			
		}else{
			onRefresh();
		}
		return view;
	}
	
	protected abstract void onInit();
	
	public abstract void onRefresh();

	public void onHiddenChanged(boolean hidden) {
		
	}
	/** The screen is closing. */
	public void onDestroy() {
	}
	public MyAuctionList getActivity() {
		return mainActivity;
	}
	/**
	 * The filter bar is closed only if a subclass has assigned expandTabView.
	 */
	public void onHiddenExpandTab(){
		if(expandTabView != null){
			expandTabView.onPressBack();
		}
	}
}
