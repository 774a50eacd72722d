/*
 * Runs the sign-up screen, which collects a phone number, an SMS code, a password and an optional
 * inviter ID, then posts them to "userRegister". The get-code button calls "sendSmsCode", and a
 * countdown timer blocks repeat sends through the shared canSendNum flag. A registration needs a
 * stored "global_city" value. If none is stored yet, the tap fetches the city from the Baidu
 * location instead of registering. Both registration paths share one response handler: it shows
 * the waiting dialog, and on success it stores the returned profile and opens
 * RegisterStep2Activity.
 */
package com.zensatix.functions.personalcenter.account;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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

import com.zensatix.PartnerApplication;
import com.zensatix.common.BaseActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.StartActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.Global;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity
{
    /**
     * The trimmed password must be 6 to 20 ASCII letters or digits, with nothing else. For
     * example, "abc123" passes, while "abc12" (too short) and "abc_123" (underscore) fail.
     */
    private String pattern="[a-zA-Z0-9]{6,20}";//6到20位数字和字母
    private boolean enable=false;
    private RelativeLayout phoneNum;
    /**
     * The three "cannot be empty" messages go into txtError. The number, code and password checks
     * in getValiNum and goToRegister use them.
     */
    private String phonePatternString = "号码不能为空";
    private boolean phoneEnable=false;
    private RelativeLayout valiNum;
    private String valiPatternString = "验证码不能为空";
    private boolean valiEnable=false;
    private RelativeLayout pwdNum;
    private String pwdPatternString = "密码不能为空";
    private boolean pwdEnable=false;
    private RelativeLayout inviteNum;
    private TextView txtError;
    private TextView txtSend;
    public static final int LOGIN_SUCCESS = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalcenter_account_register);
        findViews(savedInstanceState);
        initLoadingWaitDialog(this);
        // Touching anywhere on the window hides the keyboard. Returning false leaves the event
        // unconsumed, so normal touch handling still runs.
        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftInputFromWindow(v);
                return false;
            }
        });
    }
    /**
     * Each input row is a RelativeLayout whose children are found by tag: "edit" for the text
     * field and "img" for the icon. All text reads in this class depend on those tags.
     */
    protected void findViews(Bundle savedInstanceState)
    {
        ((TextView)findViewById(R.id.titlebar_title)).setText("注册");
        findViewById(R.id.titlebar_back).setOnClickListener(this);
        findViewById(R.id.button_reg).setOnClickListener(this);
        findViewById(R.id.button_get).setOnClickListener(this);
        findViewById(R.id.txt_user_paper).setOnClickListener(this);
        phoneNum = (RelativeLayout)findViewById(R.id.phone_num);
        valiNum = (RelativeLayout)findViewById(R.id.vali_num);
        pwdNum = (RelativeLayout)findViewById(R.id.pwd_num);
        inviteNum = (RelativeLayout)findViewById(R.id.invide_num);
        txtError = (TextView)findViewById(R.id.txt_error_msg);
        txtError.setText("");
        // txtSend is the label inside the get-code button. The sending, countdown and reset states
        // all rewrite it.
        txtSend = (TextView)findViewById(R.id.button_get).findViewWithTag("txt");
        // Each row icon starts hidden and disabled. The watchers below only toggle its enabled
        // state, never its visibility.
        final ImageView phoneIcon = (ImageView)phoneNum.findViewWithTag("img");
        phoneIcon.setVisibility(View.INVISIBLE);
        phoneIcon.setEnabled(false);
        final ImageView valiIcon = (ImageView)valiNum.findViewWithTag("img");
        valiIcon.setVisibility(View.INVISIBLE);
        valiIcon.setEnabled(false);
        final ImageView pwdIcon = (ImageView)pwdNum.findViewWithTag("img");
        pwdIcon.setVisibility(View.INVISIBLE);
        pwdIcon.setEnabled(false);
        final ImageView inviteIcon = (ImageView)inviteNum.findViewWithTag("img");
        inviteIcon.setVisibility(View.INVISIBLE);
        inviteIcon.setEnabled(false);

        TextView phoneTxt = (TextView)phoneNum.findViewWithTag("edit");
        phoneTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabled means the field holds text once blanks are trimmed. Input of only spaces
                // counts as empty.
                phoneIcon.setEnabled((s.toString().trim().length()>0));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        TextView valiTxt = (TextView)valiNum.findViewWithTag("edit");
        valiTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                valiIcon.setEnabled((s.toString().trim().length()>0));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        TextView pwdTxt = (TextView)pwdNum.findViewWithTag("edit");
        pwdTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pwdIcon.setEnabled((s.toString().trim().length()>0));

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // The keyboard is hidden before the double-click check, so even a dropped fast click still
        // closes it.
        hideSoftInputFromWindow(v);
        if (isFastDoubleClick())
        {
            return;
        }
        switch (v.getId())
        {
            case R.id.titlebar_back:
                // CLEAR_TOP returns to StartActivity by removing any activities above it in the
                // stack. finish() then closes this screen.
                Intent intent = new Intent(RegisterActivity.this,StartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.button_get:
                getValiNum();
                break;
            case R.id.button_reg:
                goToRegister();
                break;
            case R.id.txt_user_paper:
                goToPrivate();
                break;
        }
    }
    private void goToPrivate() {
        Intent intent = new Intent(RegisterActivity.this,PrivateActivity.class);
        startActivity(intent);
    }

    /**
     * Gates SMS requests: cleared in onStart and set back when the request fails or, after a
     * sent code, when the countdown ends.
     */
    private boolean canSendNum = true;
    /**
     * Requests a registration SMS code for the trimmed phone number, but only while canSendNum is
     * true. After a successful send, the flag stays false until ValivateCount finishes.
     */
    private void getValiNum(){
        if (canSendNum) {
            canSendNum = true;
            String phoneTxt = ((TextView)phoneNum.findViewWithTag("edit")).getText().toString().trim();
            txtError.setText("");
            // An empty number stops here with an inline message, and no request is made.
            if (TextUtils.isEmpty(phoneTxt)) {
                txtError.setText(phonePatternString);
                return;
            }
            ContentValues params = new ContentValues();
            params.put("mobile", phoneTxt);
            params.put("type","reg");
            // The code is sent with type "reg". The handler's callbacks drive the button text and
            // the canSendNum flag.
            NetClient.post("sendSmsCode", params, new PHPJsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    txtSend.setText("发送中");
                    canSendNum = false;
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(int statusCode, String responseString) {
                    // Either failure path sets canSendNum back to true and restores the button
                    // label, so the user can try again straight away.
                    canSendNum = true;
                    txtSend.setText("获取验证码");
                    ToastUtil.showMessage(""+responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    canSendNum = true;
                    txtSend.setText("获取验证码");
                    ToastUtil.showMessage("验证码发送失败" + statusCode);
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    txtSend.setText("获取验证码");
                    ToastUtil.showMessage("验证码发送成功！");
                    canSendNum = false;
                    // Starts a 60-second countdown that ticks once a second. Its onFinish lets a
                    // new code be requested and restores the label's size and colour.
                    ValivateCount valivateTimer = new ValivateCount(60*1000,1000);
                    txtSend.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_validate_textsize));
                    txtSend.setTextColor(getResources().getColor(R.color.app_text_def));
                    valivateTimer.start();
                }
            });
        }
    }

    /**
     * Checks the fields in a fixed order and shows only the first problem: phone, code, password
     * presence, password pattern, then network. Only when all checks pass does it move on to
     * registration or the city lookup.
     */
    private void goToRegister(){
        final String phoneTxt = ((TextView)phoneNum.findViewWithTag("edit")).getText().toString().trim();
        final String valiTxt = ((TextView)valiNum.findViewWithTag("edit")).getText().toString().trim();
        final String pwdTxt = ((TextView)pwdNum.findViewWithTag("edit")).getText().toString().trim();
        final String inviteTxt = ((TextView)inviteNum.findViewWithTag("edit")).getText().toString().trim();
        txtError.setText("");
        if (TextUtils.isEmpty(phoneTxt)) {
            txtError.setText(phonePatternString);
        }
        else if (TextUtils.isEmpty(valiTxt)) {
            txtError.setText(valiPatternString);
        }
        else if (TextUtils.isEmpty(pwdTxt)) {
            txtError.setText(pwdPatternString);
        }
        else if (!pwdTxt.matches(pattern)){
            txtError.setText("密码格式不正确");
        }
        else if (!Utils.isNetworkAvailable(this)) {
            ToastUtil.showShort(this, "没有网络");
        }else {
            // Registration goes ahead only when a city is already stored. Otherwise this tap calls
            // loadCityData and sends nothing to "userRegister".
            if (Global.sharedPreferences.contains("global_city")) {
                final String cityTxt = Global.getParam("global_city","");
                // A blank inviter ID triggers a reminder dialog. "继续注册" sends the same parameters
                // as the else branch, with an empty inviter. "返回填写" just closes the dialog.
                if (TextUtils.isEmpty(inviteTxt)) {
                    new AlertDialog.Builder(RegisterActivity.this)
                            .setTitle("温馨提示")
                            .setMessage("如果您的好友邀请了您，千万别忘记填写TA的ID哦~~~")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("继续注册", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ContentValues params = new ContentValues();
                                    params.put("mobile", phoneTxt);
                                    params.put("password", pwdTxt);
                                    params.put("verifyCode", valiTxt);
                                    params.put("inviter", inviteTxt);
                                    // The request is tagged step 1. The success handler then opens
                                    // RegisterStep2Activity for the next step.
                                    params.put("step", 1);
                                    params.put("city", cityTxt);
                                    params.put("latitude", getLatitude());
                                    params.put("longitude", getLongitude());
                                    NetClient.post("userRegister", params, mJsonHttpResponseHandler);
                                }
                            }).setNegativeButton("返回填写", null).show();
                }
                else {
                    ContentValues params = new ContentValues();
                    params.put("mobile", phoneTxt);
                    params.put("password", pwdTxt);
                    params.put("verifyCode", valiTxt);
                    params.put("inviter", inviteTxt);
                    params.put("step", 1);
                    params.put("city", cityTxt);
                    params.put("latitude", getLatitude());
                    params.put("longitude", getLongitude());
                    NetClient.post("userRegister", params, mJsonHttpResponseHandler);
                }
            }
            else {
                // 尚无城市信息，先根据定位获取
                loadCityData();
            }
        }
    }
    /**
     * Reverse-geocodes the Baidu coordinates held by PartnerApplication. The request asks for gps
     * "baidu", so the server reads the coordinates in that system. Failures are ignored, which
     * leaves "global_city" unset.
     */
    private void loadCityData(){
        ContentValues params = new ContentValues();
        params.put("latitude",PartnerApplication.getBDLatitude());
        params.put("longitude",PartnerApplication.getBDLongitude());
        params.put("gps","baidu");
        NetClient.get("getGPS",params,new PHPJsonHttpResponseHandler(){


            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                String city = response.optString("city");
                // Storing the city, plus the server's latitude and longitude, lets a later tap of
                // the register button take the upload branch in goToRegister.
                Global.setParam("global_city", city);
                Global.setParam("GPS_latitude", response.optString("latitude"));
                Global.setParam("GPS_longitude", response.optString("longitude"));
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }
    /**
     * Saves the server's JSON response as the current PersonalInfo before opening the second step.
     * finish() removes this screen from the back stack.
     */
    private void loginSuccess(JSONObject jsonObject){
        PersonalInfo.setPersonalInfo(jsonObject);
        Intent intent  = new Intent(RegisterActivity.this,RegisterStep2Activity.class);
        startActivity(intent);
        finish();
    }
    /**
     * A countdown driving the get-code label. It is an inner class so it can reset canSendNum and
     * txtSend on the enclosing activity.
     */
    class ValivateCount extends CountDownTimer{

        public ValivateCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            canSendNum = true;
            txtSend.setText("获取验证码");
            txtSend.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.large_validate_textsize));
            txtSend.setTextColor(getResources().getColor(R.color.white));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The remaining milliseconds are truncated to whole seconds. For example, 42,500 ms
            // left shows "42s后可重发".
            txtSend.setText(millisUntilFinished/1000 + "s后可重发");
        }
    }
    /**
     * Shared by both "userRegister" calls. The waiting dialog opens in onStart and closes in
     * onFinish, and a failure only shows the server message as a toast.
     */
    protected PHPJsonHttpResponseHandler mJsonHttpResponseHandler = new PHPJsonHttpResponseHandler()
    {

        @Override
        public void onStart()
        {
            showLoadingWaitDialog();
            setLoadingWaitDialogText("登录中...");
        }

        @Override
        public void onFinish()
        {
            hideLoadingWaitDialog();
        }

        @Override
        public void onFailure(int code,String msg)
        {
            ToastUtil.showMessage(""+msg);
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response)
        {
            // A success response is treated as the logged-in user's data and handed to
            // loginSuccess.
            loginSuccess(response);
        }
    };

}
