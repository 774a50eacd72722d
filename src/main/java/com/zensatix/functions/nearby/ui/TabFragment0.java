/*
 * Loads a paged list of nearby activities from getNearActList into a pull-down list, filtered by
 * three ChooseBar panels for gender, time and type. A filter choice stores its value, marks the
 * next load as first, and calls onRefresh. Refresh and load-more both go through loadData, which
 * resets paging when needed, sends the location, the set filters and the next page number, and
 * handles the answer. The Meta flags isloading, isRefresh and isFirst are shared by these steps
 * and keep a second request from starting while one runs. After each attempt the pull-down UI is
 * settled 100 ms later.
 */
package com.zensatix.functions.nearby.ui;

import android.content.ContentValues;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.MainActivity;
import com.zensatix.functions.hot.view.ChooseBar;
import com.zensatix.functions.nearby.model.NearAct;
import com.zensatix.functions.nearby.view.NearActAdapter;
import com.zensatix.model.Meta;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.widgets.TabFragment;
import com.zensatix.widgets.choosebar.ExpandTabView;
import com.zensatix.yundong.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TabFragment0 extends TabFragment implements PullDownListView.OnRefreshListioner{

    /**
     * Paging and load state. currentPage is the last page requested, pageCount is the server's
     * total, and totalCount is the number of rows shown. The flags isloading, isRefresh and
     * isFirst gate and shape the next load.
     */
    private Meta meta = new Meta();
    private PullDownListView mPullDownListView;
    private ListView mListView;
    private NearActAdapter mAdapter;
    /**
     * The three chooser panels in tab order; indexOf on this list gives the title slot to update.
     */
    private ArrayList<View> mViewArray = new ArrayList<View>();

    private ChooseBar viewLeft, viewMiddle, viewRight;

    /**
     * Current filter values. An empty string means no filter and leaves that parameter out of the
     * request.
     */
    private String time = "";
    private String title = "";
    private String gender = "";

    public TabFragment0(MainActivity mainActivity, int number) {
        super(mainActivity, R.layout.fragment_nearby_tabpage0);
    }

    @Override
    protected void onInit() {
        mPullDownListView = (PullDownListView) view.findViewById(R.id.pulldownlistview);
        mPullDownListView.setRefreshListioner(this);
        mPullDownListView.setAutoLoadMore(false);
        mListView = mPullDownListView.mListView;
        mAdapter = new NearActAdapter(mainActivity, mListView);
        initSpinner();
        mPullDownListView.onFirstLoad();
    }

    private void initSpinner() {
        expandTabView = (ExpandTabView) view.findViewById(R.id.expandtab_view);
        viewLeft = new ChooseBar(getActivity());
        viewMiddle = new ChooseBar(getActivity());
        viewRight = new ChooseBar(getActivity());
        initVaule();
        initListener();
    }

    private void initVaule() {
        // Each label array pairs by position with its value array: 男 gives gender "1", 明天 gives
        // time "2", and 不限 gives an empty value. Type values are the labels themselves.
        String genderArr[] = {"不限", "男", "女"};
        String genderValue[] = {"", "1", "2"};
        String timeArr[] = {"不限", "今天", "明天", "后天"};
        String timeValue[] = {"", "1", "2", "3"};
        String typeArr[] = {"不限", "瑜伽", "武术", "游泳", "滑轮", "跆拳道", "跑步", "健美操", "桌球", "舞蹈", "羽毛球", "保龄球", "足球", "乒乓球", "高尔夫"};
        String typeValue[] = {"", "瑜伽", "武术", "游泳", "滑轮", "跆拳道", "跑步", "健美操", "桌球", "舞蹈", "羽毛球", "保龄球", "足球", "乒乓球", "高尔夫"};
        viewLeft.setItem(genderArr, genderValue);
        viewLeft.setBackgroundResource(R.drawable.choosearea_bg_left);
        viewMiddle.setItem(timeArr, timeValue);
        viewMiddle.setBackgroundResource(R.drawable.choosearea_bg_mid);
        viewRight.setItem(typeArr, typeValue);
        viewRight.setBackgroundResource(R.drawable.choosearea_bg_right);
        mViewArray.add(viewLeft);
        mViewArray.add(viewMiddle);
        mViewArray.add(viewRight);
        ArrayList<String> mTextArray = new ArrayList<String>();
        mTextArray.add("性别");
        mTextArray.add("时间");
        mTextArray.add("类型");
        expandTabView.setValue(mTextArray, mViewArray);
        // The tab titles are then set to each chooser's own show text.
        expandTabView.setTitle(viewLeft.getShowText(), 0);
        expandTabView.setTitle(viewMiddle.getShowText(), 1);
        expandTabView.setTitle(viewRight.getShowText(), 2);
    }

    private void initListener() {
        viewLeft.setOnSelectListener(new ChooseBar.OnSelectListener() {

            @Override
            public void getValue(String value, String showText) {
                gender = value;
                onRefresh(viewLeft, showText);
                mPullDownListView.onFirstLoad();
                // Ignored while a load or refresh is already running; that load's answer then
                // loads the new filter instead.
                onRefresh();
            }
        });
        viewMiddle.setOnSelectListener(new ChooseBar.OnSelectListener() {

            @Override
            public void getValue(String value, String showText) {
                onRefresh(viewMiddle, showText);
                // Stored before onRefresh() below, which reads the filters when it builds the
                // request.
                time = value;
                mPullDownListView.onFirstLoad();
                onRefresh();
            }
        });
        viewRight.setOnSelectListener(new ChooseBar.OnSelectListener() {

            @Override
            public void getValue(String value, String showText) {
                onRefresh(viewRight, showText);
                title = value;
                mPullDownListView.onFirstLoad();
                onRefresh();
            }
        });
    }

    /**
     * Marks the next load as a first load, so loadData restarts at page 1 and the list is
     * replaced. Then it closes the open chooser panel and shows the choice on its tab.
     */
    private void onRefresh(View view, String showText) {
        meta.isFirst = true;
        expandTabView.onPressBack();
        expandTabView.setTitle(showText, mViewArray.indexOf(view));
    }

    private void loadData() {
        if (!Utils.isNetworkAvailable(mainActivity)) {
            ToastUtil.showShort(mainActivity, "没有网络");
            // With no network the empty view is shown only when nothing is listed yet, and its
            // text becomes the no-network message.
            view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(android.R.id.empty)).setText("没有网络");
            // Clears isRefresh so a later pull can try again. isFirst is left as it is, so a
            // pending filter change still restarts at page 1.
            meta.isRefresh = false;
            delayedUpdatePullDownRefreshUI();
            return;
        }
        // A refresh or first load restarts paging: currentPage becomes 0, and the increment below
        // then requests page 1.
        if (meta.isRefresh || meta.isFirst) {
            meta.totalCount = 0;
            meta.currentPage = 0;
        }
        ContentValues params = new ContentValues();
        params.put("latitude", mainActivity.getLatitude());
        params.put("longitude", mainActivity.getLongitude());
        if (!"".equals(gender)) {
            params.put("sex", gender);
        }
        if (!"".equals(title)) {
            params.put("title", title);
        }
        if (!"".equals(time)) {
            params.put("time", time);
        }
        params.put("p", ++meta.currentPage);
        // Snapshot of the filters this request uses, which onSuccess compares with the current
        // ones. Example: gender 1, no time and type 足球 give "1,,足球".
        final String filter = gender + "," + time + "," + title;

        NetClient.get("getNearActList", params, new PHPJsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // Marks the request as running, so onRefresh and onLoadMore return without
                // starting another.
                meta.isloading = true;
            }

            @Override
            public void onFinish() {
                mainActivity.hideLoadingWaitDialog();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtil.showMessage("" + responseString);
                meta.isloading = false;
                meta.isRefresh = false;
                delayedUpdatePullDownRefreshUI();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i("CYLOG", "onFailure=" + statusCode);
                mainActivity.hideLoadingWaitDialog();
                meta.isloading = false;
                meta.isRefresh = false;
                delayedUpdatePullDownRefreshUI();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // A filter picked while this page was loading was not requested: load it instead.
                if (!filter.equals(gender + "," + time + "," + title)) {
                    meta.isloading = false;
                    loadData();
                    return;
                }
                // delayedUpdatePullDownRefreshUI compares total with currentPage, so it serves as
                // a page count: with total 3 and page 2 loaded, more pages remain.
                meta.pageCount = response.optInt("total", 0);
                // A refresh or first load replaces the list, while a load-more appends to it.
                if (meta.isRefresh || meta.isFirst) {
                    mAdapter.getData().clear();
                }
                try {
                    // On a parse error nothing is added, but the flags below are still reset, so
                    // later loads can start.
                    mAdapter.getData().addAll(NearAct.setNearAct(response));
                } catch (JSONException e) {
                    ToastUtil.showMessage("数据解析出错");
                    e.printStackTrace();
                }
                mAdapter.notifyDataSetChanged();
                meta.isloading = false;
                meta.isFirst = false;
                meta.isRefresh = false;
                delayedUpdatePullDownRefreshUI();
                // Taken after the adapter changed, so it counts every row shown; a count of zero
                // makes the empty view visible.
                meta.totalCount = mAdapter.getCount();
                view.findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void delayedUpdatePullDownRefreshUI() {
        // Runs on the UI thread after 100 ms and ends both the refresh and the load-more
        // indicators, whichever one was active.
        mPullDownListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mPullDownListView.onRefreshComplete();
                mPullDownListView.onLoadMoreComplete();
                // Example: with currentPage 2 and pageCount 2, no more pages are offered.
                mPullDownListView.setHasMore(meta.currentPage < meta.pageCount);
            }
        }, 100);
    }

    @Override
    public void onRefresh() {
        // A refresh is refused while any request or refresh is running, including one started by a
        // filter change.
        if (meta.isloading || meta.isRefresh) {
            return;
        }
        // Set before loading so that loadData resets paging and onSuccess clears the list. Only a
        // finished request or a network failure clears it.
        meta.isRefresh = true;
        // mAdapter is created in onInit, so no request is made before the page is set up.
        if (mAdapter != null) {
            loadData();
        }
    }

    @Override
    public void onLoadMore() {
        // Load-more keeps currentPage, so loadData requests the next page and onSuccess appends
        // it.
        if (meta.isloading || meta.isRefresh) {
            return;
        }
        loadData();
    }
}
