/*
 * Shows a paged, filterable list of hot items in a pull-down list, fetched from the "getHotList"
 * endpoint. Three choose bars (region, sort order, sport title) write into the region, order and
 * title fields, close the drop-down and start a reload from page 1. loadData builds the request
 * from those fields and the shared Meta paging state, and its callbacks fill the adapter. They
 * also update Meta and reset the pull-down indicators. The isloading and isRefresh flags keep
 * onRefresh and onLoadMore from starting a second request while one is pending.
 */
package com.zensatix.functions.hot.ui;

import android.content.ContentValues;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.MainActivity;
import com.zensatix.functions.hot.model.HotBus;
import com.zensatix.functions.hot.model.SimpleRegion;
import com.zensatix.functions.hot.view.ChooseBar;
import com.zensatix.functions.hot.view.HotBusAdapter;
import com.zensatix.model.Meta;
import com.zensatix.tools.Global;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.UtilityFunctions;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.widgets.TabFragment;
import com.zensatix.widgets.choosebar.ExpandTabView;
import com.zensatix.yundong.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TabFragment0 extends TabFragment implements PullDownListView.OnRefreshListioner {
    private PullDownListView mPullDownListView;
    private ListView mListView;
    private HotBusAdapter mAdapter;
    private ChooseBar viewLeft, viewMiddle, viewRight;
    /**
     * Paging and request state shared by loadData, its callbacks and the refresh entry points:
     * currentPage is the last page requested, pageCount comes from the response, and isFirst,
     * isRefresh and isloading gate resets and new requests.
     */
    private Meta meta = new Meta();
    private ArrayList<View> mViewArray = new ArrayList<View>();
    /**
     * Current filter values sent with each request; an empty title or regions means that parameter
     * is left out of the request entirely.
     */
    private String order = "1";
    private String title = "";
    private String regions = "";

    public TabFragment0(MainActivity mainActivity, int index) {
        super(mainActivity, R.layout.fragment_nearby_tabpage0);
    }

    @Override
    protected void onInit() {
        // Order matters: the list and adapter are created first, then the choose bars, because
        // loadRegionsData fills the left bar and the first load needs the adapter.
        mPullDownListView = (PullDownListView) view.findViewById(R.id.pulldownlistview);
        mPullDownListView.setRefreshListioner(this);
        mPullDownListView.setAutoLoadMore(false);
        mListView = mPullDownListView.mListView;
        mAdapter = new HotBusAdapter(mainActivity, mListView);
        initSpinner();
        loadRegionsData();
        mPullDownListView.onFirstLoad();

    }

    /**
     * Rebuilds the left choose bar from the region JSON cached under "global_regions". If that key
     * is absent, or the JSON fails to parse, the bar keeps the single empty item set by initVaule.
     */
    private void loadRegionsData() {
        if (Global.sharedPreferences.contains("global_regions")) {
            try {
                JSONObject json = new JSONObject(Global.getParam("global_regions", "{}"));
                List<SimpleRegion> regionList = SimpleRegion.set(json);
                int i = 1;
                // One slot more than the region count, so "不限" takes index 0; with 2 regions the
                // arrays have length 3, holding "不限" plus both district names.
                String[] positionItems = new String[regionList.size() + 1];
                positionItems[0] = "不限";
                for (SimpleRegion region : regionList) {
                    positionItems[i++] = region.district_name;
                }
                String[] positionItemValues = new String[positionItems.length];
                System.arraycopy(positionItems, 0, positionItemValues, 0, positionItems.length);
                // The values mirror the labels except index 0, which becomes "" so that choosing
                // "不限" leaves regions empty and omits the parameter.
                positionItemValues[0] = "";
                viewLeft.setItem(positionItems, positionItemValues);
                expandTabView.setTitle(viewLeft.getShowText(), 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initSpinner() {
        expandTabView = (ExpandTabView) view.findViewById(R.id.expandtab_view);
        viewLeft = new ChooseBar(getActivity());
        viewMiddle = new ChooseBar(getActivity());
        viewRight = new ChooseBar(getActivity());
        initVaule();
        initListener();
    }

    /**
     * 初始化数据
     */

    private void initVaule() {
        // Placeholder left-bar item until loadRegionsData replaces it with the real region list.
        String[] positionItems = new String[]{""};
        String[] positionItemsValue = new String[]{""};
        String[] sortItems = new String[]{"智能排序", "优惠最多", "教练最多", "活动最多"};
        String[] sortItemsValue = new String[]{"1", "2", "3", "4"};
        String[] sportItems = new String[]{"不限", "瑜伽", "武术", "游泳", "轮滑", "跆拳道", "跑步", "健美操", "桌球", "舞蹈",
                "羽毛球", "保龄球", "足球", "乒乓球", "高尔夫", "篮球", "网球", "塑身", "自行车"};
        String[] sportItemsValue = new String[]{"", "瑜伽", "武术", "游泳", "轮滑", "跆拳道", "跑步", "健美操", "桌球", "舞蹈",
                "羽毛球", "保龄球", "足球", "乒乓球", "高尔夫", "篮球", "网球", "塑身", "自行车"};
        viewLeft.setItem(positionItems, positionItemsValue);
        viewLeft.setBackgroundResource(R.drawable.choosearea_bg_left);

        viewMiddle.setItem(sortItems, sortItemsValue);
        viewMiddle.setBackgroundResource(R.drawable.choosearea_bg_mid);

        viewRight.setItem(sportItems, sportItemsValue);
        viewRight.setBackgroundResource(R.drawable.choosearea_bg_right);

        mViewArray.add(viewLeft);
        mViewArray.add(viewMiddle);
        mViewArray.add(viewRight);
        ArrayList<String> mTextArray = new ArrayList<String>();
        mTextArray.add("附近");
        mTextArray.add("排序");
        mTextArray.add("活动");
        expandTabView.setValue(mTextArray, mViewArray);
        expandTabView.setTitle(viewLeft.getShowText(), 0);
        expandTabView.setTitle(viewMiddle.getShowText(), 1);
        expandTabView.setTitle(viewRight.getShowText(), 2);
    }

    private void initListener() {
        // Each listener stores the chosen value, sets isFirst and closes the drop-down through the
        // private onRefresh, then requests a reload. If a request is already in flight,
        // onRefresh() does nothing, and the filter check in onSuccess picks up the new value
        // instead.
        viewLeft.setOnSelectListener(new ChooseBar.OnSelectListener() {
            @Override
            public void getValue(String value, String showText) {
                regions = value;
                onRefresh(viewLeft, showText);
                mPullDownListView.onFirstLoad();
                TabFragment0.this.onRefresh();
            }
        });
        viewMiddle.setOnSelectListener(new ChooseBar.OnSelectListener() {
            @Override
            public void getValue(String value, String showText) {
                onRefresh(viewMiddle, showText);
                order = value;
                TabFragment0.this.onRefresh();
                mPullDownListView.onFirstLoad();
            }
        });
        viewRight.setOnSelectListener(new ChooseBar.OnSelectListener() {
            @Override
            public void getValue(String value, String showText) {
                onRefresh(viewRight, showText);
                title = value;
                mPullDownListView.onFirstLoad();
                TabFragment0.this.onRefresh();
            }
        });
    }


    /**
     * Setting isFirst makes the next loadData restart at page 1 and clear the current list on
     * success.
     */
    private void onRefresh(View view, String showText) {
        // 点击关闭
        meta.isFirst = true;
        expandTabView.onPressBack();
    }

    /**
     * Requests the next page for the current filters; when isRefresh or isFirst is set, it first
     * resets paging so the request asks for page 1.
     */
    private void loadData() {
        if (!Utils.isNetworkAvailable(mainActivity)) {
            ToastUtil.showShort(mainActivity, "没有网络");
            // The empty view is shown only when nothing has been loaded yet, so existing items
            // stay visible while offline.
            view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(android.R.id.empty)).setText("没有网络");
            meta.isRefresh = false;
            delayedUpdatePullDownRefreshUI();
            return;
        }
        Log.i("CYLOG", "meta.isRefresh =" + meta.isRefresh + "，meta.isFirst" + meta.isFirst);
        if (meta.isRefresh || meta.isFirst) {
            meta.totalCount = 0;
            meta.currentPage = 0;
        }
        ContentValues args = new ContentValues();
        args.put("latitude", mainActivity.getLatitude());
        args.put("longitude", mainActivity.getLongitude());
        args.put("city", UtilityFunctions.Instance().getCity());
        if (!"".equals(title))
            args.put("title", title);
        args.put("order", order);
        if (!"".equals(regions))
            args.put("regions", regions);
        // Pre-increment: after a reset currentPage goes from 0 to 1, and each later load-more asks
        // for the following page.
        args.put("p", ++meta.currentPage);
        // Snapshot of the filters this request was built with, compared again in onSuccess.
        final String filter = regions + "," + order + "," + title;
        NetClient.get("getHotList", args, new PHPJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                meta.isloading = true;
            }

            @Override
            public void onFinish() {
                mainActivity.hideLoadingWaitDialog();
            }

            @Override
            public void onFailure(int statusCode, String data) {
                ToastUtil.showMessage("" + data);
                meta.isloading = false;
                meta.isRefresh = false;
                // Undoes the increment from the request, so the next load-more asks for the same
                // page again.
                meta.currentPage--;
                delayedUpdatePullDownRefreshUI();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Log.i("CYLOG", "onFailure=" + statusCode);
                ToastUtil.show(mainActivity, "加载数据失败" + statusCode);
                meta.isloading = false;
                meta.isRefresh = false;
                meta.currentPage--;
                delayedUpdatePullDownRefreshUI();
            }


            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                Log.i("CYLOG", "onSuccess=" + response);
                // A filter picked while this page was loading was not requested: load it instead.
                if (!filter.equals(regions + "," + order + "," + title)) {
                    meta.isloading = false;
                    loadData();
                    return;
                }
                // "total" is treated as a page count: it is compared with currentPage to decide
                // whether more pages exist, and it falls back to 0 when absent.
                meta.pageCount = response.optInt("total", 0);
                // A reset or first load replaces the list; a load-more appends to it.
                if (meta.isRefresh || meta.isFirst) {
                    mAdapter.getData().clear();
                }
                try {
                    mAdapter.getData().addAll(HotBus.setHotBus(response));
                } catch (JSONException e) {
                    // On a parse error the list is still refreshed and the flags are cleared, so
                    // any items parsed before the error stay in place.
                    ToastUtil.showMessage("数据解析出错");
                    e.printStackTrace();
                }
                mAdapter.notifyDataSetChanged();
                meta.isloading = false;
                meta.isFirst = false;
                meta.isRefresh = false;
                delayedUpdatePullDownRefreshUI();
                meta.totalCount = mAdapter.getCount();
                view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * After 100 ms, ends both the refresh and load-more indicators and sets hasMore; for example,
     * currentPage 2 with pageCount 5 leaves load-more enabled.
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

    /**
     * Pull-down entry point: ignored while a request is pending; otherwise it marks a refresh so
     * loadData restarts at page 1. It loads only once onInit has created the adapter.
     */
    @Override
    public void onRefresh() {
        if (!meta.isloading && !meta.isRefresh) {
            meta.isRefresh = true;
            if (mAdapter != null) {
                loadData();
            }
        }
    }

    /**
     * Appends the next page without resetting, under the same guard as onRefresh.
     */
    @Override
    public void onLoadMore() {
        if (!meta.isloading && !meta.isRefresh) {
            loadData();
        }
    }

}
