/*
 * Collects the details of a new sports activity on a single form and sends them to the server as
 * an "addNewAct" request. Each row of the form opens its own picker: a category list, a venue
 * chooser activity, a date-time dialog, text dialogs for subject and remarks, a person counter and
 * a free/paid toggle. Picker results are kept in activity fields (mTag, mBus, mTitle, mIntro,
 * mFree, imgUrl) or in the row TextViews, and publishAction and loadData read them back from
 * there. A photo is taken with the camera or picked from the gallery, cropped into a temp file and
 * then uploaded. The uploaded path becomes the activity picture when the form is published.
 */
package com.zensatix.functions.create.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.utils.CommonUtils;
import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.create.view.DateTimePickDialogUtil;
import com.zensatix.functions.create.view.NumberPickerDialog;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.Global;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.UtilityFunctions;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen for publishing an activity; it also receives the count chosen in NumberPickerDialog
 * through onNumberSet.
 */
public class AddActionsActivity extends DetailActivity implements
        NumberPickerDialog.OnMyNumberSetListener {

    /**
     * Request code for the crop step; onActivityResult uploads and shows the cropped temp file
     * when this code returns.
     */
    private static final int RESULT_REQUEST_CODE = 2;
    /**
     * Server path of the uploaded photo. It stays empty until an upload succeeds and is cleared
     * again by the menu's cancel item.
     */
    private String imgUrl = "";

    /**
     * The "txt"-tagged label inside the time row; the date-time dialog writes into it and publish
     * reads the chosen time back from it.
     */
    private TextView createText;

    /**
     * Set once when the activity is created, with a fixed name under the album path, so every
     * camera capture overwrites the same file.
     */
    private File cameraFile = new File(NetClient.ALBUM_PATH, getPhotoFileName());

    private View layout;
    private PopupWindow menuWindow;
    private LayoutInflater inflater;
    private TextView photo_album;
    private TextView photo_take;
    private TextView photo_cancel;
    /**
     * Set to true when the photo menu opens and back to false when the camera or album item is
     * chosen.
     */
    private boolean menu_display = false;

    /**
     * The request codes 20, 19, 15 and 2 are all distinct, which lets onActivityResult route each
     * result by its code alone.
     */
    public static final int REQUEST_CODE_CAMERA = 20;
    public static final int REQUEST_CODE_LOCAL = 19;
    public static final int REQUEST_CODE_BUS = 15;

    private String mTag = "";
    /**
     * Venue data by index: 0 is the name, 1 the business id, 2 the address and 3 the venue photo
     * URL. Index 0 being empty means no venue has been chosen.
     */
    private String[] mBus = {"", "", "", ""};
    private String mTitle = "";
    private String mIntro = "";
    private boolean mFree = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create);

        // The loading dialog has to be created here before loadData or updatePhoto try to show it.
        initLoadingWaitDialog(this);

        // Wiring and prefill read views from the layout, so they must come after setContentView.
        findViews(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Returns early when isFastDoubleClick reports true, so a quick second tap cannot open two
        // dialogs or publish twice.
        if (isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.titlebar_back:
                finish();
                break;
            case R.id.titlebar_button:
                publishAction();
                break;
            case R.id.create_tags:
                setTag();
                break;
            case R.id.create_name:
                startActivityForResult(new Intent(this, SelectBusActitvity.class), REQUEST_CODE_BUS);
                break;
            case R.id.create_time:
                new DateTimePickDialogUtil(AddActionsActivity.this).dateTimePicKDialog(createText);
                break;
            case R.id.create_title: {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final EditText titleEditText = (EditText) inflater.inflate(R.layout.dialog_edittext_title, null);
                // Starts the editor with the last confirmed subject, so reopening the dialog keeps
                // earlier input.
                titleEditText.setText(mTitle);
                titleEditText.setHint("主题(16个字符限制)");
                new AlertDialog.Builder(this).setTitle("请输入").setIcon(android.R.drawable.ic_dialog_info).setView(titleEditText)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                mTitle = titleEditText.getText().toString().trim();
                                // A trimmed empty subject puts the placeholder text back in the
                                // row instead of leaving it blank.
                                if ("".equals(mTitle)) {
                                    ((TextView) findViewById(R.id.create_title).findViewWithTag("txt")).setText("点击编辑(16个字符限制)");
                                } else {
                                    ((TextView) findViewById(R.id.create_title).findViewWithTag("txt")).setText("" + mTitle);
                                }
                            }
                        }).setNegativeButton("取消", null).show();
                // 延时弹出软键盘
                Timer timer = new Timer();
                // Runs 100 ms later on the Timer's own thread, after the dialog has appeared, and
                // toggles the soft keyboard open for the editor.
                timer.schedule(new TimerTask() {
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                },100);
                break;
            } // end
            case R.id.create_person_add:
                int countTmp = 0;
                // Text that is empty or not a number leaves the count at 0. For example, ""
                // becomes "1" and "3" becomes "4".
                try {
                    countTmp = Integer.parseInt(((TextView) findViewById(R.id.create_person)).getText().toString());
                } catch (NumberFormatException e) {
                }
                ((TextView) findViewById(R.id.create_person)).setText("" + (countTmp + 1));
                break;
            case R.id.create_person: {
                String nowNumber = "0";
                String personText = ((TextView) findViewById(R.id.create_person)).getText().toString();
                if (!"".equals(personText)) {
                    nowNumber = personText;
                }
                // The picker opens at the current count, or at "0" when the field is empty.
                new NumberPickerDialog(this, this, nowNumber, 0).show();
                break;
            }
            case R.id.create_person_sub:
                int countTmp2 = 0;

                try {
                    countTmp2 = Integer.parseInt(((TextView) findViewById(R.id.create_person)).getText().toString());
                } catch (NumberFormatException e) {
                }

                // Stops at zero. "0" stays "0", and empty or non-numeric text is left as it is.
                if (countTmp2 >= 1)
                    ((TextView) findViewById(R.id.create_person)).setText("" + (countTmp2 - 1));
                break;
            case R.id.create_nofree:
                setFree(false);
                break;
            case R.id.create_free:
                setFree(true);
                break;
            case R.id.create_photo:
                menu_press();
                break;
            case R.id.create_intro: {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final EditText introEditText = (EditText) inflater.inflate(R.layout.dialog_edittext_intro, null);
                introEditText.setText(mIntro);
                introEditText.setHint("备注(64个字符限制)");
                new AlertDialog.Builder(this).setTitle("请输入").setIcon(android.R.drawable.ic_dialog_info).setView(introEditText)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Same flow as the subject dialog, but for the optional remark
                                // that loadData sends only when it is non-empty.
                                mIntro = introEditText.getText().toString().trim();
                                if ("".equals(mIntro)) {
                                    ((TextView) findViewById(R.id.create_intro).findViewWithTag("txt")).setText("点击编辑(64个字符限制)");
                                } else {
                                    ((TextView) findViewById(R.id.create_intro).findViewWithTag("txt")).setText("" + mIntro);
                                }
                            }
                        }).setNegativeButton("取消", null).show();
                // 延时弹出软键盘
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                },100);
                break;
            } // end
        }
    }

    private void publishAction() {
        // createText can be null when the time row has no "txt" child; the time then counts as
        // empty.
        String tTime;
        if (createText == null) {
            tTime = "";
        } else {
            tTime = createText.getText().toString();
        }
        final String tPerson = ((TextView) findViewById(R.id.create_person)).getText().toString();

        // Checks run in a fixed order: category, venue, time, then count. Only the first failing
        // check shows a toast. Subject, remark and photo are not required here.
        if (TextUtils.isEmpty(mTag)) {
            ToastUtil.showMessage("请选择活动类型");
        } else {
            if (TextUtils.isEmpty(mBus[0])) {
                ToastUtil.showMessage("请选择场馆");
            } else {
                // An empty time or the unselected placeholder "未选择" both count as no time chosen.
                if (TextUtils.isEmpty(tTime) || TextUtils.equals(tTime, "未选择")) {
                    ToastUtil.showMessage("请选择活动时间");
                } else {
                    // A count of "" or exactly "0" is rejected. Anything else, such as "5",
                    // passes.
                    if (TextUtils.isEmpty(tPerson) || TextUtils.equals("0", tPerson)) {
                        ToastUtil.showMessage("人数请大于0！");
                    } else {
                        new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("活动发布后，活动主题、场馆、时间及人数将不可以修改")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // The request starts only after the user confirms
                                                // that subject, venue, time and count cannot be
                                                // edited once published.
                                                loadData();
                                            }
                                        }).setNegativeButton("返回修改", null).show();

                    }
                }
            }
        }

    }

    /**
     * Sends the form to the server once the network check passes. Time and count are read from the
     * views again here, so edits made while the confirm dialog was open are still picked up.
     */
    private void loadData() {

        if (!Utils.isNetworkAvailable(this)) {
            ToastUtil.showShort(this, "没有网络");
        } else {
            String tTime;
            if (createText == null) {
                tTime = "";
            } else {
                tTime = createText.getText().toString();
            }
            final String tPerson = ((TextView) findViewById(R.id.create_person)).getText().toString();

            // Defaults to 上海 unless a "global_city" preference is stored.
            String city = "上海";
            if (Global.sharedPreferences.contains("global_city")) {
                city = Global.getParam("global_city", "上海");
            }

            ContentValues params = new ContentValues();
            params.put("uid", PersonalInfo.getid());
            // The server key "title" carries the chosen category (mTag), and "tags" carries the
            // typed subject (mTitle).
            params.put("title", mTag);
            params.put("name", mBus[0]);
            params.put("business_id", mBus[1]);
            params.put("addr", mBus[2]);
            params.put("tags", mTitle);
            params.put("time", tTime);
            params.put("person", tPerson);
            // The fee flag is sent as "0" for free and "1" for paid.
            params.put("fee", mFree ? "0" : "1");
            params.put("city", city);
            if (!TextUtils.isEmpty(mIntro)) {
                params.put("intro", mIntro);
            }

            // An uploaded photo path wins over the venue's own photo URL. If neither exists, no
            // act_pic key is sent. The value is Base64 without line breaks of the string's
            // default-charset bytes.
            if (!TextUtils.isEmpty(imgUrl)) {
                params.put("act_pic", Base64.encodeToString(imgUrl.getBytes(), Base64.NO_WRAP));
            } else if (!TextUtils.isEmpty(mBus[3])) {
                params.put("act_pic", Base64.encodeToString(mBus[3].getBytes(), Base64.NO_WRAP));
            }

            NetClient.get("addNewAct", params, new PHPJsonHttpResponseHandler() {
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
                                    ToastUtil.showMessage(responseString + "");
                                }

                                @Override
                                public void onSuccess(final int statusCode,
                                                      final JSONObject response) {
                                    // Sets the IsAddedNewAct flag on the shared UtilityFunctions
                                    // instance before closing this screen.
                                    UtilityFunctions.Instance().IsAddedNewAct = true;
                                    ToastUtil.showMessage("创建成功");
                                    finish();
                                }
                            }
            );
        }
    }

    /**
     * Shows the category list as a dialog half the screen tall. Picking an item stores it in mTag
     * and shows it in the category row.
     */
    private void setTag() {
        String[] rightItems = new String[]{
                "瑜伽", "武术", "游泳", "轮滑", "跆拳道", "跑步",
                "健美操", "桌球", "舞蹈", "羽毛球", "保龄球", "足球",
                "乒乓球", "高尔夫", "篮球", "网球", "塑身", "自行车"
        };

        // A stored "global_categories" JSON array replaces the built-in list. An empty array
        // leaves the built-in list in place, because isNull(0) is true for an index past the end.
        if (Global.sharedPreferences.contains("global_categories")) {
            try {
                // The fallback "{}" is an object, not an array, so it throws JSONException, which
                // is caught and leaves the built-in list in use.
                JSONArray jsonArr = new JSONArray(Global.getParam("global_categories", "{}"));
                List<String> cate = new ArrayList<String>();
                if (jsonArr != null && !jsonArr.isNull(0)) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        cate.add(jsonArr.optString(i));
                    }
                    rightItems = cate.toArray(new String[0]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A final copy is needed so the click listener can map the clicked index back to its
        // string.
        final String[] categories = rightItems;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(rightItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTag = categories[which];
                ((TextView) findViewById(R.id.create_tags).findViewWithTag("txt")).setText("" + mTag);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        // for the dialog height adapter
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // 对话框高度设为屏幕高度的一半
        Window dialogWindow = dialog.getWindow();
        WindowManager m = getWindowManager();
        m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Reads the height after show() so the window attributes exist. For example, a
        // 1920-pixel-tall display gives a 960-pixel dialog.
        int windowHeight = m.getDefaultDisplay().getHeight();
        p.height = windowHeight / 2;
        dialog.onWindowAttributesChanged(p);
        dialogWindow.setAttributes(p);
    }

    /**
     * Attaches this activity as the click listener to every form row, then fills the form from
     * Intent extras when it is started with a previous activity's data.
     */
    protected void findViews(Bundle savedInstanceState) {
        ((TextView) findViewById(R.id.titlebar_title)).setText("发布活动");
        ((TextView) findViewById(R.id.titlebar_button)).setText("创建");
        findViewById(R.id.titlebar_back).setOnClickListener(this);
        findViewById(R.id.titlebar_button).setOnClickListener(this);
        findViewById(R.id.create_tags).setOnClickListener(this);
        findViewById(R.id.create_name).setOnClickListener(this);
        findViewById(R.id.create_time).setOnClickListener(this);
        findViewById(R.id.create_title).setOnClickListener(this);
        findViewById(R.id.create_intro).setOnClickListener(this);
        findViewById(R.id.create_person_add).setOnClickListener(this);
        findViewById(R.id.create_person_sub).setOnClickListener(this);
        findViewById(R.id.create_person).setOnClickListener(this);
        findViewById(R.id.create_nofree).setOnClickListener(this);
        findViewById(R.id.create_free).setOnClickListener(this);
        findViewById(R.id.create_photo).setOnClickListener(this);
        createText = (TextView) findViewById(R.id.create_time).findViewWithTag("txt");
        // Starts in the free state, so both the buttons and mFree agree before any prefill.
        setFree(true);

        Intent intent = getIntent();
        // Prefill copies category, subject, venue name, id, address, count and fee. The venue
        // photo URL in mBus[3] is not filled, so only an uploaded photo can supply act_pic then.
        if (intent.getExtras() != null) {
            mTag = intent.getStringExtra("act.title");
            mTitle = intent.getStringExtra("act.tags");
            mBus[0] = intent.getStringExtra("act.bus");
            mBus[1] = intent.getStringExtra("act.business_id");
            mBus[2] = intent.getStringExtra("act.addr");
            String count = intent.getStringExtra("act.person");
            String fee = intent.getStringExtra("act.fee");

            // Removes every parenthesised part from the category. For example, "足球(5人)" becomes
            // "足球".
            mTag = mTag.replaceAll("\\([^\\)]+\\)", "");
            Log.i("CYLOG", "mTitle=" + mTitle);

            ((TextView) findViewById(R.id.create_tags).findViewWithTag("txt")).setText("" + mTag);
            ((TextView) findViewById(R.id.create_title).findViewWithTag("txt")).setText("" + mTitle);
            ((TextView) findViewById(R.id.create_name).findViewWithTag("txt")).setText(mBus[0]);
            ((TextView) findViewById(R.id.create_person)).setText("" + count);
            // Only the exact fee text "免费" selects free; any other value, including null, selects
            // paid.
            setFree("免费".equals(fee));
        }
    }

    /**
     * Keeps the selected state of the two fee buttons and the mFree field in step.
     */
    private void setFree(boolean free) {
        if (free) {
            findViewById(R.id.create_nofree).setSelected(false);
            findViewById(R.id.create_free).setSelected(true);
        } else {
            findViewById(R.id.create_nofree).setSelected(true);
            findViewById(R.id.create_free).setSelected(false);
        }
        mFree = free;
    }

    private void updateUI() {

    }

    /**
     * 弹出选择图片的菜单
     */
    public void menu_press() {
        // A new popup and layout are built on every call, so the photo_* fields always refer to
        // the menu now showing.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(
                R.layout.photo_menu, null);
        menuWindow = new PopupWindow(layout,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        menuWindow.setFocusable(true);
        menuWindow.setOutsideTouchable(true);
        // A background drawable is set so that the focusable popup can be dismissed by touches
        // outside it.
        menuWindow.setBackgroundDrawable(getDrawable());
        menuWindow.update();

        View addIcon = findViewById(R.id.create_photo);
        // Drops below the photo row, shifted right by half the row's width.
        menuWindow.showAsDropDown(addIcon, addIcon.getWidth() / 2, 0);

        photo_album = (TextView) layout.findViewById(R.id.photo_album);
        photo_take = (TextView) layout.findViewById(R.id.photo_take);
        photo_cancel = (TextView) layout.findViewById(R.id.photo_cancel);
        // The remove item appears only when a photo has already been uploaded.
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
                // Clearing imgUrl makes loadData fall back to the venue photo URL, and shows the
                // add-photo icon again.
                imgUrl = "";
                ((ImageView) findViewById(R.id.create_photo_content)).setImageResource(R.drawable.add_photo);
            }
        });

        menu_display = true;
    }

    private Drawable getDrawable() {
        // A transparent oval, used only so the popup has a background drawable.
        ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
        bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
        return bgdrawable;
    }

    public void selectPicFromCamera() {
        // Without external storage the camera cannot write cameraFile, so this shows a toast and
        // returns.
        if (!CommonUtils.isExitsSdcard()) {
            String st = getResources().getString(R.string.sd_card_does_not_exist);
            Toast.makeText(getApplicationContext(), st, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.i("photo", "selectPicFromCamera cameraFile:" + cameraFile);
        // The camera writes the full image into cameraFile; onActivityResult checks that the file
        // exists before cropping it.
        startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                        MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
                REQUEST_CODE_CAMERA);
    }

    /**
     * select local image
     */
    public void selectPicFromLocal() {
        Intent intent;
        // Below API 19 this uses a generic image content request; from API 19 on it picks from the
        // external MediaStore images.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

        } else {
            intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }

    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMdd_HHmmss");
        // Always returns the same fixed cache name, whatever the formatter above would produce.
        return "IMG_YDHB_cache.jpg";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_BUS) { // 选择场馆
                if (data != null) {
                    // Stores the venue name, id, address and photo URL from the chooser, then
                    // shows the name in the venue row.
                    mBus[0] = data.getStringExtra("name");
                    mBus[1] = data.getStringExtra("business_id");
                    mBus[2] = data.getStringExtra("addr");
                    mBus[3] = data.getStringExtra("photo_url");
                    ((TextView) findViewById(R.id.create_name).findViewWithTag("txt")).setText(mBus[0]);
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) { // 拍照
                Log.i("photo", "cameraFile:" + cameraFile);
                if (cameraFile != null && cameraFile.exists()) {
                    // Both the camera and gallery paths continue into the crop step, which comes
                    // back with RESULT_REQUEST_CODE.
                    startPhotoZoom(Uri.fromFile(cameraFile));
                }
            }

            if (requestCode == REQUEST_CODE_LOCAL) {
                if (data != null) {
                    startPhotoZoom(data.getData());
                }
            }

            // 图片处理部分
            if (requestCode == RESULT_REQUEST_CODE) {
                if (data != null) {
                    // The upload runs asynchronously. Meanwhile the cropped temp file is shown at
                    // once, and it is shown again on the main thread if the upload succeeds.
                    updatePhoto();
                    Drawable drawable = new BitmapDrawable(getResources(),
                            getBitmapFromUri(getTempUri()));
                    ImageView imageView = (ImageView) findViewById(R.id.create_photo_content);
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Posts the cropped temp file as a form upload of type "act" for the current user. On an "OK"
     * status it keeps the returned "path" in imgUrl for publishing.
     */
    private void updatePhoto() {
        if (!Utils.isNetworkAvailable(this)) {
            ToastUtil.showShort(this, "没有网络");
            ((TextView) findViewById(android.R.id.empty)).setText("没有网络");
        } else {
            showLoadingWaitDialog();
            setLoadingWaitDialogText("上传图片...");

            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "act");
            params.put("uid", PersonalInfo.getid());

            NetClient.postFormUri("uploadPhoto2",
                    params, getTempUri(), null, new NetClient.CallBack() {
                        @Override
                        public void onReceive(String result) {
                            hideLoadingWaitDialog();

                            Log.i("NET", "postimg+==" + result.toString());
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Only a JSON body whose "status" is exactly "OK" counts as
                                // success. Malformed JSON is caught and shown as a parse error
                                // toast.
                                if (TextUtils.equals("OK", jsonObject.optString("status"))) {
                                    ToastUtil.showMessage("上传图片成功！");
                                    imgUrl = jsonObject.optString("path");
                                    // 在主线程中显示图片
                                    final Drawable drawable = new BitmapDrawable(
                                            getResources(), getBitmapFromUri(getTempUri()));
                                    // The CallBack may not run on the UI thread, so the ImageView
                                    // update is posted to a Handler on the main looper.
                                    Handler handler = new Handler(Looper.getMainLooper()) {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            ImageView imageView = (ImageView) findViewById(R.id.create_photo_content);
                                            imageView.setImageDrawable(drawable);
                                        }
                                    };
                                    handler.sendEmptyMessage(0);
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
     * 裁剪原始的图片
     */
    public void startPhotoZoom(Uri uri) {

        // Uses the system crop action to produce a 1:1 image of 600 by 600 pixels. It is written
        // into the temp URI rather than returned in the Intent, because return-data is false.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // This output URI is where the upload and the preview both read the cropped image from.
        intent.putExtra("output", getTempUri()); // 记得加入
        // 设置要裁剪的宽高
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    /**
     * Converts the shared temp file into a file URI for the crop output, the upload and the
     * preview.
     */
    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    /**
     * 判断SDCARD是否存在【当没有外挂SD卡时，内置ROM也被识别为存在sd卡】
     */
    private boolean isSDCARDMounted() {
        String status = Environment.getExternalStorageState();
        // Returns true only for a read-write mount; MEDIA_MOUNTED_READ_ONLY and every other state
        // return false.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Always the same temp.jpg under the album path, so each crop replaces the previous one. It
     * returns null when storage is not mounted.
     */
    private File getTempFile() {
        if (isSDCARDMounted()) {
            File f = null;
            f = new File(NetClient.ALBUM_PATH + "/temp.jpg");
            try {
                // Creates the file if it does not exist. On IOException a low-storage toast is
                // shown and the File is still returned.
                f.createNewFile();
            } catch (IOException e) {
                ToastUtil.showMessage("您的手机需要清理内存啦");
            }
            return f;
        }
        return null;
    }

    /**
     * Decodes the full image through the content resolver. Any exception is logged together with
     * the URI, and null is returned instead.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media
                    .getBitmap(this.getContentResolver(), uri);
            return bitmap;
        } catch (Exception e) {
            Log.e("[Android]", e.getMessage());
            Log.e("[Android]", "目录为：" + uri);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves a picked image to a file path, through the MediaStore DATA column when the resolver
     * returns a cursor and through the URI's own path otherwise. Then it calls sendPicture with
     * that path.
     */
    private void sendPicByUri(Uri selectedImage) {
        Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
        String st1 = getResources().getString(R.string.cant_find_pictures);
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            // A missing path or the literal text "null" counts as not found, shown in a centered
            // toast.
            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(this, st1, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            sendPicture(picturePath);
        } else {
            // With no cursor, the URI path is treated as a file path, and the file must exist
            // before it is used.
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(this, st1, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;

            }
            sendPicture(file.getAbsolutePath());
        }

    }

    private void sendPicture(String filePath) {
    }

    @Override
    public void onNumberSet(String number, int mode) {
        // An empty number from the picker is shown as "0", so the counter and publish checks
        // always see digits.
        if ("".equals(number)) {
            ((TextView) findViewById(R.id.create_person)).setText("0");
        } else {
            ((TextView) findViewById(R.id.create_person)).setText(number);
        }
    }
}
