/*
 * Drives a one- or two-sided ID card scan and returns the recognized fields to the caller.
 * initData reads the requested sides from the transformer's comma-separated image type list, where
 * "4" is the portrait side and "5" the emblem side as checked in checkOrientation. onCreate then
 * starts the live scanner for the first side. A scanner result, or a camera or gallery photo
 * recognized on a background thread and posted back through the main-thread handler, reaches
 * onRecSuccess, which saves the card image, fills idJsonObj and either waits on the preview
 * buttons or calls commit. commit uploads the file or skips straight to onUploadSuccess, which
 * delivers the JSON and then moves to the next side or closes the screen.
 */
package com.jalvirex.mobile.account.idscaner.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.thinkive.framework.ThinkiveInitializer;
import com.android.thinkive.framework.message.AppMessage;
import com.android.thinkive.framework.message.MessageManager;
import com.android.thinkive.framework.message.TkCallbackManager;
import com.android.thinkive.framework.network.ResponseListener;
import com.google.gson.Gson;
import com.jalvirex.fxc.open.base.OpenAcBaseActivity;
import com.jalvirex.fxc.open.base.common.BaseConstant;
import com.jalvirex.fxc.open.base.common.Common;
import com.jalvirex.fxc.open.base.common.TKOpenPluginManager;
import com.jalvirex.fxc.open.base.tools.BitmapUtils;
import com.jalvirex.fxc.open.base.tools.DirectoryLoader;
import com.jalvirex.fxc.open.base.tools.PictureUtils;
import com.jalvirex.mobile.account.idscaner.IDScannerHolder;
import com.jalvirex.mobile.account.idscaner.R;
import com.jalvirex.mobile.account.idscaner.data.IdentityCard;
import com.jalvirex.mobile.account.idscaner.requests.UploadOcrFileRequest;

import dalravex.engine.EngineManager;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.idcard.IDCardManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证件识别拍照界面的加载和各种状态的控制。该界面为身份证识别引擎的调用提供了入口。
 */
public class TKIDScannerMainActivity extends OpenAcBaseActivity {
    /**
     * Static, so shared by every instance of this screen. Only displayPhoto sets it, to the saved
     * JPEG path, and onRecSuccess clears it at the start of each result; uploadImg refuses to run
     * while it is empty.
     */
    private static String filePath;
    /**
     * Data URI of the saved card image for the side being processed, or null when that side
     * produced no card image.
     */
    String base64Str = null;
    /**
     * Collects the fields for the current side; postMessageToH5 swaps in a new object after each
     * delivery, so the front and back data are sent separately.
     */
    private JSONObject idJsonObj = new JSONObject();
    private ImageView image;
    private TextView reload;
    private TextView upload;
    private IDScannerHolder scannerHolder;
    @Deprecated
    private static final int REQ_CODE_CAPTURE = 100;
    /**
     * Request codes that onActivityResult uses to tell the camera screen's result from the gallery
     * picker's.
     */
    private static final int REQ_CODE_TAKEPIC = 101;
    private static final int REQ_CODE_ALBUM = 102;

    /**
     * What codes for mHandle: a success message carries an EXIDCardResult, a failure message
     * carries optional text to show.
     */
    private static final int MSG_PHOTO_REC_SUCCESS = 0;
    private static final int MSG_PHOTO_REC_FAILED = -1;

    private String moduleName;// 模块名称的标识符

    /**
     * Sides still to scan, parsed from the transformer's type string; currentImageIndex is -1
     * until nextImageType picks the first side, and image_type holds the current side's code.
     */
    private String[] image_types;
    private String image_type;
    private int currentImageIndex = -1;
    /**
     * Any value other than 1 makes commit skip the upload and deliver the recognized fields
     * directly.
     */
    private int uploadType = 1;// 1：自己上传  2：app来上传身份证

    private String PATH;

