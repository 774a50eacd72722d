/*
 * Shows the charm-ranking list for request type 3, built the same way as TabFragment2: a pull-down
 * list with manual load-more, a hidden gender/time filter strip, and one loadData path fed by
 * refresh, load-more and filter selections. Meta holds the flags and page counter shared between
 * the refresh handlers and the network callbacks, and those flags decide whether a response
 * replaces or extends the list.
 */
package com.zensatix.functions.personalcenter.rank;

import android.content.ContentValues;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.hot.view.ChooseBar;
import com.zensatix.functions.hot.view.UserListAdapter;
import com.zensatix.model.Meta;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.widgets.choosebar.ExpandTabView;
import com.zensatix.yundong.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class TabFragment3 extends TabFragment implements PullDownListView.OnRefreshListioner {

    private PullDownListView mPullDownListView;
    private ListView mListView;
    private UserListAdapter mAdapter;
    private ChooseBar viewLeft, viewMiddle;

    private Meta meta = new Meta();
    private ArrayList<View> mViewArray = new ArrayList<View>();

    /**
     * Filter codes reported by the chooser bars; the defaults equal the first entries of
     * midItemsValue and itemsValue.
     */
    private String time = "0";
    private String gender = "9";

    public TabFragment3(CharmRankListActivity activity, int type) {
        super(activity, R.layout.fragment_nearby_tabpage1);
    }

    @Override
    protected void onInit() {
        mPullDownListView = (PullDownListView)view.findViewById(R.id.pulldownlistview);
        mPullDownListView.setRefreshListioner(this);
        mPullDownListView.setAutoLoadMore(false);

        mListView = mPullDownListView.mListView;
        mAdapter = new UserListAdapter(mainActivity, mListView);

        initSpinner();
        // initSpinner assigns expandTabView from the layout, so it must run before this call; the
        // strip stays built and wired but is not shown.
        expandTabView.setVisibility(View.GONE);
        loadData();
    }

    private void initSpinner() {
        expandTabView = (ExpandTabView)view.findViewById(R.id.expandtab_view);
        viewLeft = new ChooseBar(getActivity());
        viewMiddle = new ChooseBar(getActivity());
        initVaule();
        initListener();
    }

    /**
     * Each label array is paired index by index with its value array, so both must keep the same
     * length when entries are changed.
     */
    private void initVaule() {
        String[] items = { "不限", "男", "女", };
        String[] itemsValue = { "9", "0", "1" };
        String[] midItems = { "不限", "15分钟", "60分钟", "1天", "3天" };
        String[] midItemsValue = { "0", "1", "2", "3", "4" };
        viewLeft.setItem(items, itemsValue);
        viewLeft.setBackgroundResource(R.drawable.choosearea_bg_left);
        viewMiddle.setItem(midItems, midItemsValue);
        viewMiddle.setBackgroundResource(R.drawable.choosearea_bg_right);

        mViewArray.add(viewLeft);
        mViewArray.add(viewMiddle);

        ArrayList<String> mTextArray = new ArrayList<String>();
        mTextArray.add("性别");
        mTextArray.add("时间");
        expandTabView.setValue(mTextArray, mViewArray);
        expandTabView.setTitle(viewLeft.getShowText(), 0);
        expandTabView.setTitle(viewMiddle.getShowText(), 1);
    }

    private void initListener() {
        viewLeft.setOnSelectListener(new ChooseBar.OnSelectListener() {
            @Override
            public void getValue(String value, String showText) {
                gender = value;
                onRefresh(viewLeft, showText);
                loadData();
            }
        });

        viewMiddle.setOnSelectListener(new ChooseBar.OnSelectListener() {
            @Override
            public void getValue(String value, String showText) {
                onRefresh(viewLeft, showText);
                time = value;
                loadData();
            }
        });
    }

    /**
     * Setting isFirst makes the next loadData reset currentPage and totalCount and makes its
     * success handler clear the adapter, so a changed filter restarts the list at page 1 instead
     * of appending.
     */
    private void onRefresh(View view, String showText) {
        meta.isFirst = true;
        expandTabView.onPressBack();
    }

    private void loadData() {
        if (!Utils.isNetworkAvailable(mainActivity)) {
            ToastUtil.showShort(mainActivity, "没有网络");
            // The empty view appears only when nothing has been loaded yet (totalCount 0); rows
            // already shown stay visible while offline.
            view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            ((TextView)view.findViewById(android.R.id.empty)).setText("没有网络");
            meta.isRefresh = false;
            delayedUpdatePullDownRefreshUI();
            return;
        }

        if (meta.isRefresh || meta.isFirst) {
            meta.totalCount = 0;
            meta.currentPage = 0;
        }

        ContentValues params = new ContentValues();
        params.put("latitude", mainActivity.getLatitude());
        params.put("longitude", mainActivity.getLongitude());
        params.put("type", 3);
        params.put("limit", 10);// 每页加载条数
        // Pre-increment: after a reset this sends p=1, and on load-more it sends the next page,
        // e.g. 3 when two pages are already shown.
        params.put("p", ++meta.currentPage);
        NetClient.get("getCharmRankList", params, new PHPJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                mainActivity.showLoadingWaitDialog();
                mainActivity.setLoadingWaitDialogText("加载数据...");
                meta.isloading = true;
            }

            @Override
            public void onFinish() {
                // The wait dialog opened in onStart is hidden here rather than in each outcome
                // handler.
                mainActivity.hideLoadingWaitDialog();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                // Both failure handlers clear isloading and isRefresh so the user can retry, but
                // keep the current rows and leave isFirst as it was.
                ToastUtil.showMessage("" + responseString);
                meta.isloading = false;
                meta.isRefresh = false;
                delayedUpdatePullDownRefreshUI();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ToastUtil.show(mainActivity, "加载数据失败" + statusCode);
                meta.isloading = false;
                meta.isRefresh = false;
                delayedUpdatePullDownRefreshUI();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                meta.pageCount = response.optInt("total", 0);
                if (meta.isRefresh || meta.isFirst) {
                    mAdapter.getData().clear();
                }
                mAdapter.getData().addAll(UserInfo.set(response));
                mAdapter.notifyDataSetChanged();
                meta.isloading = false;
                meta.isFirst = false;
                meta.isRefresh = false;
                delayedUpdatePullDownRefreshUI();
                // Counts rows after appending, e.g. 10 after the first full page and 20 after the
                // second; the empty view shows only when this is 0.
                meta.totalCount = mAdapter.getCount();
                view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            }
        });

    }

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
    public void onRefresh() {
        Log.i("CYLOG", "onRefresh=");
        // A pull-down during a running request or a pending refresh is dropped; otherwise
        // isRefresh makes loadData restart at page 1 and the success handler replace the list.
        if (meta.isloading || meta.isRefresh) {
            return;
        }
        meta.isRefresh = true;
        if (mAdapter == null) {
            return;
        }
        meta.currentPage = 0;
        loadData();
    }

    @Override
    public void onLoadMore() {
        // Same guard as onRefresh; with both flags false loadData keeps currentPage and requests
        // the page after it.
        if (meta.isloading || meta.isRefresh) {
            return;
        }
        loadData();
    }

}
