/*
 * Shows a paged list from "getAuctionList", sorted by order 1 or 2, with pull-down refresh and
 * load-more on a PullDownListView. One Meta object holds the page counters and the isloading,
 * isRefresh and isFirst flags. onClick, onRefresh and onLoadMore read these flags to avoid
 * overlapping requests, and the response handlers clear them. Each request pre-increments the
 * page; a refresh or the first load resets the counters and replaces the adapter's data, while
 * load-more appends to it.
 */
package com.zensatix.functions.goldmoney.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.goldmoney.model.AucTionListBean;
import com.zensatix.model.Meta;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

public class GoldListActivity extends DetailActivity implements PullDownListView.OnRefreshListioner {

    private static final String tag = GoldListActivity.class.getSimpleName();
    private PullDownListView mPullDownListView;
    private ListView mListView;
    private GoldListAdapter mAdapter;
    /**
     * Paired with order: true means order 1 with the "距离" label, false means order 2 with "热度".
     */
    private boolean isChoose = true;
    private int order = 1;
    private Meta meta = new Meta();
    private Button button;

    public static int TYPE_USER_LIST_FOLLOW = 1;// 我关注的人
    public static int TYPE_USER_LIST_FANS = 2;// 关注我的人
    public static int TYPE_USER_BUS_COASH = 5;// 教练

    private int type = 0;
    private String uid = "";
    private String bid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goldlist);
        // Must come before findView, because the first loadData shows this dialog from onStart.
        initLoadingWaitDialog(this);
        findView(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (isFastDoubleClick()) return;

        switch (v.getId()) {
            case R.id.titlebar_back:
                finish();
                break;

            case R.id.choose:
                // Toggling switches the sort and reloads from page 1 as a refresh. If a request is
                // in flight, the label and order still change but no reload starts; the next
                // refresh or load-more uses the new order.
                isChoose = !isChoose;
                if(isChoose){
                    button.setText("距离");
                    order = 1;
                    if (meta.isloading || meta.isRefresh) return;
                    meta.isRefresh = true;
                    if (mAdapter != null) {
                        meta.currentPage = 0;
                        loadData(order);
                    }

                }else{
                    button.setText("热度");
                    order = 2;
                    if (meta.isloading||meta.isRefresh)return;
                    meta.isRefresh = true;
                    if (mAdapter != null){ meta.currentPage = 0;loadData(order);}

                }
                break;
            default:
                break;
        }
    }

    private void findView(Bundle savedInstanceState) {
        findViewById(R.id.titlebar_back).setOnClickListener(this);
        button =(Button)findViewById(R.id.choose);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);

        mPullDownListView = (PullDownListView) findViewById(R.id.pulldownlistview);
        mPullDownListView.setRefreshListioner(this);
        mPullDownListView.setAutoLoadMore(false);
        mListView = mPullDownListView.mListView;
        // Created before the first loadData, because the success handler writes into mAdapter.
        mAdapter = new GoldListAdapter(this, mListView);
        ((TextView) findViewById(R.id.titlebar_title)).setText("稳稳一拍");

        // The first request uses the initial order 1.
        loadData(order);

    }
    /**
     * Page numbering: a refresh or first load resets currentPage to 0, then p is pre-incremented.
     * A refresh therefore sends p=1, and each later load-more sends 2, 3 and so on.
     */
    private void loadData(int order) {
        if (!Utils.isNetworkAvailable(this)) {
            ToastUtil.showShort(this, "没有网络");
            // The empty view shows only when nothing has loaded yet, so an offline refresh keeps
            // any list already shown.
            findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(android.R.id.empty)).setText("没有网络");
            // Clearing isRefresh here keeps a refresh started offline from blocking later
            // refreshes.
            meta.isRefresh = false;
            delayedUpdatePullDownRefreshUI();
            return;
        }
        if (meta.isRefresh || meta.isFirst) {
            meta.totalCount = 0;
            meta.currentPage = 0;
        }

        ContentValues params = new ContentValues();
        String name = "getAuctionList";
        params.put("latitude", getLatitude());
        params.put("longitude", getLongitude());
        params.put("order", order);
        params.put("p", ++meta.currentPage);


        NetClient.get(name, params, new PHPJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoadingWaitDialog();
                setLoadingWaitDialogText("加载数据...");
                // isloading is set here and cleared by the failure and success handlers. onFinish
                // only hides the dialog.
                meta.isloading = true;
            }

            @Override
            public void onFinish() {
                hideLoadingWaitDialog();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtil.showMessage(""+responseString);
                meta.isloading = false;
                meta.isRefresh = false;
                delayedUpdatePullDownRefreshUI();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ToastUtil.showMessage("加载数据失败" + statusCode);
                meta.isloading = false;
                meta.isRefresh = false;
                delayedUpdatePullDownRefreshUI();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                    if (response==null) return;
                    // Compared with currentPage in delayedUpdatePullDownRefreshUI, so "total" is
                    // treated as a page count. With total 3, page 2 allows more; page 3 does not.
                    meta.pageCount = response.optInt("total", 0);

                    Gson gson = new Gson();
                    AucTionListBean aucTionListBean = gson.fromJson(response.toString(),AucTionListBean.class);

                    // A refresh or first load replaces the rows; a load-more keeps them and
                    // appends.
                    if (meta.isRefresh || meta.isFirst) mAdapter.getData().clear();

                    if (aucTionListBean.getList().size() > 0) {
                        mAdapter.getData().addAll(aucTionListBean.getList());
                    }
                    mAdapter.notifyDataSetChanged();
                    meta.isloading = false;
                    // isFirst is cleared only on success, so after a failed first load the next
                    // load still resets the counters and clears the list.
                    meta.isFirst = false;
                    meta.isRefresh = false;
                    delayedUpdatePullDownRefreshUI();

                // Taken from the adapter after the update, so the empty view reflects all rows
                // shown, not just this page.
                meta.totalCount = mAdapter.getCount();
                findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * After 100 ms, closes both the refresh and load-more indicators and sets whether more pages
     * remain.
     */
    private void delayedUpdatePullDownRefreshUI() {
        mPullDownListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullDownListView.onRefreshComplete();
                mPullDownListView.onLoadMoreComplete();
                mPullDownListView.setHasMore(meta.currentPage < meta.pageCount);

            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAdapter is always set, because findView creates it during onCreate.
        mAdapter.stopCountdowns();
    }

    @Override
    public void onRefresh() {
        // Ignored while a request or refresh is pending. Setting isRefresh makes loadData restart
        // at page 1 and the success handler clear the list.
        if (meta.isloading || meta.isRefresh) return;
        meta.isRefresh = true;
        if (mAdapter != null) {
            meta.currentPage = 0;
            loadData(order);
        }

    }

    @Override
    public void onLoadMore() {
        // Leaves isRefresh false, so loadData keeps currentPage and requests the next page, which
        // is appended.
        if (meta.isloading || meta.isRefresh) return;
        loadData(order);
    }

}
