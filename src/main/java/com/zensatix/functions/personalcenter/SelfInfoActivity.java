/*
 * Shows a user's profile page and lets the user add a photo to it. onCreate sends a "getUserInfo"
 * request, and the shared response handler turns the JSON into photo, user, activity, shop and
 * coupon models that updateUserUI writes into the layout. Photos are laid out four to a row,
 * followed by an add tile that opens a popup for choosing between the camera and the gallery.
 * Either source is then sent to the system crop action, and the cropped bitmap is posted by
 * updatePhoto. A successful upload calls loadData again, so the whole page is rebuilt. The request
 * codes 20, 19 and 2 tell onActivityResult which of these stages has returned.
 */
package com.zensatix.functions.personalcenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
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
import android.view.ViewGroup.LayoutParams;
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
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.personalcenter.model.Coupon;
import com.zensatix.functions.personalcenter.model.UserImage;
import com.zensatix.functions.personalcenter.rank.CharmRankListActivity;
import com.zensatix.model.ActInfo;
import com.zensatix.model.BusInfo;
import com.zensatix.model.PersonalInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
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
 * Loading-dialog helpers, location getters and isFastDoubleClick come from DetailActivity. This
 * class is also the click listener for the views registered in findViews.
 */
public class SelfInfoActivity extends DetailActivity {
	
