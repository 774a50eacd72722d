/*
 * Shows auction items in a ListView, one row per item, each with its own live countdown. getView
 * reuses a row's ViewHolder from the view tag, and updateUI binds the item and starts a thread
 * that posts one message per second to that holder's Handler. Only that Handler changes the
 * countdown text, on the UI thread. Every holder ever created is kept in holders, so
 * stopCountdowns can interrupt all countdown threads when the screen goes away. Tapping a row's
 * cover opens the detail screen for that item's id.
 */
package com.zensatix.functions.goldmoney.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.functions.goldmoney.model.AucTionListBean;
import com.zensatix.functions.goldmoney.model.Users;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import java.util.ArrayList;

public class GoldListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	/**
	 * Callers fill this list through getData. getCount and getItem read it directly, so changes
	 * show only after the adapter is notified.
	 */
	private ArrayList<AucTionListBean.AucTion> data = new ArrayList<AucTionListBean.AucTion>();
	private Activity activity;
	private DisplayImageOptions options;
	/**
	 * Each ViewHolder adds itself here in its constructor, and nothing in this file removes one,
	 * so the list has one entry per inflated row.
	 */
	private ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
	/**
	 * The constructor attaches itself to listView, so callers do not call setAdapter. Images get
	 * rounded corners with radius 10 and are cached in memory and on disk.
	 */
	public GoldListAdapter(Activity activity, ListView listView) {
		this.activity = activity;
		mLayoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(this);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
	}

	public ArrayList<AucTionListBean.AucTion> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public AucTionListBean.AucTion getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow an item when the data list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row carries its holder as the tag set in the ViewHolder constructor, so only
		// new rows inflate views.
		if (convertView == null) {
			holder = new ViewHolder();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.updateUI(position);
		// This runs after updateUI has started the new thread. Handler messages are handled on the
		// UI thread only after getView returns, so the blank text stays until the first tick of
		// the new countdown arrives.
		resetViewHolder(holder);
		return holder.view;
	}

	/** Stops every row's countdown thread; the screen calls this when it is destroyed. */
	public void stopCountdowns() {
		for (ViewHolder holder : holders) {
			// A holder's thread stays null until updateUI reaches a non-null item.
			if (holder.thread != null) holder.thread.interrupt();
		}
	}

	private void resetViewHolder(ViewHolder viewHolder) {

		viewHolder.show_time.setText(null);
	}

	public class ViewHolder implements View.OnClickListener{
		View view;
		ImageView cover;
		TextView title, people, gold, show_state, show_time;
		LinearLayout show_image_layout;
		private final HorizontalListView hori_listView;
		private final ShowUserIconAdapter userIconAdapter;
		ImageView user_icon;
		private Thread thread;
		/**
		 * These are message codes for secondHandler: START carries the seconds left, and END marks
		 * the count as finished.
		 */
		private final int SECOND_END = 0;
		private final int SECOND_START = 1;
		private ArrayList<Users> userData = new ArrayList<Users>();
		int position;
		private boolean paly = true;
		private AucTionListBean.AucTion bean;
		/**
		 * Created on the thread that builds the holder, which is the UI thread in getView. The
		 * countdown thread only posts message codes, with the seconds left as arg1, here, so
		 * show_time is changed only on that thread.
		 */
		private Handler secondHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case SECOND_START:
						show_time.setText(Utils.formatDuring(msg.arg1));
						break;

					case SECOND_END:
						show_time.setText("已结束");
						break;
				}
			}
		};

		public ViewHolder() {
			view = mLayoutInflater.inflate(R.layout.activity_gold_listview_item, null);
			view.setTag(this);
			holders.add(this);
			cover = (ImageView) view.findViewById(R.id.discover_list_img);
			cover.setOnClickListener(this);
			user_icon = (ImageView) view.findViewById(R.id.user_icon);
			title = (TextView) view.findViewById(R.id.discover_list_txt);
			people = (TextView) view.findViewById(R.id.people);
			show_time = (TextView) view.findViewById(R.id.show_time);
			gold = (TextView) view.findViewById(R.id.gold);
			show_state = (TextView) view.findViewById(R.id.show_state);
			hori_listView = (HorizontalListView) view.findViewById(R.id.hori_listView);
			userIconAdapter = new ShowUserIconAdapter(activity, userData);
			hori_listView.setAdapter(userIconAdapter);
		}

		/**
		 * Interrupting first stops the thread that counted for the item this row showed before.
		 * Even if the interrupt lands between a send and a sleep, the next sleep throws at once
		 * and the run returns.
		 */
		public void updateUI(int position) {
			if (thread != null) {
			thread.interrupt();
			}
			this.position = position;
			bean = getItem(position);
			// userData is the same list object that userIconAdapter holds, so it is cleared and
			// refilled in place rather than replaced.
			userData.clear();
			if (bean.getUsers() != null && bean.getUsers().size() > 0) {
				hori_listView.setVisibility(View.VISIBLE);
				show_state.setVisibility(View.GONE);
				userData.addAll(bean.getUsers());
				userIconAdapter.notifyDataSetChanged();
			} else {
				hori_listView.setVisibility(View.GONE);
				show_state.setVisibility(View.VISIBLE);
			}
			if (bean != null) {
				ImageLoader.getInstance().displayImage(bean.getPicture(), cover, options);
				title.setText(bean.getTitle());
				people.setText(bean.getTotalPerson() + "人");
				gold.setText(bean.getGold());
				// Counts the remaining seconds down, posting each tick to the UI handler
				Runnable runnable = new Runnable() {
					// Its own item and count: a thread still running after the row is rebound
					// writes neither into the new item nor into the new row's countdown.
					final AucTionListBean.AucTion bean = ViewHolder.this.bean;
					int second;

					@Override
					public void run() {
						if (paly) {
							// The thread writes the remaining count back into the item on every
							// tick, and surplus time is read first. If a 90-second item scrolls
							// away after 3 ticks, it holds "87", and rebinding resumes from 87
							// instead of from the original remaining time.
							if (bean.getSurplusTime() != null) {
								second = Integer.parseInt(bean.getSurplusTime());
							}else {
								second = Integer.parseInt(bean.getRemainingTime());
							}
							while (second > 0) {
								// The count travels as arg1, so the handler never reads a field
								// that this thread changes.
								secondHandler.obtainMessage(SECOND_START, second, 0).sendToTarget();
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									return;// 行已换绑或页面已销毁：旧的倒计时停止
								}
								second--;
								bean.setSurplusTime(second + "");
							}
							// The end message is sent only when the loop runs out; an interrupt
							// returns before reaching it. A start value of 0 or less shows the
							// ended text at once.
							secondHandler.obtainMessage(SECOND_END).sendToTarget();
						}
					}
				};
				thread = new Thread(runnable);
				thread.start();
			}
		}

		@Override
		public void onClick(View v) {
			// The cover is the only view that registers this listener. The aid extra is what the
			// detail screen reads to load the auction.
			switch (v.getId()) {
				case R.id.discover_list_img:
					Intent intent = new Intent(activity, NewGoldDeatilActivity.class);
					intent.putExtra("aid", bean.getAutoId());
					activity.startActivity(intent);
					break;
			}
		}

		private void followUser() {
			if (!Utils.isNetworkAvailable(activity)) {
				ToastUtil.showShort(activity, "没有网络");
			} else {
				AucTionListBean.AucTion bean = getItem(position);
			}
		}

	}
}
