/*
 * ListView adapter over a mutable list of HotBus entries, each shown as a club row. The
 * constructor attaches the adapter to the given ListView and sets up cached, rounded image
 * display. Callers fill the list through getData. getView reuses row views through a ViewHolder
 * stored in each view's tag. Each holder binds one entry's text and images and remembers its
 * position. Tapping a row's container opens BusDetailActivity for a result with REQUEST_CODE_BUS.
 */
package com.zensatix.functions.hot.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.functions.hot.model.HotBus;
import com.zensatix.functions.hot.ui.BusDetailActivity;
import com.zensatix.yundong.R;

import java.util.ArrayList;

public class HotBusAdapter extends BaseAdapter {
	/**
	 * The hosting activity's onActivityResult receives this code when BusDetailActivity finishes.
	 */
	public static final int REQUEST_CODE_BUS = 0x48;//俱乐部
	private LayoutInflater mLayoutInflater;
	/**
	 * getData hands out this same list, so edits made through it reach the rows once
	 * notifyDataSetChanged runs.
	 */
	private ArrayList<HotBus> data = new ArrayList<HotBus>();
	private Activity activity;
	private DisplayImageOptions options;

	public HotBusAdapter(Activity activity,ListView listView) {
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list is still empty here, so the ListView asks for no rows before activity and
		// options are assigned below.
		listView.setAdapter(this);
		this.activity = activity;
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(10))
		.build();
	}
	
	

	public ArrayList<HotBus> getData() {
		return data;
	}



	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HotBus getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new holder inflates its own row and stores itself as the tag, which the else branch
		// reads back from recycled views.
		if (convertView == null) {
			holder = new ViewHolder();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.updateUI(position);
		return holder.view;
	}

	public class ViewHolder implements View.OnClickListener {
		View view;
		/**
		 * Rewritten on every bind, so a tap on a recycled row opens the item it currently shows.
		 */
		int position;
		ImageView portrait;//俱乐部头像
		ImageView star;//星级
		TextView busName;//俱乐部名称
		TextView avg_price;//俱乐部平均消费
		TextView regions;//俱乐部地区
		TextView distance;//距离
		TextView ing_total;//进行中活动总数
		TextView all_total;//全部活动总数
		TextView coach_total;//教练总数
		
		
		public ViewHolder() {
			// Inflated with no parent, so the ListView sizes the row itself.
			view = mLayoutInflater.inflate(R.layout.fragment_msg_tabpage0_list_item, null);
			view.setTag(this);
			// Only the container child takes taps, not the whole row.
			view.findViewById(R.id.container).setOnClickListener(this);
			portrait = (ImageView) view.findViewById(R.id.portrait);
			star = (ImageView) view.findViewById(R.id.star);
			busName= (TextView) view.findViewById(R.id.bus_name);
			avg_price= (TextView) view.findViewById(R.id.avg_price);
			regions= (TextView) view.findViewById(R.id.regions);
			distance= (TextView) view.findViewById(R.id.distance);
			ing_total= (TextView) view.findViewById(R.id.ing_total);
			all_total= (TextView) view.findViewById(R.id.all_total);
			coach_total= (TextView) view.findViewById(R.id.coach_total);
		}

		public void updateUI(int position) {
			this.position = position;
			HotBus hotBus = getItem(position);
			ImageLoader.getInstance().displayImage(hotBus.bus.photo_url, portrait, options);
			ImageLoader.getInstance().displayImage(hotBus.bus.rating_img, star, options);
			busName.setText(hotBus.bus.name);
			// For example, an avg_price of 50 displays as "￥50/人".
			avg_price.setText("￥" + hotBus.bus.avg_price + "/人");
			regions.setText(hotBus.bus.regions);
			distance.setText(hotBus.distance);
			// The three counters are wrapped in labels, e.g. an ing_total of 3 shows "进行中的活动(3)".
			ing_total.setText("进行中的活动(" + hotBus.bus.ing_total + ")");
			all_total.setText("全部(" + hotBus.bus.all_total + ")");
			coach_total.setText("教练(" + hotBus.bus.coach_total + ")");
		}

		@Override
		public void onClick(View v) {
			HotBus hotBus = getItem(position);
			Intent intent = new Intent(activity, BusDetailActivity.class);
			// The detail screen receives the bus object and its distance string under the keys
			// "bus" and "distance".
			intent.putExtra("bus", hotBus.bus);
			intent.putExtra("distance", hotBus.distance);
			activity.startActivityForResult(intent, REQUEST_CODE_BUS);
		}
	}	
}