	/**
	 * Holds the trailing add tile from the last updateUserUI pass. onActivityResult writes the
	 * cropped preview into it, and the menu that leads there is opened only from this tile's click
	 * listener.
	 */
	private ImageView addImage;
	
	
	/**
	 * Replaced in onCreate by the "uid" intent extra, which names the profile being shown. gotoBus
	 * and gotoAct treat "" as no profile.
	 */
	private String uid = "";
	private String easemob = "";
	String nickname = "";
	private int aid =0;
	private int bid = 0;
	/**
	 * Holds the response's "follow" value, which defaults to "" when the key is absent.
	 */
	private String mFollow = "";
	/**
	 * One handler serves every loadData call, so the first load and each reload after an upload go
	 * through the same dialog and UI path.
	 */
	PHPJsonHttpResponseHandler jsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {

		@Override
		public void onStart() {
			showLoadingWaitDialog();
			setLoadingWaitDialogText("加载数据...");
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
			// Hides the dialog here as well as in onFinish, so the dialog is closed on this
			// failure path whatever the order of callbacks.
			hideLoadingWaitDialog();
			Log.i("CYLOG", "onFailure=" + statusCode);
			ToastUtil.showMessage("加载数据失败" + statusCode);
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			// The request asks for photoNum 7, so the server is asked for up to seven photos.
			List<UserImage> images = UserImage.set(response.optJSONArray("photos"));
			UserInfo user = UserInfo.setUser(response.optJSONObject("user"));
			ActInfo act = ActInfo.setAct(response.optJSONObject("lastAct"));
			JSONObject lastshop = response.optJSONObject("lastCollectShop");
			// Stays null when the response has no lastCollectShop, and updateUserUI then leaves
			// the shop card untouched.
			BusInfo bus = null;
			if (lastshop != null){
				bus = BusInfo.setBus(lastshop.optJSONObject("bus"));
			}
			user.coupon_total = response.optString("coupon_total");
			Coupon coupon = Coupon.setCoupon(response.optJSONObject("lastCoupon"));
			mFollow = response.optString("follow", "");
			// With no photos but an avatar, the avatar becomes the single photo. Without this the
			// grid loop never runs and no add tile would appear.
			if (images.size() == 0 && user != null && !TextUtils.isEmpty(user.uicon)){
				images.add(new UserImage(user.uicon));
			}
			TextView invite_rank = (TextView) findViewById(R.id.invite_rank);
			invite_rank.setText("目前排名第" + response.optString("inviteRank") + "位");
			updateUserUI(images, user, act , bus , coupon);
		}

	};
	private DisplayImageOptions options;
	private String imgUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self);
	    ((TextView) findViewById(R.id.titlebar_title)).setText("我的");
		// These options are shared by the photo grid, the avatar and the activity image: memory
		// and disk caching, EXIF-based rotation, and corners rounded with a radius of 10.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(10) 
).build();
		initLoadingWaitDialog(this);
		// Listeners are registered before the request starts, so the views respond even before any
		// data arrives.
		findViews(savedInstanceState); 
		uid = getIntent().getStringExtra("uid");
		loadData();
	}

	/**
	 * Only shows a toast when offline. Otherwise it sends the location, the viewed uid, the
	 * logged-in id as "owner" and the photo limit.
	 */
	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
		} else {
			ContentValues params = new ContentValues();
			params.put("latitude", getLatitude());
			params.put("longitude", getLongitude());
			params.put("uid", uid);
			params.put("owner", PersonalInfo.getid());
			params.put("photoNum", 7);
			NetClient.get("getUserInfo", params, jsonHttpResponseHandler);
		}
	}



	/** Adds an empty horizontal row of tiles to imgLayout and returns it. */
	private LinearLayout addRow(LinearLayout imgLayout) {
		LinearLayout row = new LinearLayout(this);
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		row.setOrientation(LinearLayout.HORIZONTAL);
		imgLayout.addView(row);
		return row;
	}

	/**
	 * Clears the grid first, so a reload after an upload rebuilds the tiles instead of adding a
	 * second set.
	 */
	private void updateUserUI(List<UserImage> images, UserInfo user, ActInfo act, BusInfo bus, Coupon coupon) {
		LinearLayout imgLayout = (LinearLayout) findViewById(R.id.person_imgs);
		imgLayout.removeAllViews();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int margin = getResources().getDimensionPixelSize(R.dimen.personal_image_margin);
		int NUM = 4; 
		int screenWidth = dm.widthPixels;
		int len = images.size();
		LinearLayout imgLinear = null;
		// Uses integer division before subtracting. For example, with 1080 px and a margin of 8:
		// 1080/4 = 270, minus 20 gives 250 px. Each tile then takes 250 + 16 = 266 px, and four
		// tiles take 1064 px, which fits in 1080.
		double imgWidth = screenWidth / NUM - 2.5 * margin;
		for (int i = 0; i < len; i ++){ 
			// Starts a new row at i = 0, 4, 8 and so on, so each row holds four tiles.
			if (i % NUM == 0){ 
				imgLinear = addRow(imgLayout);
			}
			ImageView image = (ImageView) LayoutInflater.from(this).inflate(R.layout.activity_personal_img, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)imgWidth, (int)imgWidth);
			params.setMargins(margin, margin, margin, margin);
			image.setLayoutParams(params);
			imgLinear.addView(image);
			ImageLoader.getInstance().displayImage(images.get(i).path, image, options);
			// Copied into a final local so that the click listener can open this photo's path in
			// ShowBigImage.
			final String uri = images.get(i).path;
			image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SelfInfoActivity.this, ShowBigImage.class);
					intent.putExtra("remotepath", uri);
					startActivity(intent);
				}
			});
			// The add tile is placed only after the last photo, in that photo's row, or in a new
			// row when that one is full. With an empty list no add tile appears, which is why a
			// lone user icon is added in onSuccess.
			if (i == len -1){
				addImage = (ImageView) LayoutInflater.from(this).inflate(R.layout.activity_personal_img, null);
				// Reuses the last photo's LayoutParams, so the add tile has the same size and
				// margins as a photo.
				addImage.setLayoutParams(params);
				addImage.setImageResource(R.drawable.add_photo);
				// With len = 4 the last row is full, so the add tile starts row two. With len = 5,
				// row two already holds photo five and the add tile goes next to it.
				if (len % NUM == 0){
					imgLinear = addRow(imgLayout);
				}
				imgLinear.addView(addImage);
				addImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						menu_press();
					}
				});
			}
		}
		
		// With a null user, the grid above is still built, but none of the text fields or cards
		// are touched.
		if (user != null){
			if (!TextUtils.isEmpty(user.nickname)){
				((TextView) findViewById(R.id.user_nickname)).setText(user.nickname);
				PersonalInfo.setNickname(user.nickname); //保存到本地
			}
			if (!TextUtils.isEmpty(user.uicon)){
				ImageView image = (ImageView) findViewById(R.id.user_icon);
				ImageLoader.getInstance().displayImage(user.uicon, image, options);
				PersonalInfo.setUicon(user.uicon);//保存到本地
			}
			TextView follow_total = (TextView) findViewById(R.id.follow_total);
			follow_total.setText("关注(" + user.follow_total + ")");
			TextView fans_total = (TextView) findViewById(R.id.fans_total);
			fans_total.setText("粉丝(" + user.fans_total + ")");
			TextView charm = (TextView) findViewById(R.id.charm);
			charm.setText(user.charm);
			TextView level = (TextView) findViewById(R.id.level);
			level.setText(user.level);
			((TextView) findViewById(R.id.user_id)).setText("ID:" + PersonalInfo.getid());
			TextView act_num = (TextView) findViewById(R.id.act_num);
			act_num.setText(user.join_total);
			TextView bus_num = (TextView) findViewById(R.id.bus_num);
			bus_num.setText(user.collect_total + "");
			// Hides the coupon card only when the total is exactly "0". Any other value fills the
			// card from the lastCoupon model.
			if ("0".equals(user.coupon_total)){
				findViewById(R.id.coupon_detail).setVisibility(View.GONE);
			} else {
				findViewById(R.id.coupon_detail).setVisibility(View.VISIBLE);
				TextView coupo_num = (TextView) findViewById(R.id.coupo_num);
				coupo_num.setText(user.coupon_total);
				TextView coupo_content = (TextView) findViewById(R.id.coupo_content);
				coupo_content.setText(coupon.title);
				TextView coupo_time = (TextView) findViewById(R.id.coupo_time);
				coupo_time.setText("开始时间：" + coupon.startTime + "\n结束时间：" + coupon.endTime);
				// Captured for the listener. An empty id shows a busy toast instead of opening
				// CouponActivity.
				final String cid = coupon.id;
				findViewById(R.id.coupon_detail).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if ("".equals(cid)){
							ToastUtil.showMessage("服务器正忙");
						} else {
							startActivity(new Intent(SelfInfoActivity.this, CouponActivity.class).putExtra("cid", cid));
						}
						
					}
				});
			}
			Log.i("CYLOG", "user.intro = " + user.intro);
			Log.i("CYLOG", "user.hobby = " + user.hobby);
			((TextView) findViewById(R.id.person_intro).findViewWithTag("txt")).setText((user.intro != null && !"".equals(user.intro)) ? user.intro : "这家伙什么都没写~");
			((TextView) findViewById(R.id.person_hobby).findViewWithTag("txt")).setText((user.hobby != null && !"".equals(user.hobby)) ? user.hobby : "这家伙什么都没写~");
			((TextView) findViewById(R.id.person_school).findViewWithTag("txt")).setText((user.school != null && !"".equals(user.school)) ? user.school : "这家伙什么都没写~");
			((TextView) findViewById(R.id.person_company).findViewWithTag("txt")).setText((user.company != null && !"".equals(user.company)) ? user.company : "这家伙什么都没写~");
			// Visibility is only ever set to VISIBLE here, so when build_total is "0" or "", the
			// card keeps whatever visibility the layout gives it.
			if (act != null && !"0".equals(user.build_total) && !"".equals(user.build_total)){ //创建的活动数量为0 不显示最后参加的活动
				findViewById(R.id.act_detail).setVisibility(View.VISIBLE);
				ImageView image = (ImageView) findViewById(R.id.act_img);
				if (!TextUtils.isEmpty(act.act_pic)){
					ImageLoader.getInstance().displayImage(act.act_pic, image, options);
				}
				TextView act_name = (TextView) findViewById(R.id.act_name);
				act_name.setText(act.title);
				TextView act_time = (TextView) findViewById(R.id.act_time);
				act_time.setText(act.act_time);
				TextView act_club = (TextView) findViewById(R.id.act_club);
				act_club.setText(act.shop_name);
			}
			// The shop card needs both a parsed bus and a collect total other than "0". Otherwise
			// its layout visibility is left unchanged.
			if (bus != null && !"0".equals(user.collect_total)){	//收藏的店家的数量为0 不显示最后收藏的店家
				findViewById(R.id.bus_detail).setVisibility(View.VISIBLE);
				TextView bus_name = (TextView) findViewById(R.id.bus_name);
				bus_name.setText(bus.name);
				TextView bus_regions = (TextView) findViewById(R.id.bus_regions);
				bus_regions.setText(bus.address);
			}
		}
	}
	

	/**
	 * isFastDoubleClick drops rapid repeat taps, so one tap cannot start the same activity twice.
	 */
	@Override
	public void onClick(View v) {
		if (!isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.titlebar_back:
				finish();
				break;
			case R.id.follow_total: // 关注
				gotoFollow();
				break;
			case R.id.fans_total: // 粉丝
				gotoFans();
				break;
			case R.id.charm_level:  //等级
				gotoRank();
				break;
			case R.id.bus_detail: 	//收藏
				gotoBus();
				break;
			case R.id.act_detail: 	//参与
				gotoAct();
				break;
			}
		}
	}

	/**
	 * Passes only a list type and a title, with no uid; the same holds for gotoFollow.
	 */
	private void gotoFans() {
		startActivity(new Intent(this, UserListActivity.class).putExtra("type", UserListActivity.TYPE_USER_LIST_FANS).putExtra("title", "粉丝"));
	}

	private void gotoFollow() {
		startActivity(new Intent(this, UserListActivity.class).putExtra("type", UserListActivity.TYPE_USER_LIST_FOLLOW).putExtra("title", "关注"));
	}
	private void gotoBus() {
		// An empty uid shows the busy toast instead of opening the collected-shops list; gotoAct
		// does the same for the activity history.
		if ("".equals(uid)){
			ToastUtil.showMessage("服务器正忙");
		} else {
			startActivity(new Intent(this, CollectBusActivity.class).putExtra("uid", uid));
		}
	}

	private void gotoAct() {
		if ("".equals(uid)){
			ToastUtil.showMessage("服务器正忙");
		} else {
			startActivity(new Intent(this, HistoryActActivity.class).putExtra("uid", uid));
		}
	}

	private void gotoRank() {
		startActivity(new Intent(this, CharmRankListActivity.class));
	}


	/**
	 * Registers this activity as the listener for the six views that onClick switches on. The
	 * title-bar button only gets its text here.
	 */
	protected void findViews(Bundle savedInstanceState) {	
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.charm_level).setOnClickListener(this);
		findViewById(R.id.bus_detail).setOnClickListener(this);
		findViewById(R.id.act_detail).setOnClickListener(this);
		findViewById(R.id.follow_total).setOnClickListener(this);
		findViewById(R.id.fans_total).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_button)).setText("秀一下");
	}
	
	/**
	 * The three request codes (20, 19 and 2) are distinct, so onActivityResult can tell camera,
	 * gallery and crop results apart.
	 */
	public static final int REQUEST_CODE_CAMERA = 20;
	public static final int REQUEST_CODE_LOCAL = 19;
	private static final int RESULT_REQUEST_CODE = 2;
	private PopupWindow menuWindow;
	private LayoutInflater inflater;
	private View layout;
	private TextView photo_album;
	private TextView photo_take;
	private TextView photo_cancel;
	/**
	 * Built when the activity is constructed, using the fixed name from getPhotoFileName. Every
	 * capture therefore writes to the same file under NetClient.ALBUM_PATH.
	 */
	private File cameraFile = new File(NetClient.ALBUM_PATH,
			getPhotoFileName());
	private boolean menu_display = false;

	
	/**
	 * Each call inflates a new popup. Making it focusable and outside-touchable, with a background
	 * drawable, lets a tap outside dismiss it. Choosing an option dismisses the popup before
	 * starting the picker.
	 */
	public void menu_press() {
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.photo_menu2, null);
		menuWindow = new PopupWindow(layout,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		menuWindow.setFocusable(true);
		menuWindow.setOutsideTouchable(true);
		menuWindow.setBackgroundDrawable(getDrawable());
		menuWindow.update();
		// Anchored to the root view with id layout, centred, and shifted 50 px down.
		menuWindow.showAtLocation((View) findViewById(R.id.layout),
				Gravity.CENTER, 0, 50);

		photo_album = (TextView) layout.findViewById(R.id.photo_album);
		photo_take = (TextView) layout.findViewById(R.id.photo_take);
		photo_cancel = (TextView) layout.findViewById(R.id.photo_cancel);
		// Hides the cancel entry, so the popup can be closed only by an outside tap or by picking
		// an option.
		photo_cancel.setVisibility(View.GONE);
		photo_take.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuWindow.dismiss();
				menu_display = false;
				selectPicFromCamera();
			}
		});
		photo_album.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuWindow.dismiss();
				menu_display = false;
				selectPicFromLocal();
			}
		});

		menu_display = true;
	}

	/**
	 * A transparent oval whose only role is to be the popup's background.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}

	/**
	 * 照相获取图片
	 */
	public void selectPicFromCamera() {
		// Without external storage the camera has nowhere to write cameraFile, so the method stops
		// after a toast.
		if (!CommonUtils.isExitsSdcard()) {
			String sdCardMissing = getResources().getString(R.string.sd_card_does_not_exist);
			Toast.makeText(getApplicationContext(), sdCardMissing, Toast.LENGTH_SHORT).show();
			return;
		}
		Log.i("photo", "selectPicFromCamera cameraFile:" + cameraFile);
		// Because EXTRA_OUTPUT is set, the camera writes to cameraFile. For that reason the camera
		// branch of onActivityResult reads the file rather than the returned intent.
		startActivityForResult(
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
						.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(cameraFile)), REQUEST_CODE_CAMERA);
	}

	/**
	* 选择图片库图片
	*/
	public void selectPicFromLocal() {
		Intent intent;
		// Below API 19 it uses GET_CONTENT filtered to images; from 19 on it picks from the
		// external image store.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, REQUEST_CODE_LOCAL);
	}
	
	/**
	 * Returns a fixed name, so every capture reuses the same cache file.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return "IMG_YDHB_cache.jpg";
	}
	/**
	 * Keeps the cropped bitmap wrapped for display in the add tile.
	 */
	Drawable drawable;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results fall through, so nothing changes and no upload starts.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_CAMERA) { // 拍照返回，进入裁剪
				Log.i("photo", "cameraFile:" + cameraFile);
				// The crop starts only if the camera actually wrote the file.
				if (cameraFile != null && cameraFile.exists()) {
					startPhotoZoom(Uri.fromFile(cameraFile));
				}
			}

			if (requestCode == REQUEST_CODE_LOCAL) { // 本地图片返回，进入裁剪
				if (data != null){
					startPhotoZoom(data.getData());
				}
			}
			
			// The crop was asked to return data, so the bitmap arrives in the "data" extra and is
			// shown in the add tile at once, before the upload finishes.
			if (requestCode == RESULT_REQUEST_CODE){
				if (data != null){
		            Bundle extras = data.getExtras();
		            if (extras != null && extras.getParcelable("data") != null) {
		                Bitmap photo = extras.getParcelable("data");
		                drawable = new BitmapDrawable(getResources() ,photo);
		                addImage.setImageDrawable(drawable);
		                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		                photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
	            		try {
							outStream.flush();
							outStream.close();
							// Runs only if flush and close succeed. An IOException skips the
							// upload.
							updatePhoto(photo);
						} catch (IOException e) {
							e.printStackTrace();
						}
		            }

					// Also handles a crop result that carries a URI, resolving it through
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
     * 裁剪图片方法实现
     */
    public void startPhotoZoom(Uri uri) {
        // Asks for a square crop scaled to 340×340, returned as bitmap data in extras under
        // RESULT_REQUEST_CODE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 设置输出的尺寸
        intent.putExtra("outputX", 340);
        intent.putExtra("outputY", 340);
        
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column. When the query
	 * returns no cursor, the URI's own path is treated as a file instead.
	 */
	private void sendPicByUri(Uri selectedImage) {
		Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
		String cantFindPictures = getResources().getString(R.string.cant_find_pictures);
		if (cursor != null) {
			boolean hasRow = cursor.moveToFirst();
	        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);  
	        // Guards against an empty cursor and a missing DATA column, turning either case into a
	        // null path.
	        String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;  
	        cursor.close();  
	        cursor = null;  
	        
			// The literal text "null" is treated like a missing path.
			if (picturePath == null || picturePath.equals("null")) {
				Toast toast = Toast.makeText(this, cantFindPictures, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			sendPicture(picturePath);
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				Toast toast = Toast.makeText(this, cantFindPictures, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show(); 
				return;

			}
			sendPicture(file.getAbsolutePath());
		}

	}

	private void sendPicture(String filePath) {

	}
	/**
	 * Posts the bitmap as a form to "uploadPhoto2" with type "edit" and the logged-in id. The
	 * callback closes the dialog before parsing the reply.
	 */
	private void updatePhoto(Bitmap photo) {
		if (!Utils.isNetworkAvailable(this)){
			ToastUtil.showShort(this, "没有网络");
		} else {
			showLoadingWaitDialog();
			setLoadingWaitDialogText("上传图片...");
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "edit");
			params.put("uid", PersonalInfo.getid());
			NetClient.postForm("uploadPhoto2", params, photo, null, new NetClient.CallBack() {
				
				@Override
				public void onReceive(String result) {
					hideLoadingWaitDialog();
					Log.i("NET", "postimg+==" + result.toString());
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Only a status of exactly "OK" counts as success. Any other status, or a
						// missing one, shows the failure toast.
						if (TextUtils.equals("OK", jsonObject.optString("status"))){
							ToastUtil.showMessage("上传图片成功！");
							imgUrl = jsonObject.optString("path");
							// Reloading rebuilds the grid from the server, which replaces the
							// local preview shown in addImage.
							loadData();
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
}
