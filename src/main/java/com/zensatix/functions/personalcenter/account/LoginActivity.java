/*
 * Signs a user in with mobile number and password. goToLogin checks the fields locally, then posts
 * them with the device coordinates to "userLogin". The shared handler treats a response whose
 * "status" is "OK" as success, stores its "info" object in PersonalInfo and replaces this screen
 * with MainActivity. Any other status shows the server's "msg". Each text field has a clear icon
 * that is shown only while the field holds non-blank text.
 */
package com.zensatix.functions.personalcenter.account;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatix.common.BaseActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.MainActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private EditText mEditTextAccount, mEditTextPassword;
	private ImageView mImgClearAccount;
	private ImageView mImgClearPwd;
	public static final int LOGIN_SUCCESS = 1 ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalcenter_account_login);

		findViews(savedInstanceState);
		initLoadingWaitDialog(this);
	}

	protected void findViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.titlebar_title)).setText("登录");
		findViewById(R.id.img_clear_account).setOnClickListener(this);
		findViewById(R.id.img_clear_pwd).setOnClickListener(this);
		findViewById(R.id.txt_forget_password).setOnClickListener(this);
		findViewById(R.id.button_login).setOnClickListener(this);
		findViewById(R.id.button_reg).setOnClickListener(this);

		mEditTextAccount = (EditText) findViewById(R.id.txt_account);
		mEditTextPassword = (EditText) findViewById(R.id.txt_password);

		mImgClearAccount = (ImageView) findViewById(R.id.img_clear_account);
		mImgClearPwd = (ImageView) findViewById(R.id.img_clear_pwd);

		mEditTextAccount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Whitespace-only input counts as empty because of trim, so the clear icon stays
				// hidden for it.
				mImgClearAccount.setVisibility(s.toString().trim().length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mEditTextPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mImgClearPwd.setVisibility(s.toString().trim().length() > 0 ? View.VISIBLE
						: View.INVISIBLE);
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
		hideSoftInputFromWindow(v);
		if (!isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.img_clear_account:
				// Clearing the text fires the watcher above, which hides the clear icon again.
				mEditTextAccount.setText("");
				break;
			case R.id.img_clear_pwd:
				mEditTextPassword.setText("");
				break;
			case R.id.txt_forget_password:
				goToFindPwd() ;
				break;
			case R.id.button_login:
				goToLogin();
				break;
			case R.id.button_reg:
				// Unlike the forgot-password link, which keeps this screen on the stack,
				// registration finishes the login screen.
				Intent regIntent = new Intent(this, RegisterActivity.class) ;
				startActivity(regIntent);
				finish();
				break;
			}
		}
	}

	private void goToFindPwd() {
		startActivity(new Intent(this, ForgetPassActivity.class));
	}

	// 登录操作
	private void goToLogin() {
		String account = mEditTextAccount.getText().toString().trim();
		String password = mEditTextPassword.getText().toString().trim();

		// Empty fields are ignored without any message. A trimmed password of 5 characters, such
		// as "12345", gets the short-password toast instead of a request.
		if (account.length() == 0 || password.length() == 0) {
			return;
		} else if (password.length() < 6){
			ToastUtil.showShort(this, "密码小于6位") ;
		}else if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络") ;
		} else {
			ContentValues values = new ContentValues()  ;
			// The trimmed account and password are sent, so leading and trailing spaces never
			// reach the server.
			values.put("mobile", account);
			values.put("password", password);
			values.put("latitude", getLatitude());
			values.put("longitude", getLongitude());
			NetClient.post("userLogin",values , mJsonHttpResponseHandler);
		}
	}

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
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			Log.i("CYLOG","onFailure="+statusCode);
			ToastUtil.showMessage("加载数据失败" + statusCode);
		}
		
		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			Log.i("CYLOG","onSuccess=" + statusCode);
			String msg = response.optString("status") ;
			boolean loginSuc = false ;
			// Success requires "status" to equal "OK" exactly. A missing status gives an empty
			// string from optString and falls through to the "msg" toast.
			if (msg!=null && "OK".equals(msg)) {
				loginSuc = true ;
			}
			if (loginSuc) {
				loginSuccess(response) ;
			}else {
				ToastUtil.showMessage(response.optString("msg"));
			}
		}
	};
	
	private void loginSuccess(JSONObject jsonObject) {
		// Only the nested "info" object is stored, not the whole response that ForgetPassActivity
		// stores.
		PersonalInfo.setPersonalInfo(jsonObject.optJSONObject("info"));
		startActivity(new Intent(this, MainActivity.class));
		finish() ;
	}
}
