/*
 * Shows a message menu with a count badge per category and opens the matching list when an entry
 * is tapped. Each resume requests the current user's totals; the shared response handler writes
 * them into the badge views found in onCreateView and tells the hosting MainActivity whether to
 * show its dot. List entries start MsgContentActivity with a type code and a title.
 */
package com.zensatix.functions.discover;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.ShowNewsActivity;
import com.zensatix.common.BaseV4Fragment;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.MainActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

public class MessageFragment extends BaseV4Fragment {
	/**
	 * Badge views looked up once in onCreateView and written later by the response handler.
	 */
	TextView img_more_invite;
	TextView img_more_join;
	TextView img_more_fans;
	TextView img_more_comment;
	TextView img_more_notice;
	TextView img_more_msg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_message, null);
		v.findViewById(R.id.menu_msg).setOnClickListener(this);
		v.findViewById(R.id.menu_invite).setOnClickListener(this);
		v.findViewById(R.id.menu_join).setOnClickListener(this);
		v.findViewById(R.id.menu_fans).setOnClickListener(this);
		v.findViewById(R.id.menu_comment).setOnClickListener(this);
		v.findViewById(R.id.menu_sysnotice).setOnClickListener(this);
		this.img_more_invite = (TextView) v
				.findViewById(R.id.img_more_invite);
		this.img_more_join = (TextView) v
				.findViewById(R.id.img_more_join);
		this.img_more_fans = (TextView) v
				.findViewById(R.id.img_more_fans);
		this.img_more_comment = (TextView) v
				.findViewById(R.id.img_more_comment);
		this.img_more_notice = (TextView) v
				.findViewById(R.id.img_more_notice);
		this.img_more_msg = (TextView) v
				.findViewById(R.id.img_more_msg);

		return v;
	}

	/**
	 * Reloading on every resume refreshes the badges when the user comes back from a list, where
	 * messages may have been cleared.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}
	/**
	 * One handler instance serves every request this fragment makes; optInt yields 0 for a missing
	 * key, which hides that badge.
	 */
	PHPJsonHttpResponseHandler jsonHttpResponseHandler = new PHPJsonHttpResponseHandler(){
		@SuppressWarnings("unused")
		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			int join_total = response.optInt("join_total");
			int comment_total = response.optInt("comment_total");
			int invite_total = response.optInt("invite_total");
			int fans_total = response.optInt("fans_total");
			showOrHideNum(join_total,img_more_join);
			showOrHideNum(comment_total,img_more_comment);
			showOrHideNum(invite_total,img_more_invite);
			showOrHideNum(fans_total,img_more_fans);
			// The notice and chat badges always get 0, so they stay hidden.
			showOrHideNum(0,img_more_notice);
			showOrHideNum(0,img_more_msg);
			// Only the four server counts decide the main screen's dot. The cast requires the host
			// activity to be MainActivity; once the fragment is detached there is no dot to update.
			boolean hasMsg = (join_total + comment_total + invite_total + invite_total + fans_total > 0);
			if (getActivity() != null) {
				((MainActivity)getActivity()).updateDot(hasMsg);
			}
		}
		@Override
		public void onFailure(int statusCode, String responseString) {
			ToastUtil.showMessage(""+responseString);
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			Log.i("CYLOG", "onFailure=" + statusCode);
			ToastUtil.showMessage("加载数据失败" + statusCode);
		}
	};
	@Override
	protected String getStatisticalReportPageName() {
		return null;
	}
	@Override
	public void onClick(View v) {
		// A tap that isFastDoubleClick reports as a repeat is dropped, so one tap opens at most
		// one screen.
		if (isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.menu_msg:// 新消息
			Log.i("CYCYCY","PersonalInfo.isEasemobLogin()=" + PersonalInfo.isEasemobLogin());
			// Both a stored chat id and the logged-in flag are required; otherwise only a toast
			// appears.
			if (!TextUtils.isEmpty(PersonalInfo.getEasemob())
					&& PersonalInfo.isEasemobLogin()) {
				if(EMChatManager.getInstance() != null){
					startActivity(new Intent(getActivity(),
				    		ShowNewsActivity.class));
				}else{
					ToastUtil.showMessage("服务器正忙，请稍后重试");
				}
			} else {
				ToastUtil.showMessage("您的权限不够，请升级！");
			}
			break;
		case R.id.menu_invite:// 新邀请
			// The type code is sent as the type parameter of the list request and also picks the
			// tap target in MsgContentActivity: 3 invitations, 1 sign-ups, 2 fans, 4 comments.
			startActivity(new Intent(getActivity(),
					MsgContentActivity.class).putExtra("type", "3").putExtra("name", "新邀请"));
			break;
		case R.id.menu_join:// 新报名
			startActivity(new Intent(getActivity(),
					MsgContentActivity.class).putExtra("type", "1").putExtra("name", "新报名"));
			break;
		case R.id.menu_fans:// 新粉丝
			startActivity(new Intent(getActivity(),
					MsgContentActivity.class).putExtra("type", "2").putExtra("name", "新粉丝"));
			break;
		case R.id.menu_comment:// 新评论
			startActivity(new Intent(getActivity(),
					MsgContentActivity.class).putExtra("type", "4").putExtra("name", "新评论"));
			break;
		case R.id.menu_sysnotice:// 系统通知
			break;
		default:
			break;
		}
	}
	private void loadData() {
		// With no network no request is made, so the badges keep their previous state.
		if (!Utils.isNetworkAvailable(getActivity())) {
			ToastUtil.showMessage("没有网络");
			return;
		}
		ContentValues params = new ContentValues();
		params.put("uid", PersonalInfo.getid());
		NetClient.get("getMyMsg", params, jsonHttpResponseHandler);
	}
	/**
	 * Hides the badge for a count below 1 and otherwise caps it at two digits: 7 shows as 7, 99 as
	 * 99 and 150 as 99+.
	 */
	private void showOrHideNum(int count, TextView numTextView) {
        if (count < 1) {
            numTextView.setVisibility(View.GONE);
        } else {
            numTextView.setVisibility(View.VISIBLE);
            numTextView.setText(count < 100 ? count+"" : "99+");
        }
    }
}
