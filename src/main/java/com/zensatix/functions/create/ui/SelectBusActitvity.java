/*
 * Lets the user search a paged list of venues from the "searchShop" endpoint and pick one, which
 * is returned to the caller as the activity result. Text typed in the search box is stored as the
 * keyword and triggers onRefresh. onRefresh and onLoadMore call loadData only when no request is
 * running. loadData sends the location, city, keyword and page number, then replaces or appends
 * the adapter rows when the response arrives. The shared meta object carries the loading and
 * refresh flags and the paging counters across these callbacks. Tapping a row sets RESULT_OK with
 * the venue's fields and finishes.
 */
package com.zensatix.functions.create.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.common.BaseActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.model.Meta;
import com.zensatix.tools.Global;
import com.zensatix.tools.JsonUtil;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.PullDownListView;
import com.zensatix.yundong.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class SelectBusActitvity extends BaseActivity implements PullDownListView.OnRefreshListioner {

    private EditText mSearchView;
    private HotBusAdapter mAdapter;
    private ListView mListView;
    private PullDownListView mPullDownListView;
    /**
     * Paging counters and the loading and refresh flags, shared by loadData, its response
     * callbacks, onRefresh and onLoadMore.
     */
    private Meta meta = new Meta();
    private ImageView mImgClear;
    /**
     * The last search text that started a load, so a change event that leaves the text the same
     * starts no request.
     */
    private String origText = "";
    /**
     * "*" stands for no keyword: loadData turns an empty keyword into "*" and leaves out the
     * keyword parameter while it equals "*".
     */
    private String keyword = "*";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectbus);
        // findViews calls loadData, whose onStart sets the loading dialog text, so the dialog is
        // set up before findViews runs.
        initSearchView();
        initLoadingWaitDialog(this);
        findViews(savedInstanceState);
    }

    private void initSearchView(){
        mImgClear = (ImageView) findViewById(R.id.img_clear);
        mImgClear.setOnClickListener(this);
        mSearchView = (EditText) findViewById(R.id.search_view);
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                Log.i("CYCYCY", "onTextChanged=" + String.valueOf(mListView));
                // mListView stays null until findViews runs, so text events that arrive before
                // then start no load.
                if (mListView != null
                        && !TextUtils.equals(s.toString(),
                        origText)) {
                    Log.i("CYCYCY", "C=" + s.toString());
                    performFiltering(s.toString());
                    origText = s.toString();
                }
            }

            private void performFiltering(String keyWord) {
                keyword = keyWord;
                // With a keyword, the list is hidden behind the progress bar until the load that
                // onRefresh starts below shows it again.
                if (TextUtils.isEmpty(keyWord)) {//清空默认数据
                    mImgClear.setVisibility(View.GONE);
                    showList();
                } else {
                    mImgClear.setVisibility(View.VISIBLE);
                    findViewById(R.id.pulldownlistview).setVisibility(View.GONE);
                    findViewById(R.id.listview).setVisibility(View.GONE);
                    findViewById(R.id.pb).setVisibility(View.VISIBLE);
                }
                // The empty view is set again by the result of the load started below.
                findViewById(android.R.id.empty).setVisibility(View.GONE);
                onRefresh();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, even one that the double-click check then drops.
        hideSoftInputFromWindow(v);
        if (!isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.titlebar_back://返回
                    finish();
                    break;
                case R.id.img_clear:
                    // Clearing the text fires onTextChanged, which hides this button, shows the
                    // list and reloads with no keyword.
                    mSearchView.setText("");
                    break;
            }
        }
    }

    protected void findViews(Bundle savedInstanceState) {
        ((TextView) findViewById(R.id.titlebar_title)).setText("选择场馆");
        findViewById(R.id.titlebar_back).setOnClickListener(this);
        mPullDownListView = (PullDownListView) findViewById(R.id.pulldownlistview);
        mPullDownListView.setRefreshListioner(this);
        mPullDownListView.setAutoLoadMore(false);
        // The list belongs to the pull-down widget; the adapter attaches itself to it in its
        // constructor.
        mListView = mPullDownListView.mListView;
        mAdapter = new HotBusAdapter(this, mListView);
        // The first load is made directly, not through onRefresh, so isRefresh stays false here
        // and whether paging restarts depends on meta.isFirst.
        loadData();
    }

    private void loadData() {
        if (!Utils.isNetworkAvailable(this)) {
            ToastUtil.showShort(SelectBusActitvity.this, "没有网络");
            // Rows that are already loaded stay on screen; the "no network" text appears only when
            // nothing has been loaded.
            findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0 ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(android.R.id.empty)).setText("没有网络");
            meta.isRefresh = false;
            delayedUpdatePullDownRefreshUI();
            showList();
        } else {
            // A refresh or first load restarts paging: currentPage drops to 0, so the increment
            // below sends p=1. A load-more keeps the counter, so after page 2 it sends p=3.
            if (meta.isRefresh || meta.isFirst) {
                meta.totalCount = 0;
                meta.currentPage = 0;
            }
            // Used when no city has been saved in the preferences.
            String city = "上海";
            if (Global.sharedPreferences.contains("global_city")) {
                city = Global.getParam("global_city", "上海");
            }
            if(TextUtils.isEmpty(keyword)){
                keyword = "*";
            }
            ContentValues params = new ContentValues();
            params.put("latitude", getLatitude());
            params.put("longitude",getLongitude());
            params.put("city", city);
            if(!TextUtils.equals("*", keyword)) {
                params.put("keyword", keyword);
            }
            // Kept so onSuccess can tell whether the keyword changed while this request was
            // running.
            final String loadedKeyword = keyword;
            params.put("p", ++meta.currentPage);

            NetClient.get("searchShop", params, new PHPJsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    setLoadingWaitDialogText("加载数据...");
                    meta. isloading = true;

                }

                @Override
                public void onFinish() {
                    hideLoadingWaitDialog();
                }

                @Override
                public void onFailure(int statusCode, String responseString) {
                    ToastUtil.showMessage("" + responseString);
                    meta.isloading = false;
                    meta.isRefresh = false;
                    delayedUpdatePullDownRefreshUI();
                    showList();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.i("CYLOG", "onFailure="+statusCode);
                    ToastUtil.showMessage("加载数据失败" + statusCode);
                    meta.isloading = false;
                    meta.isRefresh = false;
                    delayedUpdatePullDownRefreshUI();
                    showList();
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    Log.i("CYLOG", "onSuccess=" + response);
                    // Integer division by 10, plus one: a total of 25 gives 3 pages, and a missing
                    // or zero total gives 1.
                    meta.pageCount = response.optInt("total", 0) / 10 + 1;
                    if (meta.isRefresh || meta.isFirst) {
                        // The old rows are cleared first so that a refresh replaces the list
                        // instead of appending to it.
                        mAdapter.getData().clear();
                    }
                    try {
                        // A parse error is only shown as a toast; the notify and the flag resets
                        // below still run, so the list stays usable.
                        mAdapter.getData().addAll(BusModel.setBus(response.optString("list")));
                    } catch (Exception e) {
                        ToastUtil.showMessage("数据解析出错");
                        e.printStackTrace();
                    }
                    mAdapter.notifyDataSetChanged();

                    meta.isloading = false;
                    meta.isFirst = false;
                    meta.isRefresh = false;
                    delayedUpdatePullDownRefreshUI();
                    // totalCount is the number of rows now held, so the empty view below shows
                    // only when no rows are loaded.
                    meta.totalCount = mAdapter.getCount();
                    findViewById(android.R.id.empty).setVisibility(meta.totalCount > 0?View.GONE:View.VISIBLE);
                    ((TextView)findViewById(android.R.id.empty)).setText("没有数据");
                    showList();
                    // A keyword typed while this load ran was refused by onRefresh; load it now.
                    if (!TextUtils.equals(loadedKeyword, keyword)) {
                        onRefresh();
                    }
                }
            });
        }
    }

    /** Shows the list in place of the progress bar. */
    private void showList() {
        findViewById(R.id.pulldownlistview).setVisibility(View.VISIBLE);
        findViewById(R.id.listview).setVisibility(View.VISIBLE);
        findViewById(R.id.pb).setVisibility(View.GONE);
    }

    /**
     * 延时更新下拉刷新界面
     */
    private void delayedUpdatePullDownRefreshUI() {
        // After 100 ms this ends both the refresh and the load-more indicators, and allows more
        // loading while currentPage < pageCount: on page 2 of 3 more can load, and on page 3 of 3
        // none can.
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
        // The flag is set before loading so that loadData resets paging. While a request is in
        // flight, nothing new starts; a keyword stored meanwhile is loaded when it succeeds.
        if(!meta.isloading && !meta.isRefresh) {
            meta.isRefresh = true;
            // mAdapter is null until findViews has built it, and loadData writes into the
            // adapter's rows.
            if (mAdapter != null) {
                loadData();
            }
        }
    }

    @Override
    public void onLoadMore() {
        // isRefresh is not set here, so loadData keeps the current page counter and the response
        // is appended.
        if(!meta.isloading && !meta.isRefresh) {
            loadData();
        }
    }

    /**
     * Rows live in a list that getData hands out, so loadData clears and fills it directly and
     * must call notifyDataSetChanged afterwards.
     */
    public class HotBusAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater mLayoutInflater;
        private ArrayList<BusModel> data = new ArrayList<BusModel>();
        private DisplayImageOptions options;
        public static final int REQUEST_CODE_BUS = 72;

        public HotBusAdapter(Activity activity, ListView listView) {
            this.mLayoutInflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            listView.setAdapter(this);
            this.activity = activity;
            // Images are cached in memory and on disk, rotated according to their EXIF data, and
            // drawn with a corner radius of 10.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                    .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                    .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                    .displayer(new RoundedBitmapDisplayer(10))// 设置图片的显示圆角
                    .build();
        }

        public ArrayList<BusModel> getData() {
            return data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public BusModel getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates its layout through the holder; a recycled row gets its holder
            // back from the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.updateUI(position);
            return holder.view;
        }

        /**
         * Binds one row and handles taps on it; it stores the row's position so a tap picks the
         * item that is on screen now.
         */
        public class ViewHolder implements View.OnClickListener {
            ImageView portrait;
            TextView coach_total;
            TextView ing_total;
            TextView all_total;
            TextView avg_price;
            TextView busName;
            TextView address;
            TextView distance;
            ImageView star;
            View view;
            int position;

            public ViewHolder() {
                view = mLayoutInflater.inflate(R.layout.activity_searchbus_list_item, null);
                // The tag lets getView get this holder back when the view is recycled.
                view.setTag(this);
                // Only the container child listens for taps, and the tap is handled by this
                // holder's onClick.
                view.findViewById(R.id.container).setOnClickListener(this);
                portrait = (ImageView) view.findViewById(R.id.portrait);
                busName = (TextView) view.findViewById(R.id.bus_name);
                address = (TextView) view.findViewById(R.id.address);
                distance = (TextView) view.findViewById(R.id.distance);
            }

            /**
             * 刷新UI
             *
             * @param position
             */
            public void updateUI(int position) {
                // A recycled view can show a different row, so the position is stored again on
                // every bind.
                this.position = position;
                BusModel busModel = getItem(position);
                ImageLoader.getInstance().displayImage(busModel.photo_url, portrait, options);
                busName.setText(busModel.name);
                address.setText(busModel.address);
                distance.setText(busModel.distance);
            }

            @Override
            public void onClick(View view) {
                BusModel busModel = getItem(position);
                Intent intent = new Intent();
                intent.putExtra("name", busModel.name);
                intent.putExtra("business_id", busModel.business_id);
                intent.putExtra("addr", busModel.address);
                intent.putExtra("bid", busModel.bid);
                intent.putExtra("photo_url", busModel.photo_url);
                // The caller reads these extras from the result Intent; finish closes the picker
                // right away.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }

    }

    /**
     * Holds one venue; every field starts as an empty string.
     */
    static class BusModel{
        public String bid = "";
        public String distance = "";
        public String photo_url = "";
        public String name = "";
        public String address = "";
        public String business_id = "";
        public String latitude = "";
        public String longitude  = "";

        /**
         * 获取商家列表数据
         */
        public static List<BusModel> setBus(String json) throws Exception{
            Log.i("CYLOG", "setBus="+json);
            // A null or empty JSON string gives an empty list; otherwise JsonUtil maps the list
            // into BusModel objects, and any exception it throws goes to the caller.
            return (TextUtils.isEmpty(json)? new ArrayList<BusModel>():
                    JsonUtil.getGoods(json.toString(), BusModel.class));
        }
    }
}
