/*
 * Version information screen that shows the installed version name, requests v1/appversion/<id>
 * and compares the server's build number with the installed versionCode. The response handler
 * stores update_url and then either reveals the download button with a forced or optional update
 * message, or reveals the up-to-date text. The button passes the stored URL to ApkUtil for
 * download. Because only the response makes the button visible, downApp normally runs after
 * updateUrl has been filled.
 */
package com.zensatix.functions.personalcenter.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zensatix.common.BaseActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.tools.ApkUtil;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

public class VersionInfoActivity extends BaseActivity {
    /**
     * Release ids used in the request path; with IS_PRODUCTION true, onCreate always picks
     * proVerID "2".
     */
    public static final String proVerID = "2";
    public static final String devVerID = "1";
    public static final boolean IS_PRODUCTION = true;
    private String id;
    private TextView mDownApp;
    private TextView mVersion;
    private int curVersionCode = 0;
    private String curVersionName = "";
    protected PHPJsonHttpResponseHandler mJsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {
        @Override
        public void onStart() {
            showLoadingWaitDialog();
            setLoadingWaitDialogText("请稍候...");
        }

        @Override
        public void onFinish() {
            hideLoadingWaitDialog();
        }

        @Override
        public void onFailure(int statusCode, String responseString) {
            ToastUtil.showMessage(""+ responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            hideLoadingWaitDialog();
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            System.out.println(response);
            // Missing build or version fields default to 0, so a response without build never
            // counts as newer: an installed versionCode is not less than 0, and the up-to-date
            // text is shown.
            Double sBuild = response.optDouble("build", 0);
            Double sVersion = response.optDouble("version", 0);
            String force_update = response.optString("force_update", "0");

            updateUrl = response.optString("update_url", "0");
            // Example: installed versionCode 15, build 16 and force_update "1" give the
            // forced-update message; the same build with force_update absent or "0" gives the
            // optional one; build 15 or lower shows the up-to-date text.
            if (curVersionCode < sBuild && "1".equals(force_update)) {
                // 需要强制更新
                findViewById(R.id.button_down_app).setVisibility(View.VISIBLE);
                mDownApp.setText("家长会版本太旧了\n必须更新到 " + sVersion + " 版本。");
            } else if (curVersionCode < sBuild) {
                // 非强制更新但是有新版本更新
                findViewById(R.id.button_down_app).setVisibility(View.VISIBLE);
                mDownApp.setText("家长会 " + sVersion + " 版本发布了\n请更新app。");
            } else {
                findViewById(R.id.txt_version_info).setVisibility(View.VISIBLE);
            }
        }
    };
    String updateUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalcenter_settings_versioninfo);
        findViews(savedInstanceState);
        id = IS_PRODUCTION ? proVerID:devVerID;


        // The loading dialog is set up before the request is sent, because the handler's onStart
        // shows it; findViews has already run, so curVersionCode is filled before any response is
        // compared against it.
        initLoadingWaitDialog(this);
        loadVersionInfo();
    }



    protected void findViews(Bundle savedInstanceState) {
        ((TextView) findViewById(R.id.titlebar_title)).setText("版本信息");
        findViewById(R.id.titlebar_back).setOnClickListener(this);
        findViewById(R.id.button_down_app).setOnClickListener(this);
        mDownApp = (TextView) findViewById(R.id.txt_down_app);
        mVersion = (TextView) findViewById(R.id.txt_version);

        try {
            String packageName = getPackageName();
            curVersionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
            curVersionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
            mVersion.setText("家长会 Touch " + curVersionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (!isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.titlebar_back:
                    finish();
                    break;

                case R.id.button_down_app:
                    downApp();
                    break;
            }
        }
    }

    /**
     * 获取版本信息
     */
    private void loadVersionInfo() {
        // Without a network only a short toast is shown and the request is skipped; nothing in
        // this screen retries it later.
        if (!Utils.isNetworkAvailable(this)) {
            ToastUtil.showShort(this, "没有网络");
            return;
        }
        NetClient.get("v1/appversion/" + id, null, mJsonHttpResponseHandler);
    }

    /**
     * 下载apk文件
     */
    private void downApp() {
        if ("".equals(updateUrl) || null == updateUrl) {
            return;
        }
        // Hiding the button before the download starts keeps a second tap from starting another
        // download of the same URL.
        findViewById(R.id.button_down_app).setVisibility(View.GONE);
        ApkUtil.getInstance(this).downApkFile(updateUrl);
    }
}
