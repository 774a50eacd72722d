/*
 * Builds the user's personal-center screen: each onResume sends a profile request, and one shared
 * response handler turns the reply into photo, auction, user, last-activity, collected-shop and
 * coupon models, which updateUserUI writes into the inflated layout. Taps reach onClick and open
 * other activities. The header icon and the add-photo tile both open a popup menu that starts a
 * camera capture or a gallery pick, and the chosen image then goes to a square crop. The cropped
 * bitmap is uploaded as the avatar or as an album photo, depending on the bHeadImage flag set by
 * whichever view opened the menu. onCreateView must run before a reply arrives, because the
 * handler and updateUserUI look up views through the view field it fills.
 */
package com.zensatix.functions.personalcenter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ShowBigImage;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.common.BaseV4Fragment;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.MainActivity;
import com.zensatix.functions.goldmoney.ui.WebViewActivity;
import com.zensatix.functions.personalcenter.inviterank.InviteCharmRankListActivity;
import com.zensatix.functions.personalcenter.model.CenterAuctions;
import com.zensatix.functions.personalcenter.model.Coupon;
import com.zensatix.functions.personalcenter.model.UserImage;
import com.zensatix.functions.personalcenter.myAuction.MyAuctionList;
import com.zensatix.functions.personalcenter.rank.CharmRankListActivity;
import com.zensatix.functions.personalcenter.settings.SettingActivity;
import com.zensatix.model.ActInfo;
import com.zensatix.model.BusInfo;
import com.zensatix.model.PersonalInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.widgets.CircleImageView;
import com.zensatix.yundong.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is passed to setOnClickListener for the tappable views, so onClick below receives
 * all of those taps; isFastDoubleClick and the page-name hook come from BaseV4Fragment.
 */
public class PersonalCenterFragment extends BaseV4Fragment {
    /**
     * Set only when attached to a MainActivity; while it is null the handler skips showing and
     * hiding the loading dialog.
     */
    private MainActivity mActivity;
    private LayoutInflater inflater;
    private View layout;
    private TextView photo_album, photo_take, photo_cancel;
    private PopupWindow menuWindow;

    static final int REQU_CODE_EDIT_MYINFO = 10;
    static final int REQU_CODE_EDIT_SETTINGS = 0x02;
    /**
     * Set to true by the header icon click and to false by the add tile click, then read after the
     * crop returns to choose between the avatar upload and the album upload.
     */
    private boolean bHeadImage = true; // 当前操作是设置头像还是相册