    /**
     * Bound to the main looper so results from the recognition thread touch views on the UI
     * thread. A failure shows its text, or a default when obj is null, and restarts the scanner
     * after a delay so the user can try again.
     */
    private Handler mHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PHOTO_REC_SUCCESS) {
                onRecSuccess((EXIDCardResult) msg.obj);
            } else if (MSG_PHOTO_REC_FAILED == msg.what) {
                String message = "识别失败";
                if (msg.obj != null) {
                    message = String.valueOf(msg.obj);
                }
                Common.tips(TKIDScannerMainActivity.this, message);
                restartScannerDelay();
            }
        }
    };

    private View sampleLayout;
    private ImageView idCard;
    private RelativeLayout previewLayout;
    /**
     * Callback id from the launching intent; setCallbackResult uses it once and then clears it.
     */
    private String mCallbackId;
    private boolean isCheckComplete = false;// 检测遮挡
    private boolean isCheckIncomplete = false;// 检测残缺
    private boolean isNeedOcrAffirmView;// 是否需要进入预览界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so it is already set for any setCallbackResult call made
        // during the base class setup.
        mCallbackId = getIntent().getStringExtra("callbackId");
        super.onCreate(savedInstanceState);
        Log.e("FIX", "onCreate " + TKIDScannerMainActivity.this.toString());
        // isNeedOcrAffirmView and image_types are assigned only in initData, so this orientation
        // choice and the scan below rely on initData having run inside super.onCreate.
        if (isNeedOcrAffirmView) {//预览界面是横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // 进入页面立即识别
        if (null == savedInstanceState && !isFinishing()) {
            if (nextImageType()) {
                startScanner();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fxc_kh_id_card_view;
    }

    /**
     * 延迟后重新启动扫描
     */
    private void restartScannerDelay() {
        // The 800 ms pause leaves the failure tip on screen before the scanner takes over again.
        mHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScanner();
            }
        }, 800);
    }

    /**
     * Builds and configures the holder once, listeners included, and reuses it for retries and for
     * the second side; each call only runs start, passing true when the current side is "4".
     */
    private void startScanner() {
        if (null == scannerHolder) {
            scannerHolder = new IDScannerHolder(TKIDScannerMainActivity.this);
            scannerHolder.setUseAlbum("1".equals(transformer.getIsAlbum()));
            scannerHolder.setUseTake("1".equals(transformer.getIsTake()));
            scannerHolder.setTopTips(transformer.getTopTips());
            scannerHolder.setBottomTips(transformer.getBottomTips());
            scannerHolder.setCheckComplete(isCheckComplete);//检测是否有遮挡
            //设置超时时间
            if (!TextUtils.isEmpty(transformer.getTimeOut())) {
                // Converts seconds to milliseconds, for example "30" gives 30000; a non-numeric
                // value throws NumberFormatException here.
                scannerHolder.setTimeout(Integer.parseInt(transformer.getTimeOut()) * 1000);
            }

            scannerHolder.setViewEvent(new IDScannerHolder.ScannerEventListener() {
                // Back delivers a null result to the caller and closes the screen.
                @Override
                public void onBack(View view) {//后退
                    //后退到原生
                    setCallbackResult(null);
                    TKIDScannerMainActivity.this.finish();
                }

                @Override
                public void onSwitchTake(View view) {//切换拍照
                    startTakePhoto();
                }

                @Override
                public void onSwitchAlbum(View view) {//切换相册
                    startAlbum();
                }

                @Override
                public void onResult(EXIDCardResult cardResult) {
                    onRecSuccess(cardResult);
                }
            });

            scannerHolder.init();
        }

        scannerHolder.start("4".equals(image_type));
    }

    /**
     * Splits the comma list and accepts one or two entries, for example "4,5" gives ["4", "5"];
     * three or more entries show a toast, send a null callback and finish.
     */
    private void dispatchImageType(String imgTypeStr) {
        image_types = imgTypeStr.split(",");
        if (image_types.length <= 0 || image_types.length > 2) {
            Toast.makeText(this, "数据异常", Toast.LENGTH_SHORT).show();
            setCallbackResult(null);
            finish();
        }
    }

    /**
     * Moves to the next side and sets image_type. With "4,5" the first call picks "4" at index 0,
     * the second picks "5" at index 1 and the third returns false with the index left at 1, so
     * callers read false as all sides done.
     */
    private boolean nextImageType() {
        if (image_types.length < 1) {
            return false;
        }

        if (currentImageIndex == -1) {
            currentImageIndex = 0;
        } else {
            if (currentImageIndex >= image_types.length - 1) {
                return false;
            }
            currentImageIndex++;
        }

        image_type = image_types[currentImageIndex];

        return true;
    }

    @Override
    protected void findViews() {
        previewLayout = findViewById(R.id.fxc_kh_takephoto_preview_layout);
        idCard = findViewById(R.id.fxc_kh_iv_takePhoto_idCard);
        reload = findViewById(R.id.fxc_kh_takephoto_btn_reload);
        upload = findViewById(R.id.fxc_kh_takephoto_btn_upload);
        sampleLayout = findViewById(R.id.sample_layout);
    }

    @Override
    protected void initViews() {
        // Text shown by the progress overlay while a side is being recognized.
        setLockTips("正在识别身份证照片,请稍后...");
        // 设置样图
        try {
            // Any throwable while reading the sample option hides the sample instead of aborting
            // setup.
            sampleLayout.setVisibility("1".equals(transformer.getIsNeedSample()) ? View.VISIBLE : View.GONE);
        } catch (Throwable e) {
            sampleLayout.setVisibility(View.GONE);
            Log.e("", e.getMessage());
        }
    }

    @Override
    protected void initData() {
        super.initData();
        moduleName = getIntent().getStringExtra("moduleName");
        try {
            // Base directory that displayPhoto writes card images into; if the external storage
            // path cannot be obtained the screen closes with a null callback.
            PATH = DirectoryLoader.getExtSDCardPath() + "/opensdk";
        } catch (IOException e) {
            Toast.makeText(this, "启动拍照失败，请检查是否开启SD卡读写权限", Toast.LENGTH_SHORT).show();
            setCallbackResult(null);
            finish();
        }

        try {
            if (null != transformer) {
                String imgTypeStr = transformer.getImgType();
                Log.e("asos", "img_type == " + imgTypeStr);
                dispatchImageType(imgTypeStr);

                // The intent extra takes priority over the transformer's setting when both are
                // present.
                if (getIntent().hasExtra("upload_id_type")) {// 判断发起者是app还是h5
                    uploadType = getIntent().getIntExtra("upload_id_type", 1);
                } else {// 这样处理兼容其他调用方式
                    uploadType = transformer.getIsAppUpload();
                }
                // 设置识别检测参数
                isCheckComplete = "1".equals(transformer.getIsCheckComplete());
                try {
                    isCheckIncomplete = "1".equals(transformer.getIsCheckIncomplete());
                } catch (Throwable e) {
                    Log.e("", e.getMessage());
                }
                isNeedOcrAffirmView = transformer.getIsNeedOcrAffirmView();
            } else {
                Toast.makeText(this, "参数异常!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "参数异常!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void setListeners() {
        // Retake runs the scanner again for the same side, because image_type is not advanced
        // here.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// 重拍
                startScanner();
            }
        });

        // Upload confirms the previewed result and continues through commit.
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("", "onActivityResult ");
        // The camera screen returns the saved path in "filePath". A cancel or empty result ends
        // the whole flow with a null callback, whereas a cancelled gallery pick only returns to
        // the live scanner.
        if (REQ_CODE_TAKEPIC == requestCode) {
            if (resultCode == RESULT_OK && null != data) {
                String filePath = data.getStringExtra("filePath");
                recPhoto(Uri.fromFile(new File(filePath)));
            } else {
                setCallbackResult(null);
                finish();
            }
        } else if (REQ_CODE_ALBUM == requestCode) {
            if (null != data && null != data.getData()) {
                Uri uri = data.getData();
                recPhoto(uri);
            } else {
                startScanner();
            }
        }
    }

    private void startTakePhoto() {
        // result_type 1 and the transformer are passed so the camera screen uses the same options
        // as this one.
        Intent intent = new Intent(TKIDScannerMainActivity.this, IdentityPhotoActivity.class);
        intent.putExtra("result_type", 1);
        intent.putExtra(BaseConstant.INTENT_TRANS_PARAMS, transformer);
        startActivityForResult(intent, REQ_CODE_TAKEPIC);
    }

    private void startAlbum() {
        Intent intent = new Intent();

        // Tries ACTION_PICK on external images first; if no app can handle it, falls back to
        // ACTION_GET_CONTENT with the same request code.
        try {
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQ_CODE_ALBUM);
        } catch (ActivityNotFoundException ex) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQ_CODE_ALBUM);
        }
    }

    /**
     * Recognizes a still image. It first resets the preview with both buttons disabled, then loads
     * and recognizes the image off the main thread, and every outcome comes back through mHandle.
     * A null uri fails at once with a read-failure message.
     */
    private void recPhoto(final Uri imgUri) {
        // 设置照片验证界面的可见性
        previewLayout.setVisibility(View.VISIBLE);
        idCard.setImageBitmap(null);
        idCard.setVisibility(View.INVISIBLE);
        reload.setEnabled(false);
        upload.setEnabled(false);
        System.gc();

        if (imgUri == null) {
            Message message = mHandle.obtainMessage(MSG_PHOTO_REC_FAILED);
            message.obj = "图片读取失败";
            mHandle.sendMessage(message);
        } else {
            setLockTips("正在识别，请稍等");
            showProgress();
            // The engine is started here and finished in both recognition callbacks, so each photo
            // recognition gets its own start and finish.
            EngineManager.getInstance().initEngine(TKIDScannerMainActivity.this);
            new Thread() {
                @Override
                public void run() {
                    // Loaded through BitmapUtils with the arguments 800 and 480; a null bitmap
                    // ends this attempt with a failure message.
                    final Bitmap photo = BitmapUtils.loadBitmapWithUri(TKIDScannerMainActivity.this, imgUri, 800, 480);
                    System.gc();
                    if (photo == null) {
                        Message message = mHandle.obtainMessage(MSG_PHOTO_REC_FAILED);
                        message.obj = "获取照片路径失败，请重试";
                        mHandle.sendMessage(message);
                        dismissProgress();
                        return;

                    } else {
                        // Views may only change on the UI thread, so the loaded photo is shown
                        // through runOnUiThread.
                        TKIDScannerMainActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                idCard.setVisibility(View.VISIBLE);
                                idCard.setImageBitmap(photo);
                            }
                        });
                    }

                    IDCardManager.getInstance().setScanMode(2, 20);
                    IDCardManager.getInstance().recPhoto(photo, new IDCardManager.PhotoCallBack() {

                        @Override
                        public void onPhotoRecSuccess(EXIDCardResult exidCardResult) {
                            photo.recycle();
                            System.gc();
                            dismissProgress();
                            EngineManager.getInstance().finishEngine();

                            Message message;
                            // Type 0 means nothing was recognized. Any other type goes through
                            // checkOrientation; for example a type 2 result while image_type is
                            // "4" fails with the portrait-side prompt.
                            if (exidCardResult.type == 0) {
                                message = mHandle.obtainMessage(MSG_PHOTO_REC_FAILED);
                                message.obj = "识别失败";

                            } else {
                                String errMsg = checkOrientation(exidCardResult);
                                if (errMsg != null) {
                                    message = mHandle.obtainMessage(MSG_PHOTO_REC_FAILED);
                                    message.obj = errMsg;
                                } else {
                                    message = mHandle.obtainMessage(MSG_PHOTO_REC_SUCCESS);
                                    message.obj = exidCardResult;
                                }
                            }

                            mHandle.sendMessage(message);
                        }

                        /**
                         * 检查拍摄的证件面是否正确以及图像是否有遮挡或缺角，不符合时返回提示信息，否则返回null
                         */
                        private String checkOrientation(EXIDCardResult exidCardResult) {
                            // The checks run in order: requested side, then occlusion, then
                            // missing corner, and the first that fails returns its prompt. The
                            // missing-corner flag is read by reflection from a declared field of
                            // the result; any error reading it is logged and the check passes.
                            String type = image_type;

                            if (type.equals("4") && exidCardResult.type != 1) {
                                return "请扫描身份证人像面";
                            } else if (type.equals("5") && exidCardResult.type != 2) {
                                return "请扫描身份证国徽面";
                            } else if (isCheckComplete && 1 == exidCardResult.isComplete) {
                                return "检测到身份证图像有遮挡";
                            } else if (isCheckIncomplete) {
                                try {
                                    Field incompleteField = exidCardResult.getClass().getDeclaredField("boundAryooi");
                                    incompleteField.setAccessible(true);
                                    int incomplete = (Integer) incompleteField.get(exidCardResult);
                                    if (1 == incomplete) {
                                        return "检测到身份证图像有缺角";
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }

                            return null;
                        }

                        @Override
                        public void onPhotoRecFailed(Bitmap bitmap) {
                            // Same cleanup as the success path, followed by the generic failure
                            // message.
                            photo.recycle();
                            System.gc();
                            dismissProgress();
                            EngineManager.getInstance().finishEngine();

                            Message message = mHandle.obtainMessage(MSG_PHOTO_REC_FAILED);
                            message.obj = "识别失败";
                            mHandle.sendMessage(message);
                        }
                    });
                }
            }.start();

        }
    }

    /**
     * Static, holding the last recognized result across instances; onRecSuccess overwrites it on
     * every call.
     */
    public static EXIDCardResult result;


    // 识别成功后回调
    public void onRecSuccess(EXIDCardResult exidCardResult) {
        result = exidCardResult;

        if (result != null) {
            // Cleared so that an earlier side's path and image are never reused when this result
            // has no card image; uploadImg then finds an empty path.
            base64Str = null;
            filePath = null;
            Bitmap newBitmap = result.stdCardIm;
            try {
                if (newBitmap != null) {
                    Log.e("asos", "newBitmap != null");
                    // Besides returning the data URI, this also sets filePath to the saved JPEG.
                    base64Str = displayPhoto(newBitmap, false);
                } else {
                    Log.e("asos", "newBitmap == null");
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Type 1 fills the portrait-side fields; any other type is treated as the emblem side.
            if (result.type == 1) {

                try {
                    idJsonObj.put("errorNo", "0");
                    idJsonObj.put("img_type", "4");
                    idJsonObj.put("idNo", result.cardnum);
                    idJsonObj.put("custName", result.name);
                    idJsonObj.put("native", result.address);// 地址
                    idJsonObj.put("birthday", result.birth);
                    idJsonObj.put("ethnicName", result.nation);
                    idJsonObj.put("userSex", result.sex);
                    idJsonObj.put("frontBase64", base64Str);
                    idJsonObj.put("isComplete", result.isComplete);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // validdate is expected as "start-end", e.g. "20200101-20300101" gives idbeginDate
                // "2020-01-01". Without a '-', idendDate is left empty.
                String date = result.validdate;
                try {
                    String[] dates = date.split("-");
                    String startDate = dates[0];// 证件开始日期
                    String endDate = dates.length > 1 ? dates[1] : "";// 证件到期日期
                    idJsonObj.put("img_type", "5");
                    idJsonObj.put("policeOrg", result.office);//签发机关
                    String startDateFomat = formatDate(startDate);
                    String endDateFomat = formatDate(endDate);
                    idJsonObj.put("idbeginDate", startDateFomat); // 证件开始日期
                    idJsonObj.put("idendDate", endDateFomat); // 证件到期日期
                    idJsonObj.put("backBase64", base64Str);
                    idJsonObj.put("isComplete", result.isComplete);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 设置是否进入图片预览页面
            if (isNeedOcrAffirmView) {
                previewLayout.setVisibility(View.VISIBLE);
                idCard.setImageBitmap(result.stdCardIm);
                // When a file was saved, the preview shows that file, replacing the bitmap set
                // just above.
                if (filePath != null) {
                    Uri uri = Uri.fromFile(new File(filePath));
                    idCard.setImageURI(uri);
                }
                reload.setEnabled(true);
                upload.setEnabled(true);
            } else {
                previewLayout.setVisibility(View.GONE);
                commit();
            }
        } else {
            Common.tips(TKIDScannerMainActivity.this, "识别失败,请重试!");
            setCallbackResult(null);
            finish();
        }
    }

    /**
     * uploadType 1 uploads the saved image first and merges its server file path and secret into
     * the fields; any other value delivers the recognized fields without uploading.
     */
    private void commit() {
        // 区分app上传和h5上传
        if (1 == uploadType) {
            uploadImg();
        } else {
            onUploadSuccess();
        }
    }

    /**
     * Uploads the saved file using the transformer's base parameters, with side "4" mapped to
     * "idfrontimg" and every other side to "idbackimg".
     */
    private void uploadImg() {
        if (TextUtils.isEmpty(filePath)) {
            Common.tips(this, "图片路径异常,请重试!");
            setCallbackResult(null);
            finish();
            return;
        }

        setLockTips("正在上传身份证照片,请稍后...");
        showProgress();

        HashMap<String, String> params = transformer.createParameterMap();
        if ("4".equals(image_type)) {
            params.put("image_type", "idfrontimg");
        } else {
            params.put("image_type", "idbackimg");
        }
        params.put("is_ocr", "0");
        params.put("filePath", filePath);

        params.put("fileUploadKey", transformer.getFileUploadKey());
        params.put("fileName", filePath);

        startTask(new UploadOcrFileRequest(params, new ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgress();
                try {
                    // error_no "0" is success and reads the first entry of "results". "-999" is
                    // treated as a login timeout. Any other value shows error_info and closes
                    // with a null callback, as the login timeout does.
                    String errorNo = response.optString("error_no", "-1");
                    String errorInfo = response.optString("error_info", "上传照片失败");
                    if (errorNo.equals("0")) {
                        // Only the first entry of "results" is read; its filepath and secret are
                        // stored under front or back keys according to the current side.
                        JSONArray json = response.getJSONArray("results");
                        JSONObject object = json.getJSONObject(0);
                        Gson gson = new Gson();
                        IdentityCard idCard = gson.fromJson(object.toString(), IdentityCard.class);
                        String filepath = idCard.getFilepath();
                        String secret = idCard.getSecret();

                        if ("4".equals(image_type)) {
                            idJsonObj.put("frontFilePath", filepath);
                            idJsonObj.put("frontSecret", secret);
                        } else if ("5".equals(image_type)) {
                            idJsonObj.put("backFilePath", idCard.getFilepath());
                            idJsonObj.put("backSecret", idCard.getSecret());
                        }

                        onUploadSuccess();

                    } else if (errorNo.equals("-999")) {
                        // 当检测到未登录时通知外部
                        boolean isOk = TKOpenPluginManager._notifyLoginTimeout(TKIDScannerMainActivity.this,
                                transformer.getUrl());
                        // The notice dialog is shown only when no outside handler accepted the
                        // login timeout.
                        if (!isOk) {
                            showLogoutNoticeDialog(-999, "您还未登录");
                        }
                        setCallbackResult(null);
                        finish();
                    } else {
                        Common.tips(TKIDScannerMainActivity.this, errorInfo);
                        setCallbackResult(null);
                        finish();
                    }
                } catch (JSONException ex) {
                    // A missing or malformed "results" array ends up here and closes the screen
                    // with a null callback.
                    ex.printStackTrace();
                    Common.tips(TKIDScannerMainActivity.this, "获取身份证识别信息出错");
                    setCallbackResult(null);
                    finish();
                }
            }

            @Override
            public void onErrorResponse(Exception ex) {
                // A network failure ends the flow the same way as a rejected upload.
                dismissProgress();
                Toast.makeText(TKIDScannerMainActivity.this, "网络异常了，请重试！", Toast.LENGTH_SHORT).show();
                setCallbackResult(null);
                finish();
            }
        }));

    }

    /**
     * 上传身份证照片成功时的操作
     */
    private void onUploadSuccess() {
        // Delivers the current side's fields, then waits 800 ms before scanning the next side, or
        // 666 ms before finishing when none is left. Both paths hide the progress overlay first.
        if (1 == uploadType) {
            setLockTips("身份证识别成功");
        }
        postMessageToH5();
        if (nextImageType()) {
            ThinkiveInitializer.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    startScanner();
                }
            }, 800);

        } else {
            ThinkiveInitializer.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    finish();
                }
            }, 666);
        }
    }

    /**
     * The first delivery goes through the registered callback. Because setCallbackResult then
     * clears the id, later deliveries, such as the back side of a "4,5" scan, are sent as
     * AppMessage 60050 to the transformer's module. The fields are reset afterwards either way.
     */
    private void postMessageToH5() {
        boolean success = setCallbackResult(idJsonObj);
        if (!success) {
            AppMessage message = new AppMessage(transformer.getModuleName(), 60050, idJsonObj);
            MessageManager.getInstance(TKIDScannerMainActivity.this).sendMessage(message);
        }
        idJsonObj = new JSONObject();
    }


    @Override
    public void finish() {
        // Stopping the scanner on finish halts scanning as soon as the screen closes, ahead of
        // onDestroy.
        super.finish();
        overridePendingTransition(0, 0);
        if (null != scannerHolder) {
            scannerHolder.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the holder and drops the reference, so startScanner would build a new one if it
        // ran again.
        super.onDestroy();
        if (null != scannerHolder) {
            scannerHolder.release();
            scannerHolder = null;
        }
    }

    /**
     * 根据Bitmap实例生成JPG文件然后压缩,以达到目标文件体积,创建成功后,返回它的base64字符串
     */
    private String displayPhoto(Bitmap bitmap, boolean isCrop) {
        // The crop takes fixed fractions of the image, for example a 1000 by 1000 bitmap gives x
        // 145, y 123, width 728 and height 764; the third and fourth values are passed as the crop
        // size.
        if (isCrop) {// 根据身份证位置裁取图片身份证区域
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int corners[] = {(int) (width * 0.145), (int) (height * 0.123),
                    (int) (width * 0.728), (int) (height * 0.764)};

            bitmap = Bitmap.createBitmap(bitmap, corners[0], corners[1], corners[2], corners[3]);
            Log.e("asos", "corners  [ " + corners[0] + ", " + corners[1] + ", " + corners[2] + ", " + corners[3] + "]");
        }
        // Writes to PATH as userId_side.jpg, for example user "u1" on side "4" gives "u1_4.jpg",
        // compressed according to the transformer's size setting, and stores the path in the
        // static filePath.
        filePath = PictureUtils.saveBitmap(bitmap, transformer.getCompressSize(), null, new String[]{PATH, transformer.getUserId() + "_" + image_type + ".jpg"});

        // The base64 is built from the file read back from disk, so it reflects the compressed
        // image rather than the original bitmap.
        return "data:image/jpg;base64," + BitmapUtils.bitmapToBase64(PictureUtils.loadBitmapWithFile(filePath));
    }


    //时间转换
    private String formatDate(String date) {
        // Converts yyyyMMdd to yyyy-MM-dd, for example "20300101" becomes "2030-01-01"; input that
        // does not parse, such as "", is returned unchanged.
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
        String result = date;
        try {
            Date parsed = inFormat.parse(date);
            result = outFormat.format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected boolean enableStatusBarColor() {
        return false;
    }

    @Override
    public boolean setCallbackResult(Object param) {
        if (null != mCallbackId) {
            TkCallbackManager.getInstance().excute(mCallbackId, param);
            mCallbackId = null;
            return true;
        }
        return false;
    }
}
