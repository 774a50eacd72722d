/*
 * Lets the signed-in user edit their profile. On start it wires every row's click listener and
 * fetches the profile with getUserInfo, and the reply fills mOwner and each row's "txt"-tagged
 * text view. Text, date and number dialogs then write their results either into those row views or
 * into mHeight/mWeight. Save reads them back, checks height and weight, and sends modifyUserInfo.
 * The avatar flows from a popup menu to the camera or gallery, then through the crop activity, and
 * the cropped bitmap is shown and uploaded with saveUserIcon; a separate button applies for or
 * cancels coach status.
 */
package com.zensatix.functions.personalcenter;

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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.create.view.NumberPickerDialog;
import com.zensatix.functions.personalcenter.model.UserImage;
import com.zensatix.functions.personalcenter.view.DatePickDialogUtil;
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
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoEditorActivity extends DetailActivity implements NumberPickerDialog.OnMyNumberSetListener {

	/**
	 * Profile parsed from the getUserInfo reply; stays null until that request succeeds, so
	 * updateUI returns early before then and beOrNotCoash treats null as "not a coach".
	 */
	private UserInfo					mOwner;
	/**
	 * Mode values handed to NumberPickerDialog and echoed back to onNumberSet, which uses them to
	 * tell whether the picked number is a height or a weight.
	 */
	private static final int			NUMSET_MODE_HEIGHT	= 0x1;
	private static final int			NUMSET_MODE_WEIGHT	= 0x2;
	/**
	 * Request code for the crop activity, distinct from the coach (14), gallery (19) and camera
	 * (20) codes handled in onActivityResult.
	 */
	private static final int			RESULT_REQUEST_CODE	= 2;
	/**
	 * Kept as strings because NumberPickerDialog takes and returns text; "0" stands for unset, and
	 * every path that could leave them empty turns "" back into "0" before they are parsed at save
	 * time.
	 */
	private String						mHeight				= "0", mWeight = "0";
	/**
	 * Starting date for the date picker until updateUI replaces it with the loaded profile's
	 * birthday.
	 */
	private String						mBirthday			= "1982-01-01";
	private PopupWindow					menuWindow;									// 弹出框
	private TextView					photo_album, photo_take, photo_cancel;
	public static final int				REQUEST_CODE_COASH	= 14;
	public static final int				REQUEST_CODE_LOCAL	= 19;
	public static final int				REQUEST_CODE_CAMERA	= 20;
	private View						layout;
	private LayoutInflater				inflater;
	/**
	 * Server path of the avatar uploaded in this session; while it is empty the popup menu hides
	 * its cancel entry.
	 */
	private String						imgUrl				= "";
	/**
	 * Capture target for the camera intent, built at field initialisation; since getPhotoFileName
	 * returns a fixed name, each capture overwrites the same file.
	 */
	private File						cameraFile			= new File(NetClient.ALBUM_PATH, getPhotoFileName());
	private boolean						menu_display		= false;
	/**
	 * Image loader options: memory and disk caching, EXIF orientation honoured, corners rounded
	 * with radius 10.
	 */
	private DisplayImageOptions			mOptions;
	private TextView					gender_female;
	private TextView					gender_male;
	/**
	 * Last cropped avatar as a drawable; shown in user_icon and logged after the upload reply.
	 */
	Drawable							drawable;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editpersonalinfo);
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(10)).build();
		// The loading dialog must exist before findViews, because findViews starts the profile
		// request whose handler hides this dialog.
		initLoadingWaitDialog(this);
		findViews(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// The DetailActivity guard drops rapid repeated taps, so a double tap cannot send two save
		// requests or open two dialogs.
		if (!isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.titlebar_back:
				finish();
				break;
			case R.id.titlebar_edit:
				modifyUserInfo();
				break;
			case R.id.create_intro:
				// Passing "" means the edit dialog always opens blank rather than prefilled with
				// the row's current text.
				setInfo(findViewById(R.id.create_intro), "");
				break;
			case R.id.user_add:
				addIcon();
				break;
			case R.id.gender_male:
				tabSelect("male");
				break;
			case R.id.gender_female:
				tabSelect("female");
				break;
			case R.id.create_birthday:
				setBirthday();
				break;
			case R.id.create_height:
				setHeight();
				break;
			case R.id.create_weight:
				setWeight();
				break;
			case R.id.create_hobby:
				setInfo(findViewById(R.id.create_hobby), "");
				break;
			case R.id.create_school:
				setInfo(findViewById(R.id.create_school), "");
				break;
			case R.id.create_company:
				setInfo(findViewById(R.id.create_company), "");
				break;
			case R.id.button_coash:
				beOrNotCoash();
				break;

			}
		}
	}
	
	/**
	 * Two-button gender toggle: only the exact string "male" selects male, any other value selects
	 * female. The selected state set here is what modifyUserInfo later reads to send "sex".
	 */
	public void tabSelect(String gender){

		
		if(gender.equals("male")){
			gender_female.setSelected(false);
			gender_male.setSelected(true);
			gender_female.setTextColor(getResources().getColor(R.color.theme_color));
			gender_male.setTextColor(getResources().getColor(R.color.white));

		}else{
			gender_male.setSelected(false);
			gender_female.setSelected(true);
			gender_male.setTextColor(getResources().getColor(R.color.theme_color));
			gender_female.setTextColor(getResources().getColor(R.color.white));

		}
		
	}

	private void addIcon() {
		
		menu_press();

	}

	/**
	 * Transparent oval used as the popup's background, so the window has a non-null background
	 * while showing nothing behind the menu.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}

	/**
	 * A coach ("1") cancels on the server, then sets "0" locally and refreshes the button.
	 * Otherwise, also before the profile has loaded, the apply screen opens, and a successful
	 * result reloads the profile.
	 */
	private void beOrNotCoash() {
		// A null mOwner counts as not a coach, so before the profile arrives the tap opens the
		// apply screen.
		boolean isCoash = mOwner != null && TextUtils.equals("1", mOwner.isCoach);
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			return;
		} else if (isCoash) {
			ContentValues params = new ContentValues();
			params.put("uid", PersonalInfo.getid());
			NetClient.get("cancelCoach", params, new PHPJsonHttpResponseHandler() {
				@Override
				public void onStart() {
					showLoadingWaitDialog();
					setLoadingWaitDialogText("取消成为教练中...");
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
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					ToastUtil.showMessage("取消成为教练失败:" + statusCode);
				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					ToastUtil.showMessage("取消成为教练成功");
					// Only the local copy changes; updateUI then flips the button text without
					// reloading the profile.
					mOwner.isCoach = "0";
					updateUI();
				}
			});
		} else {
			// The reply comes back to onActivityResult under REQUEST_CODE_COASH, where RESULT_OK
			// triggers loadData.
			startActivityForResult(new Intent(this, ApplyCoashActivity.class), REQUEST_CODE_COASH);
		}
	}

	private void setWeight() {
		// Guarantees the picker receives numeric text as its start value.
		if ("".equals(mWeight)) {
			mWeight = "0";
		}
		new NumberPickerDialog(this, this, mWeight, NUMSET_MODE_WEIGHT).show();
	}

	private void setHeight() {
		if ("".equals(mHeight)) {
			mHeight = "0";
		}
		new NumberPickerDialog(this, this, mHeight, NUMSET_MODE_HEIGHT).show();
	}

	private void setBirthday() {
		// The picker starts from mBirthday and writes the chosen date straight into the birthday
		// row's text view, which is what modifyUserInfo reads; mBirthday itself is not updated
		// here.
		DatePickDialogUtil dateTimePicKDialog = new DatePickDialogUtil(this, mBirthday);
		dateTimePicKDialog.dateTimePicKDialog(getTextView(R.id.create_birthday));
	}

	private void modifyUserInfo() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			return;
		} else {
			// Values come from each row's "txt" child, so whatever setInfo or updateUI last wrote
			// there is what gets sent.
			String nickname = getText(findViewById(R.id.create_nickname));
			String birthday = getText(findViewById(R.id.create_birthday));
			String intro = getText(findViewById(R.id.create_intro));
			String hobby = getText(findViewById(R.id.create_hobby));
			String school = getText(findViewById(R.id.create_school));
			String company = getText(findViewById(R.id.create_company));

			// mHeight and mWeight must hold integer text at this point; Integer.parseInt throws
			// NumberFormatException on anything else, such as a decimal value.
			int height = Integer.parseInt(mHeight);
			int weight = Integer.parseInt(mWeight);

			// Both bounds are exclusive: heights 31 to 199 and weights 51 to 499 pass. For
			// example, a height of 30 or 200 shows the toast and returns before any request is
			// built.
			if (height >= 200 || height <= 30) {
				ToastUtil.showMessage("身高为30 - 200 之间");
				return;
			}
			if (weight >= 500 || weight <= 50) {
				ToastUtil.showMessage("体重为50 - 300 之间");
				return;
			}

			// Empty text fields are left out of the request, while height and weight are always
			// included.
			ContentValues params = new ContentValues();
			params.put("uid", PersonalInfo.getid());
			if (!TextUtils.isEmpty(nickname)) {
				params.put("nickname", nickname);
			}
			if (!TextUtils.isEmpty(birthday)) {
				params.put("birthday", birthday);
			}
			params.put("height", mHeight);
			params.put("weight", mWeight);
			if (!TextUtils.isEmpty(intro)) {
				params.put("intro", intro);
			}
			if (!TextUtils.isEmpty(hobby)) {
				params.put("hobby", hobby);
			}
			if (!TextUtils.isEmpty(school)) {
				params.put("school", school);
			}
			if (!TextUtils.isEmpty(company)) {
				params.put("company", company);
			}
			// "sex" is sent only when one of the buttons is selected: 1 for female, 0 for male,
			// matching the load-time mapping where sex 0 selects male.
			if (gender_male.isSelected() || gender_female.isSelected()) {
				params.put("sex", gender_female.isSelected() ? 1 : 0);
			}

			NetClient.get("modifyUserInfo", params, new PHPJsonHttpResponseHandler() {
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
				public void onSuccess(int statusCode, JSONObject response) {
					ToastUtil.showMessage("保存成功");
					// A successful save closes the screen; mOwner is not updated locally.
					finish();
				}
			});
		}
	}

	private void setInfo(View parent, final String originTxt) {
		// Every editable row is a container whose children carry the tags "txt" (the value) and
		// "hint" (the label); setInfo, writeInfo, getText, setText and getTextView all depend on
		// that layout.
		final TextView textView = (TextView) parent.findViewWithTag("txt");
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final EditText editText = (EditText) inflater.inflate(R.layout.dialog_edittext_edit, null);
		// The hint is built from the row's own label text plus the length note.
		editText.setHint(((TextView) parent.findViewWithTag("hint")).getText().toString() + "(40个字符限制)");
		editText.setText(originTxt);
		new AlertDialog.Builder(this).setTitle("请输入").setIcon(android.R.drawable.ic_dialog_info).setView(editText).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Input is trimmed; if nothing is left, the row shows "未填写" instead of staying
				// blank.
				String txt = editText.getText().toString().trim();
				if ("".equals(txt))
					textView.setText("未填写");
				else
					textView.setText("" + txt);
			}
		}).setNegativeButton("取消", null).show();
	}

	protected void findViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.titlebar_title)).setText("编辑资料");
		((TextView) findViewById(R.id.titlebar_button)).setText("保存");
		// The title-bar buttons and each editable row all route to this activity's onClick.
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.titlebar_edit).setOnClickListener(this);
		findViewById(R.id.user_add).setOnClickListener(this);
		findViewById(R.id.button_coash).setOnClickListener(this);

		findViewById(R.id.create_intro).setOnClickListener(this);
		findViewById(R.id.create_hobby).setOnClickListener(this);
		findViewById(R.id.create_school).setOnClickListener(this);
		findViewById(R.id.create_company).setOnClickListener(this);
		findViewById(R.id.create_birthday).setOnClickListener(this);
		findViewById(R.id.create_height).setOnClickListener(this);
		findViewById(R.id.create_weight).setOnClickListener(this);
		gender_male = (TextView) findViewById(R.id.gender_male);
		gender_female = (TextView) findViewById(R.id.gender_female);
		gender_female.setOnClickListener(this);
		gender_male.setOnClickListener(this);
		getIntent();

		// Loading starts only after the listeners are set; the rows are filled later, when the
		// reply arrives.
		loadData();
	}

	private void loadData() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showMessage("没有网络");
			return;
		} else {
			ContentValues params = new ContentValues();
			// Sends the current location from DetailActivity, the same id as both uid and owner,
			// and a photoNum of 0.
			params.put("latitude", getLatitude());
			params.put("longitude", getLongitude());
			params.put("uid", PersonalInfo.getid());
			params.put("owner", PersonalInfo.getid());
			params.put("photoNum", 0);

			// The reply is handled by the shared handler field below.
			NetClient.get("getUserInfo", params, jsonHttpResponseHandler);
		}
	}

	/**
	 * Kept as a field so loadData can reuse it, for example again after a successful coach
	 * application. onStart shows nothing, but onFinish still hides the loading dialog.
	 */
	PHPJsonHttpResponseHandler	jsonHttpResponseHandler	= new PHPJsonHttpResponseHandler() {

															@Override
															public void onStart() {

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
															public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
																ToastUtil.showMessage("加载数据失败" + statusCode);
															}

															@Override
															public void onSuccess(int statusCode, JSONObject response) {
																// Stores the "photos" array in UserImage, then
																// parses the "user" object into mOwner before
																// refreshing the rows.
																UserImage.set(response.optJSONArray("photos"));
																mOwner = UserInfo.setUser(response.optJSONObject("user"));
																Log.i("CYCYCY", "response =" + response);
																Log.i("CYCYCY", "mOwner =" + mOwner);
																updateUI();
																// Maps sex 0 to male and every other value to
																// female.
																tabSelect(mOwner.sex == 0 ? "male" : "female");
																mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(10)).build();
																ImageView image = (ImageView) findViewById(R.id.user_icon);
																// The avatar URL comes from PersonalInfo rather than
																// from this reply; nothing is loaded when that URL
																// is empty.
																if (!"".equals(PersonalInfo.getUicon())){
																	ImageLoader.getInstance().displayImage(PersonalInfo.getUicon(), image, mOptions);
																}

															};
														};

	/**
	 * Copies mOwner into the rows and the editing fields; does nothing before the profile has
	 * loaded.
	 */
	private void updateUI() {

		if (mOwner == null)
			return;

		writeInfo(findViewById(R.id.create_nickname), mOwner.nickname);
		writeInfo(findViewById(R.id.create_birthday), mOwner.birthday);
		writeInfo(findViewById(R.id.create_height), mOwner.height);
		writeInfo(findViewById(R.id.create_weight), mOwner.weight);
		writeInfo(findViewById(R.id.create_intro), mOwner.intro);
		writeInfo(findViewById(R.id.create_hobby), mOwner.hobby);
		writeInfo(findViewById(R.id.create_school), mOwner.school);
		writeInfo(findViewById(R.id.create_company), mOwner.company);

		// Missing height or weight falls back to "0", so the pickers and the later parseInt get
		// numeric text; the birthday is taken as it is.
		mBirthday = mOwner.birthday;
		mHeight = mOwner.height == null ? "0" : mOwner.height;
		mWeight = mOwner.weight == null ? "0" : mOwner.weight;

		// These calls overwrite the rows just written, adding units to height and weight, e.g.
		// height "175" is shown as "175 CM".
		setText(R.id.create_birthday, mBirthday);
		setText(R.id.create_height, mHeight + " CM");
		setText(R.id.create_weight, mWeight + " KG");
		// Only the flag "1" shows the cancel label; any other value offers applying.
		if (TextUtils.equals("1", mOwner.isCoach)) {
			setText(R.id.button_coash, "取消成为教练");
		} else {
			setText(R.id.button_coash, "申请成为教练");
		}

	}

	/**
	 * Writes a row's "txt" child given the row view; setText below does the same given the row's
	 * id.
	 */
	private void writeInfo(View parent, String originTxt) {
		TextView textView = (TextView) parent.findViewWithTag("txt");
		textView.setText(originTxt);
	}

	private String getText(View parent) {
		TextView textView = (TextView) parent.findViewWithTag("txt");
		return textView.getText().toString();
	}

	private void setText(int id, String value) {
		((TextView) findViewById(id).findViewWithTag("txt")).setText(value);
	}

	private TextView getTextView(int id) {
		return (TextView) findViewById(id).findViewWithTag("txt");
	}

	/**
	 * Callback from NumberPickerDialog. For example, picking "68" in weight mode sets mWeight to
	 * "68" and the row to "68 KG", while an empty result becomes "0".
	 */
	@Override
	public void onNumberSet(String number, int mode) {
		switch (mode) {
		case NUMSET_MODE_HEIGHT:
			mHeight = number;
			if ("".equals(mHeight)) {
				mHeight = "0";
			}
			setText(R.id.create_height, mHeight + " CM");
			break;
		case NUMSET_MODE_WEIGHT:
			mWeight = number;

			if ("".equals(mWeight)) {
				mWeight = "0";
			}
			setText(R.id.create_weight, mWeight + " KG");
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a new popup on every call, anchored below the user_add view and shifted right by half
	 * its width.
	 */
	public void menu_press() {
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.photo_menu, null);
		menuWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable and outside-touchable, with a background set, lets a tap outside the
		// popup or the back key dismiss it.
		menuWindow.setFocusable(true);
		menuWindow.setOutsideTouchable(true);
		menuWindow.setBackgroundDrawable(getDrawable());
		menuWindow.update();
		View addIcon = findViewById(R.id.user_add);
		menuWindow.showAsDropDown(addIcon, addIcon.getWidth() / 2, 0);
		photo_album = (TextView) layout.findViewById(R.id.photo_album);
		photo_take = (TextView) layout.findViewById(R.id.photo_take);
		photo_cancel = (TextView) layout.findViewById(R.id.photo_cancel);

		// The cancel entry appears only after an avatar upload has succeeded in this session.
		if (TextUtils.isEmpty(imgUrl)) {
			photo_cancel.setVisibility(View.GONE);
		} else {
			photo_cancel.setVisibility(View.VISIBLE);
		}

		photo_take.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuWindow.dismiss();
				menu_display = false;
				selectPicFromCamera();
			}
		});

		photo_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuWindow.dismiss();
				menu_display = false;
				selectPicFromLocal();
			}
		});

		photo_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuWindow.dismiss();
				// Clears the uploaded path and shows the icon from PersonalInfo's URL again, if
				// there is one.
				imgUrl = "";
				ImageView image = (ImageView) findViewById(R.id.user_icon);
				if (!"".equals(PersonalInfo.getUicon())){
					ImageLoader.getInstance().displayImage(PersonalInfo.getUicon(), image, mOptions);
				}
			}
		});
		menu_display = true;
	}

	public void selectPicFromCamera() {
		// The camera writes into cameraFile, so capture needs external storage to be present.
		if (!CommonUtils.isExitsSdcard()) {
			String sdCardMissing = getResources().getString(R.string.sd_card_does_not_exist);
			Toast.makeText(getApplicationContext(), sdCardMissing, Toast.LENGTH_SHORT).show();
			return;
		}
		Log.i("photo", "selectPicFromCamera cameraFile:" + cameraFile);
		// With EXTRA_OUTPUT the camera writes the full image to cameraFile, and onActivityResult
		// reads that file instead of the returned intent.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), REQUEST_CODE_CAMERA);
	}

	public void selectPicFromLocal() {
		Intent intent;
		// Below API 19 this uses the generic content picker filtered to images; from 19 on it
		// picks directly from the MediaStore external images collection.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, REQUEST_CODE_LOCAL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK, such as a cancel, is ignored for every request code.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_COASH){
				loadData();
			}
			
			
			// Camera and gallery results both go through the crop step, whose result comes back
			// under RESULT_REQUEST_CODE.
			if (requestCode == REQUEST_CODE_CAMERA) { // 裁剪拍摄的照片
				Log.i("photo", "cameraFile:" + cameraFile);
				if (cameraFile != null && cameraFile.exists()) {
					startPhotoZoom(Uri.fromFile(cameraFile));
				}

			} else if (requestCode == REQUEST_CODE_LOCAL) { // 裁剪本地图片
				if (data != null) {
					startPhotoZoom(data.getData());

				}
			}
			
			
			 // Because the crop was requested with return-data, the cropped bitmap arrives in the
			 // "data" extra; it is shown at once and then uploaded.
			 if (requestCode == RESULT_REQUEST_CODE && data != null) {
			 Bundle extras = data.getExtras();
			 if (extras != null && extras.getParcelable("data") != null) {
			 Bitmap photo = extras.getParcelable("data");
			 drawable = new BitmapDrawable(getResources(), photo);
			 ImageView imageView = (ImageView) findViewById(R.id.user_icon);
			 imageView.setImageDrawable(drawable);
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			 try {
			 baos.flush();
			 baos.close();
			 // The upload runs only if flushing and closing the stream do not throw.
			 updatePhoto(photo);
			 } catch (IOException e) {
			 e.printStackTrace();
			 }
			 }
			 // If the crop result also carries a URI, it is resolved to a file path and passed on
			 // to sendPicture.
			 Uri selectedImage = data.getData(); // 获取系统返回的照片的Uri
			 Log.i("CYLOG", "selectedImage=" + selectedImage);
			 if (selectedImage != null) {
			 sendPicByUri(selectedImage);
			 }
			 }

		}
	}

	public void startPhotoZoom(Uri uri) {
		// Requests a square crop (1:1 aspect, 340×340 output) returned inline as a bitmap under
		// RESULT_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 340);
		intent.putExtra("outputY", 340);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column; when the resolver
	 * returns no cursor, the URI's own path is tried as a file path, as for a file URI.
	 */
	private void sendPicByUri(Uri selectedImage) {
		Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
		String cantFindPictures = getResources().getString(R.string.cant_find_pictures);
		if (cursor != null) {
			boolean hasRow = cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// The path is null when the cursor has no row or no DATA column; the literal text
			// "null" is treated as missing too.
			String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			// The cursor is closed before branching, so neither outcome leaves it open.
			cursor.close();
			cursor = null;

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

	private void sendPicture(final String filePath) {
	}

	/**
	 * Uploads the bitmap as a form post with type=edit and the user id; imgUrl changes only when
	 * the reply's status is "OK".
	 */
	private void updatePhoto(Bitmap bitmap) {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			((TextView) findViewById(android.R.id.empty)).setText("没有网络");
			return;
		}
		// The dialog is shown before the request and hidden first thing in onReceive, whatever the
		// reply.
		showLoadingWaitDialog();
		setLoadingWaitDialogText("上传图片...");

		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "edit");
		params.put("uid", PersonalInfo.getid());


		Log.i("CYCYCY", "saveUserIcon");
		NetClient.postForm("saveUserIcon", params, bitmap, null, new NetClient.CallBack() {
			@Override
			public void onReceive(String response) {// 上传头像
				hideLoadingWaitDialog();
				Log.i("CYCYCY", "上传头像=" + response);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					if (TextUtils.equals("OK", jsonObject.optString("status"))) {
						ToastUtil.showMessage("上传头像成功！");
						// Storing the server path makes the cancel entry visible the next time the
						// photo menu opens.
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

	/**
	 * Returns a fixed name, so every camera capture reuses one cache file.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return "IMG_YDHB_cache.jpg";
	}

}
