/*
 * List adapter that renders each UserAct, a user paired with an activity, as a row with rounded
 * images cached in memory and on disk. The constructor attaches the adapter to the given ListView,
 * and callers fill the list returned by getData in place. Each row is owned by a ViewHolder that
 * inflates the layout once, stores itself as the view's tag for reuse and remembers the position
 * it last showed. Its click handler uses that position to open the activity detail screen or the
 * poster's profile.
 */
package com.zensatix.functions.personalcenter.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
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
import com.zensatix.functions.nearby.ui.ActDetailActivity;
import com.zensatix.functions.personalcenter.PersonalInfoActivity;
import com.zensatix.functions.personalcenter.SelfInfoActivity;
import com.zensatix.functions.personalcenter.model.UserAct;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.ToastUtil;
import com.zensatix.yundong.R;

import java.util.ArrayList;

public class UserActAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater mLayoutInflater;
	/**
	 * Backing list shared with callers through getData; getCount and getItem read it directly, so
	 * its order is the row order.
	 */
	private ArrayList<UserAct> data = new ArrayList<UserAct>();

	private DisplayImageOptions options;

	public UserActAdapter(Activity activity, ListView listView){
		this.mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(this);
		this.activity = activity;
		// Built once and shared by every row: images are cached in memory and on disk, follow EXIF
		// orientation and are drawn with corners rounded by 10.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10))
				.build();
	}

	public ArrayList<UserAct> getData(){
		return this.data;
	}

	@Override public int getCount() { return this.data.size(); }

	@Override public UserAct getItem(int position) { return this.data.get(position); }

	@Override public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so a new holder inflates a fresh
		// view; otherwise the holder saved in the view's tag is reused and rebound to the new
		// position.
		if(convertView==null){
			holder = new ViewHolder();
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.updateUI(position);
		return holder.view;
	}

	public class ViewHolder implements View.OnClickListener{

		View view;
		ImageView portrait,gender,actImg;
		TextView nickname,typeName,intro,age,time,club,company,distance,free,viewTotal,joinTotal,commentTotal;
		int position;
		public ViewHolder(){
			view = mLayoutInflater.inflate(R.layout.fragment_nearby_tabpage0_list_item, null);
			view.setTag(this);

			view.findViewById(R.id.container).setOnClickListener(this);
			portrait = (ImageView) view.findViewById(R.id.portrait);portrait.setOnClickListener(this);
			gender = (ImageView) view.findViewById(R.id.gender);
			actImg = (ImageView) view.findViewById(R.id.act_img);

			nickname = (TextView) view.findViewById(R.id.nickname);
			typeName = (TextView) view.findViewById(R.id.type_name);
			intro = (TextView) view.findViewById(R.id.intro);
			age = (TextView) view.findViewById(R.id.age);
			free = (TextView) view.findViewById(R.id.free);
			time = (TextView) view.findViewById(R.id.time);
			club = (TextView) view.findViewById(R.id.club);
			company = (TextView) view.findViewById(R.id.company);
			distance = (TextView) view.findViewById(R.id.distance);

			viewTotal = (TextView) view.findViewById(R.id.view_total);
			joinTotal = (TextView) view.findViewById(R.id.join_total);
			commentTotal = (TextView) view.findViewById(R.id.comment_total);

		}

		public void updateUI(int position){
			this.position = position;
			UserAct userAct = getItem(position);
			// Rows whose user or act is missing are returned without binding, after their position
			// has been recorded.
			if(userAct.user==null||userAct.act==null) return;

			//用户头像
			ImageLoader.getInstance().displayImage(userAct.user.uicon, portrait, options);
			//性别
			gender.setImageResource(userAct.user.sex==0?R.drawable.icon_male:R.drawable.icon_female);
			//活动图片
			if(TextUtils.isEmpty(userAct.act.act_pic)) actImg.setVisibility(View.GONE);
			else{
				actImg.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(userAct.act.act_pic, actImg, options);
			}
			//用户昵称
			nickname.setText(userAct.user.nickname);
			//活动名称
			typeName.setText(userAct.act.title);
			//用户简介
			intro.setText(userAct.user.intro);
			//用户年龄
			age.setText(userAct.user.older);
			//费用和人数
			free.setText(userAct.act.person_total + "位·" + userAct.act.fee);
			//活动时间
			time.setText(userAct.act.act_time);
			//活动场馆
			club.setText(userAct.act.shop_name);
			//活动简介
			company.setText(TextUtils.isEmpty(userAct.act.intro) ? "喜欢你就来~" : userAct.act.intro);
			//距离
			distance.setText(userAct.distance);
			//浏览、参加、评论数
			viewTotal.setText(userAct.act.view_total);
			joinTotal.setText(userAct.act.join_total);
			commentTotal.setText(userAct.act.comment_total);
		}

		@Override
		public void onClick(View v) {
			// The item is looked up by the position stored in the last updateUI call, so a click
			// on a recycled view acts on the item it currently shows.
			UserAct userAct = getItem(this.position);
			switch(v.getId()){
				case R.id.container:
					Intent intent = new Intent(activity, ActDetailActivity.class);
					intent.putExtra("act", userAct.act);
					intent.putExtra("userinfo", userAct.user);
					intent.putExtra("ua_status", userAct.status);
					activity.startActivity(intent);
					break;

				case R.id.portrait:
					// An empty uid stops with a busy toast. A uid equal to PersonalInfo.getid()
					// opens SelfInfoActivity, and any other uid opens PersonalInfoActivity with
					// that uid and nickname.
					if(TextUtils.isEmpty(userAct.user.uid)){
						ToastUtil.showMessage("服务器正忙，请稍后重试！");
						break;
					}
					if(TextUtils.equals(PersonalInfo.getid(), userAct.user.uid)){
						activity.startActivity(new Intent(activity, SelfInfoActivity.class).putExtra("uid", PersonalInfo.getid()));
					}else{
						Intent intent2 = new Intent(activity, PersonalInfoActivity.class);
						intent2.putExtra("uid", userAct.user.uid);
						intent2.putExtra("nickname",userAct.user.nickname);
						activity.startActivity(intent2);
					}
					break;
			}
		}

	}



}
