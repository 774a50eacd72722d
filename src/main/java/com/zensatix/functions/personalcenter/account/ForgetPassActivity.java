/*
 * Resets a forgotten password with an SMS code. getValiNum posts the phone number to "sendSmsCode"
 * with type "forgot". On success it starts a 60-second ValivateCount that counts down on the send
 * button's label. The isSendNum flag blocks repeat sends until a failure or the countdown's end
 * clears it. submitNewPassword checks the phone, code and password fields in order, then posts
 * them to "forgotPassword". Its handler stores the response in PersonalInfo and opens
 * LoginActivity.
 */
package com.zensatix.functions.personalcenter.account;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatix.common.BaseActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.StartActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

public class ForgetPassActivity extends BaseActivity {

	public static final int LOGIN_SUCCESS = 1;
	private RelativeLayout phoneNum, valiNum, pwdNum;
	private boolean enable = false ;
	/**
	 * Used with String.matches, so the whole password must be 6 to 20 ASCII letters or digits.
	 * "abc12" fails on length, and "abc_123" fails on the underscore.
	 */
	private String pattern = "[a-zA-Z0-9]{6,20}" ;
	private String phonePatternString = "号码不能为空";
	private boolean phoneEnable = false ;
	private String valiPatternString = "验证码不能为空";
	private boolean valiEnable = false ;
	private String pwdPatternString = "密码不能为空";
	private boolean pwdEnable = false ;
	private TextView txtError, txtSend;
	/**
	 * True from the moment a send is attempted until the send fails, the phone field is empty, or
	 * the countdown finishes, and getValiNum returns early while it is set.
	 */
	private boolean isSendNum = false ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalcenter_account_forget);
		findViews(savedInstanceState);
		initLoadingWaitDialog(this);
		// Hides the keyboard on any touch of the window background. It returns false so the touch
		// is not consumed and still reaches the views.
		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftInputFromWindow(v);
				return false;
			}
		});
	}




	protected void findViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.titlebar_title)).setText("忘记密码");
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.button_reg).setOnClickListener(this);
		findViewById(R.id.button_get).setOnClickListener(this);
		phoneNum = (RelativeLayout) findViewById(R.id.phone_num);
		valiNum = (RelativeLayout) findViewById(R.id.vali_num);
		pwdNum = (RelativeLayout) findViewById(R.id.pwd_num);
		txtError = (TextView) findViewById(R.id.txt_error_msg);
		txtError.setText("");
		txtSend = ((TextView)findViewById(R.id.button_get).findViewWithTag("txt"));
		// The three icons start invisible and disabled. The text watchers below change only their
		// enabled state, based on whether the trimmed text is non-empty.
		final ImageView phoneIcon = (ImageView) phoneNum.findViewWithTag("img");
		phoneIcon.setVisibility(View.INVISIBLE);
		phoneIcon.setEnabled(false);
		final ImageView valiIcon = (ImageView) valiNum.findViewWithTag("img");
		valiIcon.setVisibility(View.INVISIBLE);
		valiIcon.setEnabled(false);
		final ImageView pwdIcon = (ImageView) pwdNum.findViewWithTag("img");
		pwdIcon.setVisibility(View.INVISIBLE);
		pwdIcon.setEnabled(false);
		TextView phoneTxt = (TextView)phoneNum.findViewWithTag("edit");
		phoneTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				phoneIcon.setEnabled(s.toString().trim().length() > 0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		TextView valiTxt = (TextView)valiNum.findViewWithTag("edit");
		valiTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				valiIcon.setEnabled(s.toString().trim().length() > 0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		TextView pwdTxt = (TextView)pwdNum.findViewWithTag("edit");
		pwdTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				pwdIcon.setEnabled(s.toString().trim().length() > 0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}


	@Override
	public void onClick(View v) {
		// The keyboard is hidden before the double-click check, so even taps that are ignored
		// close it.
		hideSoftInputFromWindow(v);
		if (!isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.titlebar_back:
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing StartActivity forward and removes
				// activities above it in the task.
				Intent intent = new Intent(this, StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			case R.id.button_get:
				getValiNum();
				break;
			case R.id.button_reg:
				submitNewPassword();
				break;
			}
		}
	}

	// 获取验证码
	private void getValiNum() {
		if (isSendNum) return ;
		// Set before validation so a second tap during the request is ignored, and reset right
		// away when the phone field is empty.
		isSendNum = true ;
		String phoneTxt = ((TextView)phoneNum.findViewWithTag("edit")).getText().toString().trim();
		txtError.setText("");
		if (TextUtils.isEmpty(phoneTxt)) {
			txtError.setText(phonePatternString) ;
			isSendNum = false ;
		}else {
			ContentValues values = new ContentValues()  ;
			values.put("mobile", phoneTxt);
			values.put("type", "forgot");
			NetClient.post("sendSmsCode",values , new PHPJsonHttpResponseHandler() {
				@Override
				public void onStart() {
					txtSend.setText("发送中");
				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onFailure(int statusCode, String responseString) {
					isSendNum = false ;
					txtSend.setText("获取验证码");
					ToastUtil.showMessage("" + responseString);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					isSendNum = false ;
					txtSend.setText("获取验证码");
					ToastUtil.showMessage("验证码发送失败" + statusCode);

				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					// Restores the label from "发送中" first, before the countdown takes it over on
					// each tick.
					txtSend.setText("获取验证码");
					ToastUtil.showMessage("验证码发送成功！");

					// Runs for 60,000 ms with 1,000 ms ticks. isSendNum stays true until the
					// timer's onFinish clears it.
					ValivateCount valivateTimer = new ValivateCount(60 * 1000,1000);
					// Shrinks and recolors the label for the countdown text, and
					// ValivateCount.onFinish switches back to the large size and white color.
					txtSend.setTextSize(TypedValue.COMPLEX_UNIT_PX ,getResources().getDimensionPixelSize(R.dimen.small_validate_textsize));
					txtSend.setTextColor(getResources().getColor(R.color.app_text_def));

					valivateTimer.start() ;
				}
			});
		}
	}
	/**
	 * 提交新密码
	 */
	private void submitNewPassword() {
		String phoneTxt = ((TextView)phoneNum.findViewWithTag("edit")).getText().toString().trim();
		String valiTxt = ((TextView)valiNum.findViewWithTag("edit")).getText().toString().trim();
		String pwdTxt = ((TextView)pwdNum.findViewWithTag("edit")).getText().toString().trim();
		txtError.setText("");
		// Only the first failing check is reported, and the network check runs only after every
		// field is valid.
		if (TextUtils.isEmpty(phoneTxt)) {
			txtError.setText(phonePatternString) ;
		}else if (TextUtils.isEmpty(valiTxt)) {
			txtError.setText(valiPatternString);
		}else if (TextUtils.isEmpty(pwdTxt)) {
			txtError.setText(pwdPatternString);
		} else if (!pwdTxt.matches(pattern)) {
			txtError.setText("密码格式不正确") ;
		} else if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络") ;
		} else {
			ContentValues values = new ContentValues()  ;
			values.put("mobile", phoneTxt);
			values.put("password", pwdTxt);
			values.put("verifycode", valiTxt);
			NetClient.post("forgotPassword",values , mJsonHttpResponseHandler);
		}
	}

	/**
	 * Shared by the reset request. onSuccess hands the whole response to loginSuccess and does not
	 * inspect any status field.
	 */
	protected PHPJsonHttpResponseHandler mJsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {
		@Override
		public void onStart() {
			showLoadingWaitDialog();
			setLoadingWaitDialogText("登录中...");
		}

		@Override
		public void onFinish() {
			hideLoadingWaitDialog();
		}

		@Override
		public void onFailure(int statusCode, String responseString) {
			ToastUtil.showMessage("" + responseString);
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			loginSuccess(response) ;
		}
	};

	private void loginSuccess(JSONObject jsonObject) {
		// Stores the entire response object as the personal info, then replaces this screen with
		// LoginActivity.
		PersonalInfo.setPersonalInfo(jsonObject);
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/**
	 * An inner (non-static) class, so its callbacks can reset isSendNum and the label of the
	 * enclosing activity.
	 */
	class ValivateCount extends CountDownTimer{

		public ValivateCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			isSendNum = false ;
			txtSend.setText("获取验证码");
			txtSend.setTextSize(TypedValue.COMPLEX_UNIT_PX ,getResources().getDimensionPixelSize(R.dimen.large_validate_textsize));
			txtSend.setTextColor(getResources().getColor(R.color.white));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the remaining time. For example, 59,400 ms shows "59s后可重发".
			txtSend.setText(millisUntilFinished/1000+"s后可重发");
		}

	}
}