    //从本地相册选取图片作为头像
    public static final int REQUEST_CODE_LOCAL = 19;
    //拍照修改头像
    public static final int REQUEST_CODE_CAMERA = 20;
    /**
     * Request code of the crop step; it differs from 19 and 20, so onActivityResult can tell the
     * crop result from the camera and gallery results.
     */
    private static final int RESULT_REQUEST_CODE = 2;
    /**
     * Replaced on each successful load; updateUserUI reads this field directly instead of taking
     * it as a parameter.
     */
    private CenterAuctions auction;
    private CenterAuctions total;
    UserInfo user;
    CenterAuctions centerAuctions = new CenterAuctions();
    /**
     * A single handler is reused by every loadData call; onStart and onFinish wrap each request
     * with MainActivity's loading dialog.
     */
    PHPJsonHttpResponseHandler jsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {
        public void onStart() {
            if (mActivity != null) {
                mActivity.showLoadingWaitDialog();
                mActivity.setLoadingWaitDialogText("加载数据...");
            }
        }

        public void onFinish() {
            if (mActivity != null) {
                mActivity.hideLoadingWaitDialog();
            }
        }

        @Override
        public void onFailure(int statusCode, String responseString) {
            // Concatenating with an empty string turns a null message into the text "null" instead
            // of throwing.
            ToastUtil.showMessage(""+responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Log.i("CYLOG", "onFailure=" + statusCode);
            ToastUtil.showMessage("加载数据失败"+statusCode);
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            // An answer that arrives after the fragment has left its activity has no page to fill.
            if (getActivity() == null) {
                return;
            }
            // The reply's photos array becomes the tile list; when it is empty, the user's icon
            // may be added below as the single tile.
            List<UserImage> images = UserImage.set(response.optJSONArray("photos"));
            auction = CenterAuctions.setCenterAuction(response.optJSONObject("auction"));
            user = UserInfo.setUser(response.optJSONObject("user"));
            ActInfo act = ActInfo.setAct(response.optJSONObject("lastAct"));
            // A reply without lastCollectShop leaves bus null, and updateUserUI then leaves the
            // shop card untouched.
            JSONObject lastshop = response.optJSONObject("lastCollectShop");
            BusInfo bus = null;
            if (lastshop != null) {
                bus = BusInfo.setBus(lastshop.optJSONObject("bus"));
            }
            // The coupon count sits at the top level of the reply, not inside the user object; it
            // is copied onto user so updateUserUI can decide whether the coupon card is shown.
            user.coupon_total = response.optString("coupon_total");
            Coupon coupon = Coupon.setCoupon(response.optJSONObject("lastCoupon"));
            // Example: photos is empty and uicon holds a URL, so the list becomes one tile showing
            // the avatar, and the add tile follows it in the same row.
            if (images.size() == 0 && user != null && !TextUtils.isEmpty(user.uicon)) {
                images.add(new UserImage(user.uicon));
            }
            TextView invite_rank = (TextView) view.findViewById(R.id.invite_rank);
            // optString yields an empty string when inviteRank is missing, so the label then shows
            // no number.
            invite_rank.setText("目前排名第" + response.optString("inviteRank") + "位");
            updateUserUI(images, user, act, bus, coupon);
        }
    };

    private ImageView addImage;

    /**
     * Holds the last cropped bitmap as a drawable so it can be shown on the add tile.
     */
    Drawable drawable;
    private CircleImageView header_img;
    View view;
    /**
     * Receives the "path" field returned by the most recent successful avatar or album upload.
     */
    private String imgUrl = "";
    // 相机拍摄的本地图片文件
    private File cameraFile = new File(NetClient.ALBUM_PATH, getPhotoFileName());
    /**
     * True while the photo popup is on screen; cleared when one of its options is chosen.
     */
    private boolean menu_display = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity)
            mActivity = (MainActivity) activity;
    }

    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the result is kept in the view field for the handler and
        // updateUserUI.
        view = inflater.inflate(R.layout.fragment_personalcenter, null);
        view.findViewById(R.id.titlebar_button).setOnClickListener(this);
        view.findViewById(R.id.my_setting).setOnClickListener(this);
        view.findViewById(R.id.my_level).setOnClickListener(this);
        view.findViewById(R.id.act_detail).setOnClickListener(this);
        view.findViewById(R.id.bus_detail).setOnClickListener(this);
        view.findViewById(R.id.charm_level).setOnClickListener(this);
        view.findViewById(R.id.person_invite).setOnClickListener(this);
        view.findViewById(R.id.personal_info_edit).setOnClickListener(this);
        view.findViewById(R.id.follow_total).setOnClickListener(this);
        view.findViewById(R.id.fans_total).setOnClickListener(this);
        view.findViewById(R.id.my_auction).setOnClickListener(this);
        view.findViewById(R.id.show_gold).setOnClickListener(this);
        view.findViewById(R.id.icon_header).setOnClickListener(this);
        // These options apply to every image load in this fragment: memory and disk caching,
        // EXIF-based rotation, and a 10-pixel corner radius.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(10)) // 是否设置为圆角，弧度为多少
                .build();
        // Fills the header from the locally cached PersonalInfo, so name, ID and avatar show
        // before the network reply arrives.
        updateUI();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means that returning from the edit or settings screens
        // refreshes the page.
        loadData();
    }

    /**
     * Also reached through refreshUI; the avatar load is skipped when the cached icon is an empty
     * string, which leaves the current image in place.
     */
    private void updateUI() {
        if (view != null) {
            ((TextView) view.findViewById(R.id.user_nickname)).setText(PersonalInfo.getNickname());
            ((TextView) view.findViewById(R.id.user_id)).setText("ID:" + PersonalInfo.getid());
            ImageView image = (ImageView) view.findViewById(R.id.user_icon);
            if (!"".equals(PersonalInfo.getUicon())) {
                ImageLoader.getInstance().displayImage(PersonalInfo.getUicon(), image, options);
            }
        }
    }

    private void loadData() {
        // Without a network, only a toast is shown and no request is sent, so the page keeps what
        // it last displayed.
        if (!Utils.isNetworkAvailable(getActivity())) {
            ToastUtil.showMessage("没有网络");
        } else {
            ContentValues params = new ContentValues();
            // The location comes from the host activity, so this cast requires the fragment to be
            // inside a MainActivity.
            params.put("latitude", Double.valueOf(((MainActivity) getActivity()).getLatitude()));
            params.put("longitude", Double.valueOf(((MainActivity) getActivity()).getLongitude()));
            params.put("uid", PersonalInfo.getid());
            params.put("owner", PersonalInfo.getid());
            params.put("photoNum", 7);
            // Both uid and owner are the current user's ID, so the reply describes the user's own
            // profile.
            NetClient.get("getUserInfo", params, jsonHttpResponseHandler);
        }
    }

    /** Adds an empty horizontal row of tiles to imgLayout and returns it. */
    private LinearLayout addRow(LinearLayout imgLayout) {
        // The row fills the parent's width and wraps its height; the tiles inside carry fixed
        // pixel sizes.
        LinearLayout row = new LinearLayout(getActivity());
        row.setLayoutParams(new LinearLayout.LayoutParams(
             LinearLayout.LayoutParams.MATCH_PARENT,
             LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        imgLayout.addView(row);
        return row;
    }

    /**
     * Rebuilds the photo grid from scratch, then copies the user, auction, activity, shop and
     * coupon values into their views.
     */
    private void updateUserUI(List<UserImage> images, UserInfo user, ActInfo act, BusInfo bus, Coupon coupon) {
        LinearLayout imgLayout = (LinearLayout) view.findViewById(R.id.person_imgs);
        // Clearing first keeps repeated loads, one per resume, from stacking grids.
        imgLayout.removeAllViews();
        LinearLayout imgLinear = null;
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int margin = getResources().getDimensionPixelSize(R.dimen.personal_image_margin);
        int NUM = 4;
        int screenWidth = dm.widthPixels;
        int len = images.size();
        // Example: width 1080 and margin 10 give 1080 / 4 = 270 (integer division) minus 25 = 245
        // pixels; each tile then takes 245 + 2 × 10 = 265, and four take 1060, which fits within
        // 1080.
        double imgWidth = screenWidth / NUM - 2.5 * margin;
        for (int i = 0; i < len; i++) {
            // A new row starts at indexes 0, 4, 8 and so on, so each row holds at most NUM tiles.
            if (i % NUM == 0) {
                imgLinear = addRow(imgLayout);
            }
            ImageView image = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.activity_personal_img, null);
            // The double width is truncated to whole pixels and used for both sides, so every tile
            // is square.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) imgWidth, (int) imgWidth);
            params.setMargins(margin, margin, margin, margin);
            image.setLayoutParams(params);
            imgLinear.addView(image);
            // Copied into a final local so the click listener keeps this tile's own path.
            final String uri = images.get(i).path;
            ImageLoader.getInstance().displayImage(images.get(i).path, image, options);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full-size viewer with the tile's remote path in the remotepath
                    // extra.
                    Intent intent = new Intent(getActivity(), ShowBigImage.class);
                    intent.putExtra("remotepath", uri);
                    getActivity().startActivity(intent);
                }
            });
            // The add-photo tile is appended only after the last image and reuses that image's
            // size and margins. It goes into the same row as the last image, or into a new row
            // when that row already holds NUM images. With an empty list no add tile is created,
            // which is why the crop result checks addImage for null.
            if (i == len - 1) {
                addImage = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.activity_personal_img, null);
                addImage.setLayoutParams(params);
                addImage.setImageResource(R.drawable.add_photo);
                // For len 4 the only row is full, so the tile opens a second row; for len 7 the
                // second row holds three images and takes the tile as its fourth.
                if (len % NUM == 0) {
                    imgLinear = addRow(imgLayout);
                }
                imgLinear.addView(addImage);
                addImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // False here routes the later crop result to updatePhoto instead of
                        // updateHeadPhoto.
                        bHeadImage = false;
                        menu_press();
                    }
                });
            }
        }
        // When the reply had no user object, all of the fields below keep their previous contents.
        if (user != null) {
            if (!TextUtils.isEmpty(user.nickname)) {
                ((TextView) view.findViewById(R.id.user_nickname)).setText(user.nickname);
                // Writing back to PersonalInfo lets the next updateUI call show the latest
                // nickname and icon without a request.
                PersonalInfo.setNickname(user.nickname);
            }
            if (!TextUtils.isEmpty(user.uicon)) {
                ImageView image = (ImageView) view.findViewById(R.id.user_icon);
                ImageLoader.getInstance().displayImage(user.uicon, image, options);
                PersonalInfo.setUicon(user.uicon);
            }
            TextView auction_total = (TextView) view.findViewById(R.id.auction_total);
            auction_total.setText(auction.total);
            ImageView auction_image = (ImageView) view.findViewById(R.id.auction_image);
            // With no picture, the auction image keeps whatever it showed before.
            if (auction.auction.picture != null && !"".equals(auction.auction.picture)) {
                ImageLoader.getInstance().displayImage(auction.auction.picture, auction_image, options);
            }
            TextView auction_dec = (TextView) view.findViewById(R.id.auction_dec);
            auction_dec.setText(auction.auction.desc);



            TextView follow_total = (TextView) view.findViewById(R.id.follow_total_num);
            follow_total.setText(user.follow_total);
            TextView gold = (TextView) view.findViewById(R.id.gold_number);
            gold.setText(user.gold);
            TextView fans_total = (TextView) view.findViewById(R.id.fans_total_num);
            fans_total.setText(user.fans_total);
            TextView charm = (TextView) view.findViewById(R.id.charm);
            charm.setText(user.charm);
            TextView level = (TextView) view.findViewById(R.id.level);
            level.setText(user.level);

            TextView act_num = (TextView) view.findViewById(R.id.act_num);
            act_num.setText(user.join_total);
            TextView bus_num = (TextView) view.findViewById(R.id.bus_num);
            // Concatenating with an empty string turns the value into a String for setText.
            bus_num.setText("" + user.collect_total);

            // The card is hidden only when the count is exactly "0"; any other value, including an
            // empty string, shows the card filled from lastCoupon.
            if ("0".equals(user.coupon_total)) {
                view.findViewById(R.id.coupon_detail).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.coupon_detail).setVisibility(View.VISIBLE);
                TextView coupo_num = (TextView) view.findViewById(R.id.coupo_num);
                coupo_num.setText(user.coupon_total);
                TextView coupo_content = (TextView) view.findViewById(R.id.coupo_content);
                coupo_content.setText(coupon.title);
                TextView coupo_time = (TextView) view.findViewById(R.id.coupo_time);
                coupo_time.setText("开始时间：" + coupon.startTime + "\n结束时间：" + coupon.endTime);
                final String cid = coupon.id;
                view.findViewById(R.id.coupon_detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty coupon id shows a toast instead of opening CouponActivity.
                        if ("".equals(cid)) {
                            ToastUtil.showMessage("服务器正忙");
                            return;
                        }
                        startActivity(new Intent(getActivity(), CouponActivity.class).putExtra("cid", cid));
                    }
                });
            }

            Log.i("CYLOG", "user.intro = " + user.intro);
            Log.i("CYLOG", "user.hobby = " + user.hobby);
            ((TextView) view.findViewById(R.id.person_intro).findViewWithTag("txt")).setText(user.intro != null && !"".equals(user.intro) ? user.intro : "这家伙什么都没写~");
            ((TextView) view.findViewById(R.id.person_hobby).findViewWithTag("txt")).setText(user.hobby != null && !"".equals(user.hobby) ? user.hobby : "这家伙什么都没写~");
            ((TextView) view.findViewById(R.id.person_school).findViewWithTag("txt")).setText(user.school != null && !"".equals(user.school) ? user.school : "这家伙什么都没写~");
            ((TextView) view.findViewById(R.id.person_company).findViewWithTag("txt")).setText(user.company != null && !"".equals(user.company) ? user.company : "这家伙什么都没写~");

            // The activity card is shown only when there is a last activity and build_total is
            // neither "0" nor empty; otherwise its visibility is left as the layout or an earlier
            // load set it.
            if (act != null && !"0".equals(user.build_total) && !"".equals(user.build_total)) {
                view.findViewById(R.id.act_detail).setVisibility(View.VISIBLE);
                ImageView image = (ImageView) view.findViewById(R.id.act_img);
                if (!TextUtils.isEmpty(act.act_pic)) {
                    ImageLoader.getInstance().displayImage(act.act_pic, image, options);
                }
                TextView act_name = (TextView) view.findViewById(R.id.act_name);
                act_name.setText(act.title);
                TextView act_time = (TextView) view.findViewById(R.id.act_time);
                act_time.setText(act.act_time);
                TextView act_club = (TextView) view.findViewById(R.id.act_club);
                act_club.setText(act.shop_name);
            }
            // The shop card needs both a parsed shop and a collect count other than "0".
            if (bus != null && !"0".equals(user.collect_total)) {
                view.findViewById(R.id.bus_detail).setVisibility(View.VISIBLE);
                TextView bus_name = (TextView) view.findViewById(R.id.bus_name);
                bus_name.setText(bus.name);
                TextView bus_regions = (TextView) view.findViewById(R.id.bus_regions);
                bus_regions.setText(bus.address);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }


    @Override
    public void onClick(View v) {
        // Taps that isFastDoubleClick rejects are dropped, so the same screen is not opened twice.
        if(!isFastDoubleClick()){
        switch (v.getId()) {
            case R.id.titlebar_button:
                gotoSetting();
                break;
            case R.id.personal_info_edit:
                gotoEditInfo();
                break;
            case R.id.follow_total:
                gotoFollow();
                break;
            case R.id.fans_total:
                gotoFans();
                break;
            case R.id.show_gold:
                gotoGold();
                break;
            // charm_level and my_level open the same rank list, just as titlebar_button and
            // my_setting both open settings.
            case R.id.charm_level:
                gotoRank();
                break;
            case R.id.my_level:
                gotoRank();
                break;
            case R.id.person_invite:
                gotoinviteRank();
                break;
            case R.id.bus_detail:
                gotoBus();
                break;
            case R.id.act_detail:
                gotoAct();
                break;
            case R.id.icon_header:
                // True here makes the crop result upload as the avatar.
                bHeadImage = true;
                menu_press();
                break;
            case R.id.my_auction:
                startActivity(new Intent(getActivity(), MyAuctionList.class));
                break;
            case R.id.my_setting:
                gotoSetting();
                break;
            default:
                break;
        }
        }
    }

    // 查看粉丝
    private void gotoFans() {
         // UserListActivity receives the list type and the title through extras; gotoFollow does
         // the same with the follow type.
         startActivity(new Intent(getActivity(),
         UserListActivity.class).putExtra("type",
                 UserListActivity.TYPE_USER_LIST_FANS).putExtra("title", "粉丝"));
    }

    private void gotoFollow() {
        startActivity(new Intent(getActivity(), UserListActivity.class).putExtra("type", UserListActivity.TYPE_USER_LIST_FOLLOW)
                .putExtra("title", "关注"));
    }

    private void gotoGold() {
        // The gold page is shown in WebViewActivity, which gets its title and URL from extras.
        startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("title", "金币").putExtra("url", "http://pp.appserver.example/detail/gold"));
    }

    private void gotoinviteRank() {
        startActivity(new Intent(getActivity(), InviteCharmRankListActivity.class));

    }

    private void gotoRank() {
        startActivity(new Intent(getActivity(), CharmRankListActivity.class));
    }

    /**
     * 到查看收藏的房间的页面
     */
    private void gotoBus() {
        // Passes the current user's ID so the collected-shop list is the user's own.
        startActivity(new Intent(getActivity(), CollectBusActivity.class).putExtra("uid", PersonalInfo.getid()));
    }

    /**
     * 到查看历史活动的页面
     */
    private void gotoAct() {
        startActivity(new Intent(getActivity(), HistoryActActivity.class).putExtra("uid", PersonalInfo.getid()));
    }

    /**
     * 到系统设置页面
     */
    private void gotoSetting() {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        startActivity(intent);
    }

    /**
     * 到编辑个人信息页面
     */
    private void gotoEditInfo() {
        Intent intent = new Intent(getActivity(), PersonalInfoEditorActivity.class);
        startActivity(intent);
    }

    @Override
    protected String getStatisticalReportPageName() {
        // The fully qualified class name is reported as this page's name.
        return PersonalCenterFragment.class.getName();
    }

    /**
     * Lets other code refresh the header from PersonalInfo without a network request.
     */
    public void refreshUI() {
        updateUI();
    }

    /**
     * Builds a new popup on each call; the menu's later steps are the camera or gallery request,
     * then the crop.
     */
    public void menu_press() {
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.photo_menu2, null);
        menuWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus, outside-touch and a background drawable together let a touch outside the popup
        // dismiss it.
        menuWindow.setFocusable(true);
        menuWindow.setOutsideTouchable(true);
        menuWindow.setBackgroundDrawable(getDrawable());
        menuWindow.update();
        // Anchored to the activity's R.id.layout view, centered, and shifted 50 pixels down.
        menuWindow.showAtLocation((View) getActivity().findViewById(R.id.layout), Gravity.CENTER, 0, 50); // 设置layout在PopupWindow中显示的位置
        photo_album = (TextView) layout.findViewById(R.id.photo_album);
        photo_take = (TextView) layout.findViewById(R.id.photo_take);
        photo_cancel = (TextView) layout.findViewById(R.id.photo_cancel);
        // The cancel option is hidden, so the popup closes only by choosing an option or touching
        // outside it.
        photo_cancel.setVisibility(View.GONE);
        photo_take.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is dismissed before the capture or pick screen starts.
                PersonalCenterFragment.this.menuWindow.dismiss();
                menu_display = false;
                selectPicFromCamera();
            }
        });
        photo_album.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PersonalCenterFragment.this.menuWindow.dismiss();
                menu_display = false;
                selectPicFromLocal();

            }
        });
        menu_display = true;
    }

    private Drawable getDrawable() {
        // A transparent oval used only as the popup background.
        ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
        bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
        return bgdrawable;
    }

    /**
     * 从相机获取图片
     */
    public void selectPicFromCamera() {
        // The camera writes into cameraFile on external storage, so without an SD card only a
        // toast is shown.
        if (!CommonUtils.isExitsSdcard()) {
            String sdCardMissing = getResources().getString(R.string.sd_card_does_not_exist);
            ToastUtil.showMessage(sdCardMissing);
            return;
        }
        Log.i("photo", "selectPicFromCamera cameraFile:" + cameraFile);
        // Because the camera saves into cameraFile, its result is found through that file rather
        // than through the returned intent.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
                REQUEST_CODE_CAMERA);

    }

    /**
     * 从图库获取图片
     */
    public void selectPicFromLocal() {
        Intent intent;
        // Below API 19 a generic image GET_CONTENT is used; from 19 on the pick goes straight to
        // the external images collection. Both return under REQUEST_CODE_LOCAL.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAMERA) {
                Log.i("photo", "cameraFile:" + cameraFile);
                // The camera returns no image in its intent, so the saved file must exist before
                // it is cropped.
                if (cameraFile != null && cameraFile.exists()) {
                    this.startPhotoZoom(Uri.fromFile(cameraFile));
                }
            }
            if (requestCode == REQUEST_CODE_LOCAL) {
                if (data != null) {

                    // The gallery returns the chosen image as the intent's data URI.
                    this.startPhotoZoom(data.getData());
                }
            }
            if (requestCode == RESULT_REQUEST_CODE) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    // The cropped bitmap arrives in the "data" extra because the crop was started
                    // with return-data set to true.
                    if (extras != null && extras.getParcelable("data") != null) {
                        Bitmap photo = extras.getParcelable("data");
                        drawable = new BitmapDrawable(getResources(), photo);
                        // The header icon and, if present, the add tile show the cropped bitmap
                        // before either upload starts, whichever upload follows.
                        header_img = (CircleImageView) view.findViewById(R.id.icon_header);
                        header_img.setImageBitmap(photo);
                        // 没有图片时不会创建添加按钮
                        if (addImage != null) {
                            addImage.setImageDrawable(drawable);
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        // The upload dispatch sits inside this try, so an IOException from flush
                        // or close skips the upload.
                        try {
                            out.flush();
                            out.close();
                            // bHeadImage was set by whichever view opened the menu: true for the
                            // header icon, false for the add tile.
                            if (!bHeadImage) {
                                updatePhoto(photo);
                            } else {
                                updateHeadPhoto(photo);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Independently of the bitmap, any URI carried by the crop result is passed to
                    // sendPicByUri.
                    Uri selectedImage = data.getData();
                    Log.i("CYLOG", "selectedImage=" + selectedImage);
                    if (selectedImage != null) {
                        sendPicByUri(selectedImage);
                    }
                }

            }

        }
    }

    /**
     * Posts the bitmap to saveUserIcon with type "edit" and the user ID; success means status
     * "OK", whose path is stored in imgUrl. No loading dialog is shown for this upload.
     */
    private void updateHeadPhoto(Bitmap photo) {
        if (!Utils.isNetworkAvailable(getActivity())) {
            ToastUtil.showShort(getActivity(), "没有网络");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("type", "edit");
            params.put("uid", PersonalInfo.getid());

            Log.i("CYCYCY", "saveUserIcon");
            NetClient.postForm("saveUserIcon", params, photo, null, new NetClient.CallBack() {
                @Override
                public void onReceive(String response) {
                    Log.i("CYCYCY", "上传头像=" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Any status other than "OK", including a missing one, counts as failure;
                        // a reply that is not valid JSON shows a parse-error toast.
                        if (TextUtils.equals("OK", jsonObject.optString("status"))) {
                            ToastUtil.showMessage("上传头像成功！");
                            imgUrl = jsonObject.optString("path");
                            Log.i("CYCYCY", "上传头像成功=" + response);
                            Log.i("CYCYCY", "drawable=" + drawable);

                        } else {
                            Log.i("CYCYCY", "上传头像失败");
                            ToastUtil.showMessage("上传头像失败！");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.showMessage("数据解析出错");
                    }
                }
            });
        }
    }

    /**
     * Starts the crop activity for the given URI with a 1:1 aspect ratio and a 340 × 340 output;
     * the result comes back under RESULT_REQUEST_CODE.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 340);
        intent.putExtra("outputY", 340);
        // return-data asks for the bitmap inside the result intent, which onActivityResult reads
        // from the "data" extra.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    /**
     * 发送文件
     *
     * @param selectedImage 图片的Uri
     */
    private void sendPicByUri(Uri selectedImage) {
        // The URI is resolved to a file path through the DATA column; when the query returns no
        // cursor, the URI's own path is treated as a file path.
        Cursor cursor = getActivity().getContentResolver().query(selectedImage, null, null, null, null);
        String cantFindPictures = getResources().getString(R.string.cant_find_pictures);
        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // The path is null when the cursor has no row or lacks the DATA column.
            String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            // The literal string "null" is treated as missing, the same as a null path.
            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(getActivity(), cantFindPictures, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            sendPicture(picturePath);
        } else {
            // With no cursor, the URI path is taken as a file path, and the file must exist to be
            // sent.
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(getActivity(), cantFindPictures, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;

            }
            sendPicture(file.getAbsolutePath());
        }

    }

    private void sendPicture(final String filePath) {

    }

    /**
     * 上传相册图片到服务器
     */
    private void updatePhoto(Bitmap photo) {
        if (!Utils.isNetworkAvailable(getActivity())) {
            ToastUtil.showShort(getActivity(), "没有网络");
        } else {
            ((MainActivity) getActivity()).showLoadingWaitDialog();
            ((MainActivity) getActivity()).setLoadingWaitDialogText("上传图片...");
            Map<String, String> params = new HashMap<>();
            params.put("type", "edit");
            params.put("uid", PersonalInfo.getid());

            Log.i("CYCYCY", "saveUserIcon");
            NetClient.postForm("uploadPhoto2", params, photo, null, new NetClient.CallBack() {
                @Override
                public void onReceive(String response) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).hideLoadingWaitDialog();
                    }
                    // The loading dialog is hidden as soon as any response arrives, before the
                    // JSON is checked, unless the fragment has left its activity meanwhile.
                    Log.i("NET", "postimg+==" + response.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The same status check as the avatar upload: only "OK" counts as success,
                        // and its path goes into imgUrl.
                        if (TextUtils.equals("OK", jsonObject.optString("status"))) {
                            ToastUtil.showMessage("上传图片成功！");
                            imgUrl = jsonObject.optString("path");
                        } else {
                            ToastUtil.showMessage("上传图片失败！");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.showMessage("数据解析出错");
                    }
                }
            });
        }
    }

    /**
     * 使用当前系统时间作为在SD卡上创建存储饭误相机图片的文件名。 避免同一个文件名的不同文件出现混乱
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text, and the rest is the date and time to the second in the
        // default locale. Since this runs while the field is initialized, the time is the
        // fragment's creation time, with ".jpg" added.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }
}
