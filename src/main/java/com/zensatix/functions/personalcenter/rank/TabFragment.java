/*
 * Base class for pager pages of CharmRankListActivity that build their view lazily. The first
 * getView inflates the layout and schedules onInit 100 ms later; later calls refresh the page at
 * once. isInit keeps onInit to at most one run. Subclasses set expandTabView in onInit so that
 * onHiddenExpandTab can collapse it.
 */
package com.zensatix.functions.personalcenter.rank;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zensatix.widgets.choosebar.ExpandTabView;

public abstract class TabFragment {
    protected LayoutInflater mLayoutInflater;
    protected ExpandTabView expandTabView;
    protected CharmRankListActivity mainActivity;
    protected View view;
    protected boolean isInit = false;
    protected int layoutId;
    public TabFragment(CharmRankListActivity activity, int layoutId) {
        this.mainActivity = activity;
        this.layoutId = layoutId;
        this.mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public View getView() {
        if (view == null){
            // The view is inflated once with no parent and cached, so later calls return the same
            // instance.
            view = mLayoutInflater.inflate(layoutId, null);
        	// Because of the delay, onInit runs after getView has already returned the view.
        	view.postDelayed(new Runnable() {
    			@Override
    			public void run() {
                    if (!isInit) {
                        if (!isInit) {
                            onInit();
                            isInit = true;
                        }
                    } else {
                        onRefresh();
                    }
    			}
    		},100);
        }else {
            // This branch can also run during the 100 ms before onInit, so a subclass's onRefresh
            // must cope with fields that are not set yet.
            onRefresh();
        }

        return view;
    }
    public void onHiddenChanged(boolean hidden) {}
    public CharmRankListActivity getActivity() {
        return mainActivity;
    }
    public void onHiddenExpandTab(){
    	if(expandTabView!=null){
    		expandTabView.onPressBack();
    	}
    }
    protected abstract void onInit();
    public abstract void onRefresh();

}
