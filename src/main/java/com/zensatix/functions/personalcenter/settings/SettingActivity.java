/*
 * Settings screen that routes the back, logout, version-check and about rows through one click
 * handler and shows the installed version name read from the package manager. A version check runs
 * only once a city is cached under global_city. Until then, a tap asks getGPS for the city and
 * stores it, so a later tap can post the city, PersonalInfo.getid() and the coordinates to
 * getAppInfo. The returned version string is compared numerically with the installed version name.
 * An older install is sent to the returned URL in the browser; an equal or newer one gets an
 * up-to-date dialog.
 */
package com.zensatix.functions.personalcenter.settings;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zensatix.PartnerApplication;
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.personalcenter.account.LoginActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.Global;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

public class SettingActivity extends DetailActivity{
    private int curVersionCode = 0;
    /**
     * Filled in findViews from the installed package; if that lookup fails it stays empty, and
     * every version check then ends in the failure toast rather than a comparison.
     */
    private String curVersionName = "";
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		findViews(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		// The keyboard is hidden on every click, and the fast-double-click guard then drops
		// repeated taps so logout or the version request is not started twice.
		hideSoftInputFromWindow(view);
		if (!isFastDoubleClick()) {
            Intent intent;

            switch (view.getId()) {

                case R.id.titlebar_back:
                    finish();
                    break;


                /**
                 * 退出
                 */
                case R.id.setting_exit:
                    // 退出
                    PersonalInfo.loginout();

                    // Login state is cleared first; all activities held by the application are
                    // then finished before the login screen is started with
                    // FLAG_ACTIVITY_CLEAR_TOP, and this screen finishes itself as well.
                    intent = new Intent(this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PartnerApplication.getInstance().finishAllActivity();
                    startActivity(intent);
                    finish();
                    break;
                /**
                 * 更新版本
                 */
                case R.id.setting_version:
                    getVersion();
                    break;
                /**
                 * 关于
                 */
                case R.id.setting_about:
                    startActivity(new Intent(this,AboutActivity.class));
                    break;
            }
        }

	}
    /**
     * 加载城市信息
     */
    private void loadCityData(){
        // Sends the coordinates from getBDLatitude/getBDLongitude, tagged gps=baidu, to getGPS,
        // and on success caches the returned city plus the server's latitude and longitude in
        // Global. Both failure callbacks are empty, so a failed lookup leaves nothing cached and
        // shows nothing.
        ContentValues cv = new ContentValues();
        cv.put("latitude", PartnerApplication.getBDLatitude());
        cv.put("longitude", PartnerApplication.getBDLongitude());
        cv.put("gps", "baidu");
        NetClient.get("getGPS", cv, new PHPJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                String city = response.optString("city");
                Global.setParam("global_city", city);
                Global.setParam("GPS_latitude", response.optString("latitude"));
                Global.setParam("GPS_longitude", response.optString("longitude"));
            }

            @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
            @Override public void onFailure(int statusCode, String responseString) {}
        });
    }
    /**
     * 获取服务器版本信息
     */
    private void getVersion(){
        // Only the presence of the key is tested, not its value; writing it in loadCityData is
        // what lets a later call reach the request.
        if (Global.sharedPreferences.contains("global_city")) {
            String city = Global.getParam("global_city", "");
            ContentValues cv = new ContentValues();
            cv.put("city", city);
            cv.put("uid", PersonalInfo.getid());
            cv.put("latitude", PartnerApplication.getBDLatitude());
            cv.put("longitude", PartnerApplication.getBDLongitude());
            NetClient.post("getAppInfo", cv, new PHPJsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    showLoadingWaitDialog();
                    setLoadingWaitDialogText("正在获取数据...");
                }

                @Override
                public void onFinish() {
                    hideLoadingWaitDialog();
                }
                @Override
                public void onFailure(int statusCode, String responseString) {ToastUtil.showMessage(""+responseString);}
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {ToastUtil.showMessage("获取数据失败" + statusCode);}
                @Override
                public void onSuccess(int statusCode, JSONObject response) {

                    String version = response.optString("version");
                    // An empty server version or an unknown installed version name ends here with
                    // a failure toast; no dialog or browser is opened.
                    if(TextUtils.isEmpty(version)||TextUtils.isEmpty(curVersionName)){
                        ToastUtil.showMessage("获取版本失败");
                    }
                    else {
                        boolean isLatest;
                        // Both versions are parsed as doubles and compared numerically: with
                        // server "2.1" and installed "2.0", 2.0 >= 2.1 is false, so updateAPP
                        // runs; equal values count as latest.
                        double verNum =Double.parseDouble(version);
                        double curVerNum =Double.parseDouble(curVersionName);
                        if(curVerNum>=verNum){
                            isLatest =true;
                        }
                        else {
                            isLatest =false;
                        }
                        if(isLatest){
                            showUpToDate();
                        }
                        else{
                            updateAPP(response);
                        }
                    }
                }
            });

        } else {
            // With no cached city, this tap only starts the city lookup and shows no result; the
            // version check itself needs another tap after the lookup succeeds.
            loadCityData();
        }
    }




    private void showUpToDate() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("报名")
                .setMessage("当前已是最新版本！")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("确定", null).show();
    }
    private void updateAPP(JSONObject response) {
        // Hands the url field of the getAppInfo response to whichever app handles a VIEW intent,
        // after a toast saying the download goes through the browser.
        String url = response.optString("url");

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        ToastUtil.showMessage("使用浏览器进行下载");
        startActivity(intent);

    }
	protected void findViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.titlebar_title)).setText("设置");
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.setting_exit).setOnClickListener(this);
		findViewById(R.id.setting_version).setOnClickListener(this);
		findViewById(R.id.setting_about).setOnClickListener(this);
        //版本号
        String packageName = getPackageName();
        try {
            // The versionName read here feeds both the label below and the comparison in
            // getVersion.
            curVersionCode = getPackageManager().getPackageInfo(
                    packageName, 0).versionCode;
            curVersionName = getPackageManager().getPackageInfo(
                    packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ToastUtil.showMessage("获取本地版本信息失败");
            ((TextView) findViewById(R.id.version)).setText("V2.0");
        }



        ((TextView) findViewById(R.id.version)).setText("V" + curVersionName);
	}
}
