/*
 * Collects the second registration step (nickname, gender, birthday and an optional avatar), posts
 * it to the "userRegister" endpoint and opens the login screen on success. Every tappable view
 * routes through onClick, which ignores fast double taps and dispatches to the gender, birthday,
 * avatar-menu or submit handlers. The avatar path is a chain of activity results: a camera or
 * gallery pick leads to a crop request, and the cropped bitmap is shown and uploaded through
 * saveUserIcon. The server path that upload returns is kept in imgUrl. goToRegister reads imgUrl,
 * mGenger and mBirthday when it builds the request.
 */
package com.zensatix.functions.personalcenter.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.utils.CommonUtils;
import com.zensatix.common.BaseActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.StartActivity;
import com.zensatix.functions.personalcenter.view.DatePickDialogUtil;
import com.zensatix.model.PersonalInfo;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStep2Activity extends BaseActivity {

	TextView nickname_txt;
	private String pattern = "[a-zA-Z0-9]{4,16}";

	/**
	 * True means female. Only setFemale writes it, and it is sent as sex "1" for true and "0" for
	 * false. findViews overwrites the initial true with false, so the form starts as male.
	 */
	private boolean mGenger = true;
	/**
	 * Default shown in the birthday row at start, and restored at submit time when that row's text
	 * is empty.
	 */
	private String mBirthday = "1982-01-01";

	/**
	 * Server path of the uploaded avatar, set only by a successful upload response. Empty means no
	 * avatar: the photo menu then hides its remove option, and submitting asks for confirmation
	 * first.
	 */
	private String imgUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalcenter_account_register2);
		// findViews must run after setContentView because it looks up views in that layout.
		findViews(savedInstanceState);
		initLoadingWaitDialog(this);
	}

	protected void findViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.titlebar_title)).setText("注册");
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.button_reg).setOnClickListener(this);
		findViewById(R.id.personal_info_edit).setOnClickListener(this);

		nickname_txt = (TextView) findViewById(R.id.nickname_txt);

		findViewById(R.id.gender_male).setOnClickListener(this);
		findViewById(R.id.gender_female).setOnClickListener(this);
		findViewById(R.id.birthday_container).setOnClickListener(this);
		
		// Keeps the selected view and mGenger in agreement from the first frame.
		setFemale(false);
		getTextView(R.id.birthday_container).setText(mBirthday);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before the double-click check, so it closes even when the tap
		// itself is ignored.
		hideSoftInputFromWindow(v);
		if (!isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.titlebar_back:
				// CLEAR_TOP removes any activities above an existing StartActivity in the task,
				// rather than only finishing this screen.
				Intent intent = new Intent(this, StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.personal_info_edit:
				menu_press();
				break;
			case R.id.gender_male:
				setFemale(false);
				break;
			case R.id.gender_female:
				setFemale(true);
				break;
			case R.id.button_reg:
				goToRegister();
				break;
			case R.id.birthday_container:
				setBirthday();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Keeps the two gender views mutually exclusive and mirrors the choice in mGenger.
	 */
	private void setFemale(boolean female){
		if(female)
		{
			findViewById(R.id.gender_male).setSelected(false);
			findViewById(R.id.gender_female).setSelected(true);
		}
		else
		{
			findViewById(R.id.gender_male).setSelected(true);
			findViewById(R.id.gender_female).setSelected(false);
		}
		mGenger = female;
	}
	
	private void setBirthday(){
		// The dialog starts at mBirthday and writes the chosen date into the row's text view.
		// mBirthday itself is refreshed from that text only in goToRegister.
		DatePickDialogUtil dateTimePicKDialog = new DatePickDialogUtil(RegisterStep2Activity.this, mBirthday);
		dateTimePicKDialog.dateTimePicKDialog(getTextView(R.id.birthday_container));
	}

	private TextView getTextView(int id) {
		// Rows such as birthday_container keep their text in a child tagged "txt". The cast result
		// is null if the row has no such child.
		return (TextView) findViewById(id).findViewWithTag("txt");
	}

	private boolean menu_display = false;
	private PopupWindow menuWindow;
	private LayoutInflater inflater;
	private View layout;

	/**
	 * Builds a new popup on every call, 80% of the screen width (a 1080px-wide screen gives
	 * 864px), and centres it 50px down over the R.id.layout view.
	 */
	public void menu_press() {
		inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.photo_menu2, null);
		DisplayMetrics dm = new DisplayMetrics();   
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);   
		int screenWidth = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		menuWindow = new PopupWindow(layout, (int) (screenWidth*0.8), LayoutParams.WRAP_CONTENT);
		menuWindow.setFocusable(true);
		// Focus plus outside-touch, together with the background from getDrawable, let a tap
		// outside dismiss the popup.
		menuWindow.setOutsideTouchable(true);
		menuWindow.setBackgroundDrawable(getDrawable());
		menuWindow.update();
		View create_photo = findViewById(R.id.create_photo);
		menuWindow.showAtLocation((View) findViewById(R.id.layout), Gravity.CENTER, 0, 50);
		photo_album = (TextView) layout.findViewById(R.id.photo_album);
		photo_take = (TextView) layout.findViewById(R.id.photo_take);
		photo_cancel = (TextView) layout.findViewById(R.id.photo_cancel);
		// The remove option is offered only once an avatar has been uploaded.
		if(TextUtils.isEmpty(imgUrl)){
			photo_cancel.setVisibility(View.GONE);
		}else{
			photo_cancel.setVisibility(View.VISIBLE);
		}
		photo_take.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menuWindow.dismiss();
				menu_display = false;
				selectPicFromCamera();
			}
		});
		photo_album.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menuWindow.dismiss();
				menu_display = false;
				selectPicFromLocal();
			}
		});
		photo_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menuWindow.dismiss();
				// Only clears local state and restores the placeholder. The next submit will ask
				// for confirmation again.
				imgUrl = "";
				((ImageView)findViewById(R.id.user_icon)).setImageResource(R.drawable.add_photo);
			}
		});
		menu_display = true;
	}

	/**
	 * 注册操作
	 */
	private void goToRegister(){
		// 判断网络情况
		if (!Utils.isNetworkAvailable(this))
		{
			ToastUtil.showShort(this, "没有网络");
			return;
		}
		// Length is counted in UTF-16 units: "A" is rejected, and a three-character Chinese name
		// passes the 2–10 range.
		final String nickname = nickname_txt.getText().toString();

		if(TextUtils.isEmpty(nickname)){
			ToastUtil.showMessage("昵称不能为空");
		}else if(nickname.length()<2 || nickname.length()>10){
			ToastUtil.showMessage("昵称长度为2 - 10 个字符");
		}else if(imgUrl==null || "".equals(imgUrl)){
			// "继续注册" sends exactly the same request as the final branch. "返回填写" only closes the
			// dialog.
			new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("你的头像还没上传哦~~~").setIcon(android.R.drawable.ic_dialog_info)//设置标题的图片   
			.setPositiveButton("继续注册",new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mBirthday = getTextView(R.id.birthday_container).getText().toString();
					if("".equals(mBirthday)){
						mBirthday = "1982-01-01";
					}
					ContentValues params = new ContentValues();
					// imgUrl is not part of this request. The avatar goes only through the
					// separate saveUserIcon upload, which carries the same uid.
					params.put("step", 2);
					params.put("uid", PersonalInfo.getid());
					params.put("sex", (mGenger?"1":"0"));
					params.put("nickname", nickname);
					params.put("birthday", mBirthday);
					NetClient.post("userRegister", params, mJsonHttpResponseHandler);
				}
			}).setNegativeButton("返回填写",null).show();
		}else {
			mBirthday = getTextView(R.id.birthday_container).getText().toString();
			if("".equals(mBirthday)){
				mBirthday = "1982-01-01";
			}
			ContentValues params = new ContentValues();
			params.put("step", 2);
			params.put("uid", PersonalInfo.getid());
			params.put("sex", (mGenger?"1":"0"));
			params.put("nickname", nickname);
			params.put("birthday", mBirthday);
			NetClient.post("userRegister", params, mJsonHttpResponseHandler);
		}

	}

	/**
	 * Shared by both submit branches. onStart shows the wait dialog, onFinish hides it, failures
	 * toast the server text and success moves on to login.
	 */
	protected PHPJsonHttpResponseHandler mJsonHttpResponseHandler = new PHPJsonHttpResponseHandler() {

		@Override
		public void onStart() {
			showLoadingWaitDialog();
			setLoadingWaitDialogText("登录中...");
		};
		
		@Override
		public void onFinish() {
			hideLoadingWaitDialog();
		}
		
		public void onFailure(int statusCode, String responseString) {
			// The "" prefix makes a null response show as the text "null" instead of throwing.
			ToastUtil.showMessage("" + responseString);
		};

		@Override
		public void onSuccess(int status, JSONObject jsonObject) {
			loginSuccess(jsonObject);
		}

	};

	/**
	 * The response body is not inspected. finish() removes this screen from the back stack, so
	 * Back from login does not return here.
	 */
	private void loginSuccess(JSONObject jsonObject){
		startActivity(new Intent(this,LoginActivity.class));
		finish();
	}

	private Drawable getDrawable()
	{
		// The paint is transparent, so the drawable draws nothing visible.
		ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape()); 
		bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));  

		return bgdrawable;
	}

	private TextView photo_album;
	private TextView photo_take;
	private TextView photo_cancel;
	/**
	 * These and RESULT_REQUEST_CODE (2) are all matched in the same onActivityResult, so their
	 * values must stay distinct.
	 */
	public static final int REQUEST_CODE_LOCAL = 19;
	public static final int REQUEST_CODE_CAMERA = 20;

	/**
	 * 照相获取图片
	 */
	public void selectPicFromCamera() {
		// The camera writes into cameraFile under NetClient.ALBUM_PATH, so external storage must
		// be present.
		if (!CommonUtils.isExitsSdcard()) {
			String sdCardMissing = getResources().getString(R.string.sd_card_does_not_exist);
			Toast.makeText(getApplicationContext(), sdCardMissing, Toast.LENGTH_SHORT).show();
			return;
		}
		Log.i("photo", "selectPicFromCamera cameraFile:"+cameraFile);
		// With EXTRA_OUTPUT the camera writes into cameraFile, and onActivityResult reads that
		// file rather than the result intent.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), REQUEST_CODE_CAMERA);
	}

	/**
	 * 选择图库图片
	 */
	@SuppressLint("NewApi")
	public void selectPicFromLocal() {
		Intent intent;
		// Below API 19 this is a generic GET_CONTENT for any image type. From 19 on it is a pick
		// from MediaStore external images, which returns a content URI.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");

		} else {
			intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, REQUEST_CODE_LOCAL);
	}

	/**
	 * Returns a constant name, so each capture overwrites the same cache file.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return "IMG_YDHB_cache.jpg";
	}

	/**
	 * Built while the activity object is constructed, so NetClient.ALBUM_PATH must already hold
	 * its value by then.
	 */
	private File cameraFile = new File(NetClient.ALBUM_PATH, getPhotoFileName());

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results from all three requests are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_CAMERA) { // 拍照返回，进行裁剪
				Log.i("photo", "cameraFile:"+cameraFile);
				// Skips cropping when the camera produced no file.
				if (cameraFile != null && cameraFile.exists()){
					startPhotoZoom(Uri.fromFile(cameraFile));
				}

			}

			if (requestCode == REQUEST_CODE_LOCAL) { // 图库返回，进行裁剪
				if (data != null) {
					startPhotoZoom(data.getData());
				}
			}
			// Because the crop request sets return-data, the cropped bitmap arrives in the extras
			// under "data". It is displayed, then uploaded.
			if (requestCode == RESULT_REQUEST_CODE) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = extras.getParcelable("data");
						Drawable drawable = new BitmapDrawable(getResources(), photo);
						ImageView imageView = (ImageView) findViewById(R.id.user_icon);
						imageView.setImageDrawable(drawable);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
						// updatePhoto runs only if flushing and closing the stream succeed.
						try {
							out.flush();
							out.close();
							updatePhoto(photo);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// A crop result may also carry a URI. If so, it is resolved through
					// sendPicByUri.
					Uri selectedImage = data.getData();
					Log.i("CYLOG", "selectedImage="+selectedImage);
					if (selectedImage != null) {
						sendPicByUri(selectedImage);
					}
				}
			}
		}
	}

	/**
	 * Sends a form upload with type "edit" and the uid. A status of "OK" stores the returned
	 * "path" in imgUrl. Any other status or a JSON error leaves imgUrl unchanged, so submitting
	 * still warns that no avatar is set.
	 */
	private void updatePhoto(Bitmap photo) {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			((TextView)findViewById(android.R.id.empty)).setText("没有网络");
		}
		else
		{
			// The wait dialog is hidden in onReceive, so it stays up until the upload callback
			// arrives.
			showLoadingWaitDialog();
			setLoadingWaitDialogText("上传图片...");
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "edit");
			params.put("uid", PersonalInfo.getid());
			Log.i("CYCYCY", "saveUserIcon");
			NetClient.postForm("saveUserIcon", params, photo, null, new NetClient.CallBack() {

				@Override
				public void onReceive(String text) {
					hideLoadingWaitDialog();
					Log.i("CYCYCY", "上传头像="+text);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(text);
						if(TextUtils.equals("OK", jsonObject.optString("status"))){
							ToastUtil.showMessage("上传头像成功！");
							imgUrl = jsonObject.optString("path");
						}else{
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

	public void startPhotoZoom(Uri uri) {
		// Uses the platform crop action with a 1:1 aspect ratio and 340x340 output. Its result
		// comes back under RESULT_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 340);
		intent.putExtra("outputY", 340);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * 根据图库图片uri发送图片
	 * 
	 * @param selectedImage
	 */
	private void sendPicByUri(Uri selectedImage) {
		// With a cursor, the file path comes from the DATA column of the first row, and the text
		// "null" counts as missing. Without a cursor, the URI's path is treated as a file path.
		// Either way, a missing picture shows a centred toast and stops.
		Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
		String cantFindPictures = getResources().getString(R.string.cant_find_pictures);
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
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
	 * Request code for the crop result, compared in onActivityResult alongside REQUEST_CODE_LOCAL
	 * and REQUEST_CODE_CAMERA.
	 */
	private static final int RESULT_REQUEST_CODE = 2;

}
