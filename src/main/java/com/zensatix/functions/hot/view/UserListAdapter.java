/*
 * ListView adapter over UserInfo rows showing avatar, gender, age, intro, update time and
 * distance, plus a follow toggle. Row views are reused through a ViewHolder kept in each view's
 * tag, as in the other list adapters. A tap on the row opens either the signed-in user's own page
 * or another user's profile. A tap on the care view sends a follow or unfollow request through
 * NetClient. The follow field of each UserInfo decides both the toggle's selected state and which
 * request the next tap sends. On success that field is flipped and the rows are rebound.
 */
package com.zensatix.functions.hot.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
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
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.personalcenter.PersonalInfoActivity;
import com.zensatix.functions.personalcenter.SelfInfoActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserListAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private ArrayList<UserInfo> data = new ArrayList<UserInfo>();
	private DisplayImageOptions options;
	private Activity activity;

	public UserListAdapter(Activity activity,ListView listView) {
		this.activity = activity;
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list is empty at this point, so no rows are requested before options is built.
		listView.setAdapter(this);
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(10))
		.build();
	}

	public ArrayList<UserInfo> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public UserInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// A new holder inflates the row and tags it; recycled views return their holder
			// through getTag.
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
		 * Updated on each bind so both click targets act on the entry the row currently shows.
		 */
		int position;
		ImageView portrait;
		ImageView gender;
		TextView name;
		TextView age;
		TextView intro;
		TextView time;
		TextView distance;
		LinearLayout care;

		public ViewHolder() {
			view = mLayoutInflater.inflate(R.layout.fragment_nearby_tabpage1_list_item, null);
			view.setTag(this);
			view.findViewById(R.id.container).setOnClickListener(this);
			portrait = (ImageView) view.findViewById(R.id.portrait);
			gender = (ImageView) view.findViewById(R.id.gender);
			name = (TextView) view.findViewById(R.id.name);
			age = (TextView) view.findViewById(R.id.age);
			intro = (TextView) view.findViewById(R.id.intro);
			time = (TextView) view.findViewById(R.id.time);
			distance = (TextView) view.findViewById(R.id.distance);
			care = (LinearLayout) view.findViewById(R.id.care);
			// Both container and care report to the same onClick, which branches on the view id.
			care.setOnClickListener(this);
		}

		public void updateUI(int position) {
			this.position = position;
			UserInfo user = getItem(position);
			// A null entry leaves the recycled view showing whatever it held before.
			if(user != null){
				ImageLoader.getInstance().displayImage(user.uicon, portrait, options);
				// Only sex 0 gets the male icon; every other value shows the female icon.
				gender.setImageResource(user.sex == 0?R.drawable.icon_male:R.drawable.icon_female);
				name.setText(user.nickname);
				age.setText(user.older);
				intro.setText(user.intro);
				// A null or empty updateTime displays as "0分钟前".
				time.setText(user.updateTime==null || "".equals(user.updateTime)?"0分钟前":user.updateTime);
				distance.setText(user.distance);
				
				// INVISIBLE hides the toggle on the signed-in user's own row but keeps its space,
				// so row layouts stay aligned.
				if(TextUtils.equals(user.uid,PersonalInfo.getid())){
					care.setVisibility(View.INVISIBLE);
				}else{
					care.setVisibility(View.VISIBLE);
				}
				
				// "1" marks a followed user; the resulting selected state later picks the request
				// in followUser.
				care.setSelected("1".equals(user.follow));
			}
		}

		@Override
		public void onClick(View v) {
			UserInfo user = getItem(position);
			switch (v.getId()) {
			case R.id.container:
				// An empty uid shows a busy message instead of opening a profile.
				if(TextUtils.isEmpty(user.uid)){
					ToastUtil.showMessage("服务器正忙，请稍后重试！");
				}else if(TextUtils.equals(PersonalInfo.getid(),user.uid)){
					// Reached only when user.uid equals the signed-in id, so passing that id opens
					// the same user's own page.
					activity.startActivity(new Intent(activity,
							SelfInfoActivity.class).putExtra("uid", PersonalInfo.getid()));
				}else{
					Intent intent = new Intent(activity,
							PersonalInfoActivity.class);
					intent.putExtra("uid", user.uid);
					intent.putExtra("nickname", user.nickname);
					activity.startActivity(intent);
				}
				break;
			case R.id.care:
				followUser();
				break;
			}
		}

		/**
		 * 关注用户
		 */
		private void followUser() {
			// Without a network a short toast appears and no request is sent.
			if (!Utils.isNetworkAvailable(activity)) {
				ToastUtil.showShort(activity, "没有网络");
				return;
			}
			// Captured as final so the callback updates the user tapped now, not whoever the row
			// holds when the reply arrives.
			final UserInfo user = getItem(position);
			ContentValues params = new ContentValues();
			// uid is the signed-in user and ruid is the user being followed or unfollowed.
			params.put("uid", PersonalInfo.getid());
			params.put("ruid", user.uid);
			// A selected toggle sends cancelFollow and an unselected one sends userFollow; for
			// example, follow "1" makes care selected, so the tap unfollows.
			NetClient.get(care.isSelected()?"cancelFollow":"userFollow", params,
					new PHPJsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode,
						String responseString) {
					// Concatenating with "" turns a null responseString into the text "null"
					// instead of throwing.
					ToastUtil.showMessage("" + responseString);
				}

				@Override
				public void onFailure(int statusCode,
						Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					Log.i("CYLOG", "onFailure=" + statusCode);
					// The toast shows the HTTP status code appended to the failure text.
					ToastUtil.showMessage("加载数据失败" + statusCode);
				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					// The tapped user's follow still holds the old state here, even if this row now
					// shows another user. For example, if it was "1", the toast reads "取消关注成功！"
					// and follow becomes "0". updateUI then flips the state.
					ToastUtil.showMessage("1".equals(user.follow)?"取消关注成功！":"关注成功");
					user.follow = "1".equals(user.follow)?"0":"1";
					// This rebinds the holder from whatever item now sits at its stored position.
					updateUI(position);
					// The ListView then rebinds every visible row, so whichever row now shows the
					// tapped user picks up its new follow state.
					UserListAdapter.this.notifyDataSetChanged();
				}

			});
		}
	}
}
