/*
 * Screen for posting a comment on one activity, identified by the "aid" extra. findViews reads the
 * extras and wires the title bar and send button to onClick. Pressing send checks the text and the
 * network, then posts the aid, the current user's id and the content to "publishComment". The
 * shared response handler shows a wait dialog during the request and toasts the outcome; on
 * success it sets RESULT_OK and closes the screen.
 */
package com.zensatix.functions.nearby.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zensatix.common.BaseActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 发表活动评论界面：需要参数 aid，可选参数 call_nickname
 */
public class CommentActivity extends BaseActivity {

	

	/** 成功返回码 */
	public static final int RESULTCODE_FEEDBACK_SUCCESS = 1;
	/**
	 * Comment input box, which may be prefilled with a reply prefix.
	 */
	private EditText mContent;
	private String mAid;
	/**
	 * Replaced by the optional "call_nickname" extra, which may be null.
	 */
	private String mNickname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

		initLoadingWaitDialog(this);

		findViews(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		hideSoftInputFromWindow(v);

		// The keyboard is hidden on every tap, but taps that isFastDoubleClick judges to be rapid
		// repeats are otherwise ignored.
		if (!isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.titlebar_back: // 返回
				finish();
				break;

			case R.id.button_sendmsg: // 发布
				sendMsg();
				break;
			}
		}
	}

	/**
	 * 读取参数并初始化控件
	 * 
	 * @param savedInstanceState
	 */
	protected void findViews(Bundle savedInstanceState) {

		Intent intent = getIntent();
		mAid = intent.getStringExtra("aid");
		
		// Without an aid the screen finishes. finish only schedules the close, so the setup below
		// still runs.
		if (null == mAid || "".equals(mAid)) {
			ToastUtil.showMessage("活动数据获取不正确");
			finish();
		}
		
		mNickname = intent.getStringExtra("call_nickname");
		
		((TextView) findViewById(R.id.titlebar_title)).setText("发表评论");
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.button_sendmsg).setOnClickListener(this);
		
		mContent = ((EditText) findViewById(R.id.txt_content));
		
		// A non-empty nickname prefills the box with a reply prefix; for example, nickname A gives
		// "回复A：".
		if (null != mNickname && !TextUtils.isEmpty(mNickname)) {
			mContent.setText("回复" + mNickname + "：");
		}
	}


	private void sendMsg() {
		// 判断字符
		String content = mContent.getText().toString().trim();
		
		// The content is trimmed first, so input of only spaces counts as empty and is rejected
		// with a toast.
		if ("".equals(content)) {
			ToastUtil.showShort(this, "写点东西文字再发送");
		} else {
			// No request is sent while offline.
			if (!Utils.isNetworkAvailable(this)) {
				ToastUtil.showShort(this, "没有网络");
				return;
			}
			ContentValues params = new ContentValues();
			params.put("aid", mAid);
			params.put("uid", PersonalInfo.getid());
			params.put("content", content);
			// The reply arrives asynchronously in mJsonHttpResponseHandler below.
			NetClient.post("publishComment", params, mJsonHttpResponseHandler);

		}
	}
	
	
	/**
	 * 根据返回判断评论是否发布成功
	 */
	protected JsonHttpResponseHandler mJsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {

		// The dialog shown here is dismissed in onFinish.
		@Override
		public void onStart() {
			showLoadingWaitDialog();
			setLoadingWaitDialogText("发送反馈...");
		}

		@Override
		public void onFinish() {
			hideLoadingWaitDialog();
		}

		@Override
		public void onFailure(int statusCode, String responseString) {
			// Toasts the text passed to this failure callback; the "" prefix turns a null message
			// into the word null.
			ToastUtil.showMessage("" + responseString);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			// Hides the dialog here as well as in onFinish.
			hideLoadingWaitDialog();
			ToastUtil.show(CommentActivity.this, "发送反馈失败" + statusCode);
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			
			ToastUtil.show(CommentActivity.this, "发送反馈成功");
			// 返回
			setResult(RESULT_OK);
			finish();
		}
	};

	

}
