/*
 * Holds the single, process-wide configuration and dispatch point for ID card recognition. Callers
 * set appearance and behaviour options (icons, colours, tip texts, timeout, margin, custom view),
 * then start a scan through one of three recognizeWithSide overloads, each of which launches
 * CaptureActivity. The capture page registers itself through setmContext, and an outcome is
 * recorded through setResult and setStatus. That outcome is reported through onCardDectected for
 * the default page, or through the ViewEvent/ViewEventV2 hooks for a custom page. While a custom
 * page is open, the control methods post numbered messages to its handler, and still-image
 * recognition goes through IDPhoto or photoRecIdCard straight to the native engine.
 */
package dalravex.idcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import dalravex.engine.EngineManager;
import dalravex.exocrengine.CardInfo;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.exocrengine.DALRAVEXEngine;
import dalravex.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class IDCardManager {

	/**
	 * Bit flags for the native extraction mode, OR-ed together before being passed to
	 * nativeSetExtractImageMode2. The scan path uses BOARDER|DETECT (4|8 = 12), and the
	 * still-image path may add FAST and FINE to reach 15.
	 */
	final int EXTRACT_IDCARD_IMAGE_MODE_FAST = 1;
	final int EXTRACT_IDCARD_IMAGE_MODE_FINE = 2;
	final int EXTRACT_IDCARD_IMAGE_MODE_BOARDER = 4;
	final int EXTRACT_IDCARD_IMAGE_MODE_DETECT = 8;

	/**
	 * Scan levels 0, 1 and 2, kept by setScanMode(int); the field defaults to HIGH (2).
	 */
	public static final int ID_IMAGEMODE_LOW = 0;
	public static final int ID_IMAGEMODE_MEDIUM = ID_IMAGEMODE_LOW + 1;
	public static final int ID_IMAGEMODE_HIGH = ID_IMAGEMODE_MEDIUM + 1;

	/**
	 * Inclusive bounds that setScanMode(int, int) clamps the margin to before it reaches the
	 * native engine.
	 */
	private final int MIN_MARGIN = 1;
	private final int MAX_MARGIN = 128;

	/**
	 * 当前Activity暂停
	 */
	private boolean Pause = false;

	/**
	 * 拍照识别是否直接使用原始图片 如果使用的话 识别会比较快 但是 传进来的图像如果有角度可能会识别不到
	 */
	private boolean photoRecUseOriginalImg = false;

	private boolean hasBackIcon = false;

	/**
	 *
	 * @return the backIcon
	 */
	Bitmap getBackIcon() {
		return backIcon;
	}

	/**
	 * 是否设置了返回图标
	 * @return hasBackIcon
	 */
	boolean isHasBackIcon() {
		return hasBackIcon;
	}

	/**
	 *
	 * @param resources
	 * @param resId the backIcon to set
	 */
	public void setBackIcon(Resources resources,int resId) {
		// Ignored once a custom view has been set with setView, so this must be called before
		// setView. hasBackIcon becomes true only when decoding yields a bitmap, and false when
		// decoding throws.
		if(!isCustom){
			try{
				backIcon = BitmapFactory.decodeResource(resources,resId);
				if(backIcon!=null){
					hasBackIcon = true;
				}
			}catch (Exception e) {
				hasBackIcon = false;
			}
		}
	}

	private Bitmap backIcon = null;

	private boolean hasPhotoIcon = false;

	/**
	 *
	 * @return the photoIcon
	 */
	Bitmap getPhotoIcon() {
		return photoIcon;
	}

	/**
	 * 是否设置了拍照图标
	 * @return hasPhotoIcon
	 */
	boolean isHasPhotoIcon() {
		return hasPhotoIcon;
	}

	/**
	 *
	 * @param resources
	 * @param resId the photoIcon to set
	 */
	public void setPhotoIcon(Resources resources,int resId) {
		// Follows the same rules as setBackIcon: skipped in custom mode, and the flag is raised
		// only on a non-null decode.
		if(!isCustom){
			try{
				photoIcon = BitmapFactory.decodeResource(resources, resId);
				if(photoIcon!=null){
					hasPhotoIcon = true;
				}
			}catch (Exception e) {
				hasPhotoIcon = false;
			}
		}
	}

	private Bitmap photoIcon = null;

	private boolean hasScanLine = false;

	/**
	 *
	 * @return the scanLine
	 */
	Bitmap getScanLine() {
		return scanLine;
	}

	/**
	 *
	 * @param resources
	 * @param resId the scanLine to set
	 */
	public void setScanLine(Resources resources,int resId) {
		// Skipped in custom mode; hasScanLine is raised only when the resource decodes to a
		// bitmap.
		if(!isCustom){
			try{
				scanLine = BitmapFactory.decodeResource(resources, resId);
				if(scanLine!=null){
					hasScanLine = true;
				}
			}catch (Exception e) {
				hasScanLine = false;
			}
		}
	}

	private Bitmap scanLine = null;

	private boolean hasFlashIcon = false;

	/**
	 *
	 * @return the flashIcon
	 */
	Bitmap getFlashIcon() {
		return flashIcon;
	}
	/**
	 *
	 * @return the openFlashIcon
	 */
	Bitmap getFlashOnIcon() {
		return flashOnIcon;
	}

	/**
	 * 是否设置了闪光灯图标
	 * @return hasFlashIcon
	 */
	boolean isHasFlashIcon() {
		return hasFlashIcon;
	}

	/**
	 *
	 * @param resources
	 * @param flashOnResId the flashOnIcon to set
	 * @param flashResId the flashIcon to set
	 */
	public void setFlashIcon(Resources resources,int flashOnResId,int flashResId) {
		// Both bitmaps are decoded, and hasFlashIcon is raised only when both are non-null, so a
		// failed on-state icon leaves the flag unset even if the off icon loaded.
		if(!isCustom){
			try{
				flashOnIcon = BitmapFactory.decodeResource(resources, flashOnResId);
				flashIcon =  BitmapFactory.decodeResource(resources, flashResId);
				if(flashIcon!=null&&flashOnIcon!=null){
					hasFlashIcon = true;
				}
			}catch (Exception e) {
				hasFlashIcon = false;
			}
		}
	}

	private Bitmap flashIcon = null;
	/**
	 * Flash Icon
	 */
	private Bitmap flashOnIcon = null;

	/**
	 * 是否使用日志
	 */
	private boolean useLog = true;

	/**
	 * 是否自动开启flash
	 */
	private boolean autoFlash = true;

	/**
	 * 超时时间
	 */
	private long timeOut = 10 * 1000;

	/**
	 * 是否使用超时
	 */
	private boolean useTimeOut = false;

	/**
	 * 扫描模式
	 */
	private int scanMode = ID_IMAGEMODE_HIGH;

	/**
	 * 当前状态
	 */
	private int status = -1;

	/**
	 * 扫描框的颜色，如果非自定义扫描页，只支持最后八位进行设置
	 */
	private int scanFrameColor = 0xff1A6CC7;

	/**
	 * 扫描框的提示语颜色，如果非自定义扫描页，只支持最后八位进行设置
	 */
	private int tipRightColor = 0xff1A6CC7;

	/**
	 * 扫描框的提示语颜色，如果非自定义扫描页，只支持最后八位进行设置
	 */
	private int tipErrorColor = 0xffff0000;

	/**
	 * 是否为正面
	 */
	private boolean isFront = true;

	/**
	 * 扫描框的提示语大小，默认24
	 */
	private int tipTextSize = 24;

	/**
	 * 扫描页时身份证正面文案
	 */
	private String tipFrontRightText = "请将身份证放在屏幕中央，人像面朝上";

	/**
	 * 扫描页时身份证正面出错文案
	 */
	private String tipFrontErrorText = "检测到身份证国徽面，请将人像面朝上";

	/**
	 * 扫描页时身份证反面文案
	 */
	private String tipBackRightText = "请将身份证放在屏幕中央，国徽面朝上";

	/**
	 * 扫描页时身份证反面出错文案
	 */
	private String tipBackErrorText = "检测到身份证人像面，请将国徽面朝上";

	/**
	 * callBack API
	 */
	private IDCallBack idCallBack;

	/**
	 * 是否展示结果页顶部logo
	 */
	private boolean showLogo = true;

	/**
	 * 是否展示结果页顶部头像
	 */
	private boolean showPhoto = true;

	/**
	 * Time in milliseconds of the last recognizeWithSide call that got past the one-second
	 * debounce.
	 */
	private long recordTime;

	/**
	 * Listener for the default scan page. Its CARD_CODE_* values are the statuses that setStatus
	 * takes and that onCardDectected maps to these methods.
	 */
	public static interface IDCallBack {

		/**
		 * 识别超时
		 */
		public int CARD_CODE_TIMEOUT = -2;

		/**
		 * 识别失败
		 */
		public int CARD_CODE_FAIL = -1;

		/**
		 * 识别成功
		 */
		public int CARD_CODE_SUCCESS = 0;

		/**
		 * 取消识别
		 */
		public int CARD_CODE_CANCEL = 1;

		/**
		 * 识别身份证失败
		 *
		 * @param errorCode
		 *            错误码
		 */
		public void onRecFailed(int errorCode, Bitmap bitmap);

		/**
		 * 识别身份证成功
		 *
		 * @param result
		 *            身份证信息
		 */
		public void onRecSuccess(int Code, EXIDCardResult result);

		/**
		 * 用户取消识别
		 */
		public void onRecCanceled(int Code);

		/**
		 * 相机权限不足
		 */
		public void onCameraDenied();
	}

	/**
	 * 是否展示照相按钮
	 *
	 * @param showPhoto
	 */
	public void setShowPhoto(boolean showPhoto) {
		this.showPhoto = showPhoto;
	}

	/**
	 * 展示结果页顶部logo
	 * @param showLogo
	 */
	public void setShowLogo(boolean showLogo) {
		this.showLogo = showLogo;
	}

	/**
	 * 上下文context。
	 */
	private Context appContext;

	/**
	 * Result of id card
	 */
	private EXIDCardResult result = new EXIDCardResult();

	/**
	 * 单例持有者
	 */
	private static class LazyHolder {
		/**
		 * Holder idiom: the JVM initialises INSTANCE on the first access to LazyHolder, which is
		 * the first getInstance call. Class initialisation is thread-safe, so only one manager is
		 * ever built.
		 */
		private static IDCardManager INSTANCE = new IDCardManager();
	}

	/**
	 * Weak so the singleton does not keep the capture activity alive. get() can return null later,
	 * and getActivity and getCurrentImage allow for that.
	 */
	private WeakReference<CaptureActivity> mCaptureAct;

	/**
	 * 识别页的Handler
	 */
	private Handler recoHandler;

	/**
	 * 单例模式,保证只有一个IDCardManager对象;
	 *
	 * @return IDCardManager
	 */
	public static IDCardManager getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * 获取包名
	 * @return packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * 开启or关闭log
	 * @param isDebug boolean
	 */
	public void isDebug(boolean isDebug){
		// Writes a static flag on LogUtils, so it affects all logging through that class,
		// independently of the useLog field.
		LogUtils.isDebug = isDebug;
	}

	private IDCardManager() {
		// Default margin of 10, inside the 1..128 range that setScanMode(int, int) enforces.
		mMargin = 10;
	}

	private boolean isUseQuadAlgorithm = false;

	/**
	 * 是否使用更宽泛的四边形算法
	 * @return
	 */
	boolean isUseQuadAlgorithm() {
		return isUseQuadAlgorithm;
	}

	/**
	 * 更宽泛的四边形算法 走框时使用
	 * 默认false
	 * @param isUseQuadAlgorithm
	 */
	public void setUseQuadAlgorithm(boolean isUseQuadAlgorithm) {
		this.isUseQuadAlgorithm = isUseQuadAlgorithm;
	}

	private int mMargin;

	/**
	 * 获取边距大小
	 * @return
	 */
	int getMargin() {
		return mMargin;
	}

	/**
	 * Activity是否暂停
	 * @return Pause
	 */
	boolean isPause(){
		return Pause;
	}

	/**
	 * 设置上下文
	 * @param context Context
	 */
	void setAppContext(Context context){
		appContext = context;
	}

	/**
	 * 获取context
	 * @return context
	 */
	Context getAppContext() {
		return appContext;
	}

	/**
	 * 拍照识别是否直接使用原始图片
	 * @return photoRecUseOriginalImg
	 */
	boolean isPhotoRecUseOriginalImg() {
		return photoRecUseOriginalImg;
	}

	/**
	 * 设置拍照识别是否直接使用原始图片
	 * @param photoRecUseOriginalImg
	 */
	public void setPhotoRecUseOriginalImg(boolean photoRecUseOriginalImg) {
		this.photoRecUseOriginalImg = photoRecUseOriginalImg;
	}

	/**
	 * 是否使用日志
	 * @return useLog
	 */
	boolean isUseLog() {
		return useLog;
	}

	/**
	 * 是否有扫描线
	 * @return hasScanLine
	 */
	boolean isHasScanLine() {
		return hasScanLine;
	}

	/**
	 * 是否默认自动开启flash
	 * @return autoFlash
	 */
	boolean isAutoFlash() {
		return autoFlash;
	}

	/**
	 * 获取超时时间
	 * @return timeOut
	 */
	long getTimeOut() {
		return timeOut;
	}

	/**
	 * 是否设置的超时
	 * @return useTimeOut
	 */
	boolean isUseTimeOut() {
		return useTimeOut;
	}

	/**
	 * 获取扫描模式
	 * @return the scanMode
	 */
	public int getScanMode() {
		return scanMode;
	}

	/**
	 * 获取扫描框颜色
	 * @return the frameColor
	 */
	int getScanFrameColor() {
		// OR-ing 0xff000000 forces full opacity: a stored 0x001A6CC7 is returned as 0xff1A6CC7, so
		// only the lower 24 bits of the caller's colour take effect.
		return scanFrameColor | 0xff000000;
	}

	/**
	 * 使用log获取日志
	 * @param useLog
	 */
	public void setUseLog(boolean useLog) {
		this.useLog = useLog;
	}

	/**
	 * 自动开启闪光灯
	 * @param autoFlash
	 */
	public void setAutoFlash(boolean autoFlash) {
		this.autoFlash = autoFlash;
	}

	private boolean isCustom = false;

	/**
	 * 是否使用自定义扫描页
	 * @return isCustom
	 */
	boolean isCustom() {
		return isCustom;
	}

	/**
	 * 自定义视图
	 */
	private SoftReference<View> viewSoftReference;

	/**
	 * 获取视图
	 * @return view
	 */
	View getView() {
		// The garbage collector may clear the referent under memory pressure, so this can return
		// null even after setView was given a non-null view.
		if (viewSoftReference != null && viewSoftReference.get() != null) {
			return viewSoftReference.get();
		} else {
			return null;
		}
	}

	/**
	 * 设置自定义视图，传入null则关闭自定义扫描页
	 * @param view View
	 */
	public void setView(View view) {
		// A reference is made even for null. isCustom alone decides which recognizeWithSide
		// overloads are accepted and whether the icon setters take effect.
		viewSoftReference = new SoftReference<View>(view);
		if (view != null) {
			isCustom = true;
		} else {
			isCustom = false;
		}
	}

	private boolean isOrientationPortrait = false;

	/**
	 * 设置竖屏
	 */
	public void setOrientationPortrait(boolean orientationPortrait) {
		isOrientationPortrait = orientationPortrait;
	}

	/**
	 * 是否竖屏
	 */
	boolean isOrientationPortrait() {
		return isOrientationPortrait;
	}

	/**
	 * 设置为自定义扫描页的IDManager
	 * @param activity CaptureActivity
	 */
	void setmContext(CaptureActivity activity) {
		// The handler is captured once here. openPhoto, stopRecognize, continueRecognizeWithSide,
		// pauseRecognizeWithStopStream and setFlash all post to it, so passing null makes them
		// send nothing.
		mCaptureAct = new WeakReference<CaptureActivity>(activity);
		if (activity != null) {
			recoHandler = activity.getmHandler();
		}else {
			recoHandler = null;
		}
	}

	/**
	 * 设置超时时间
	 * @param timeOut
	 */
	public void setTimeOut(long timeOut) {
		// Setting any value switches timeouts on; no method here switches useTimeOut back off.
		useTimeOut = true;
		this.timeOut = timeOut;
	}

	/**
	 * 卡片识别到结果的处理
	 */
	void onCardDectected() {
		// Status 0 delivers the result. Statuses -1 and -2 report failure with the result's
		// stdCardIm when present, otherwise null, and 1 reports cancel. The reset value -1 equals
		// CARD_CODE_FAIL, so if no other status was set the listener gets onRecFailed. Any other
		// value notifies nobody.
		if (idCallBack != null) {
			switch (status) {
			case IDCallBack.CARD_CODE_SUCCESS:
				idCallBack.onRecSuccess(IDCallBack.CARD_CODE_SUCCESS, result);
				break;
			case IDCallBack.CARD_CODE_FAIL:
				if (result != null) {
					if (result.stdCardIm != null) {
						idCallBack.onRecFailed(IDCallBack.CARD_CODE_FAIL,
								result.stdCardIm);
					} else {
						idCallBack.onRecFailed(IDCallBack.CARD_CODE_FAIL, null);
					}
				} else {
					idCallBack.onRecFailed(IDCallBack.CARD_CODE_FAIL, null);
				}

				break;
			case IDCallBack.CARD_CODE_TIMEOUT:
				if (result != null) {
					if (result.stdCardIm != null) {
						idCallBack.onRecFailed(IDCallBack.CARD_CODE_TIMEOUT,
								result.stdCardIm);
					} else {
						idCallBack.onRecFailed(IDCallBack.CARD_CODE_TIMEOUT,
								null);
					}
				} else {
					idCallBack.onRecFailed(IDCallBack.CARD_CODE_TIMEOUT, null);
				}
				break;
			case IDCallBack.CARD_CODE_CANCEL:
				idCallBack.onRecCanceled(IDCallBack.CARD_CODE_CANCEL);
				break;
			default:
				break;
			}
		}
		// Clearing the callback, the result and the status makes delivery one-shot. A second call
		// before the next recognizeWithSide finds idCallBack null and reports nothing.
		idCallBack = null;
		result = null;
		setStatus(-1);
	}

	/**
	 * 设置状态
	 * @param status
	 */
	void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 回调取消事件
	 */
	void onBack() {
		// viewEvent is checked before viewEventV2, as in every hook below. The notified listener
		// is then dropped, so a later back event reaches nobody.
		if (viewEvent != null) {
			viewEvent.onBack();
			viewEvent = null;
		} else if (viewEventV2 != null) {
			viewEventV2.onBack();
			viewEventV2 = null;
		}
	}

	/**
	 * 处理超时事件
	 * @param bitmap 图片
     */
	void onTimeOut(Bitmap bitmap) {
		// Forwarded only in custom mode. The ViewEvent variant takes no bitmap, so the frame
		// reaches only a ViewEventV2 listener.
		if (isCustom && viewEvent != null) {
			viewEvent.onTimeOut();
		} else if (isCustom && viewEventV2!=null) {
			viewEventV2.onTimeOut(bitmap);
		}
	}

	/**
	 * 处理灯光强度事件
	 * @param lightValue 灯光强度
     */
	void onLightChanged(float lightValue){
		if (isCustom && viewEvent != null) {
			viewEvent.onLightChanged(lightValue);
		} else if (isCustom && viewEventV2!=null) {
			viewEventV2.onLightChanged(lightValue);
		}
	}

	/**
	 * 自定义扫描页检测到卡片的处理
	 * @param success 是否识别成功，失败时回调null
	 */
	void onCardDectectedCustom(boolean success) {
		// Unlike the neighbouring hooks, this does not check isCustom. On failure the listener
		// receives null instead of the stored result.
		if (viewEvent != null) {
			if (success) {
				viewEvent.onCardDetected(result);
			} else {
				viewEvent.onCardDetected(null);
			}
		} else if (viewEventV2 != null) {
			if (success) {
				viewEventV2.onCardDetected(result);
			} else {
				viewEventV2.onCardDetected(null);
			}
		}
	}

	/**
	 * 处理识别到错误的身份证面的事件
	 */
	void onRecoErrorWithWrongSide() {
		if (isCustom && viewEvent != null) {
			viewEvent.onRecoErrorWithWrongSide();
		} else if (isCustom && viewEventV2 != null) {
			viewEventV2.onRecoErrorWithWrongSide();
		}
	}

	/**
	 * 是否展示结果页顶部头像
	 * @return true 展示，false 不展示 ，默认为true
	 */
	boolean isShowPhoto() {
		return showPhoto;
	}

	/**
	 * 展示结果页顶部logo
	 * @return true 展示，false 不展示 ，默认为true
	 */
	boolean isShowLogo() {
		// When the engine manager's isBate() returns true, the logo is shown whatever setShowLogo
		// was given.
		if (EngineManager.getInstance().isBate()) {
			return true;
		}
		return showLogo;
	}

	void setResult(EXIDCardResult result){
		this.result = result;
	}

	boolean isFront() {
		return isFront;
	}

	/**
	 * 自定义界面的接口
	 */
	private ViewEvent viewEvent;

	/**
	 *  自定义界面的接口
	 */
	private ViewEventV2 viewEventV2;

	/**
	 * 拍照识别回调
	 */
	private PhotoCallBack photoCallBack;

	public interface PhotoCallBack{

		/**
		 * 图像识别身份证成功
		 *
		 * @param result
		 *            身份证信息
		 */
		public void onPhotoRecSuccess(EXIDCardResult result);

		/**
		 * 识别身份证失败
		 *
		 * @param image
		 *            原始图片
		 */
		public void onPhotoRecFailed(Bitmap image);
	}

	/**
	 * 回调是否进行多重验证
	 */
	private boolean useDoubleCheck = true;

	/**
	 * 自定义界面的接口
	 *
	 * @param viewEvent
	 */
	public void recognizeWithSide(ViewEvent viewEvent,Context context,boolean isFront) {
		// A call within 1000 ms of the last accepted one returns silently. recordTime is refreshed
		// before the isCustom check, so a call then rejected for the wrong mode still restarts the
		// window.
		if(System.currentTimeMillis() - recordTime<1000)return;
		recordTime = System.currentTimeMillis();
		// Valid only after setView(non-null). The result and status are reset so nothing left over
		// from an earlier scan is reported. viewEventV2 is not cleared, but viewEvent wins in
		// every hook.
		if (isCustom) {
			this.viewEvent = viewEvent;
			this.isFront = isFront;
			result = null;
			status = -1;
			LogUtils.i("hardwareSupportCheck "+hardwareSupportCheck());
			if (hardwareSupportCheck()) {
				// Re-applies the native extraction flags with the current margin before the page
				// starts. The two-argument setScanMode leaves the scanMode field unchanged.
				setScanMode(IDCardManager.ID_IMAGEMODE_HIGH, mMargin);
				Intent intent = new Intent(context, CaptureActivity.class);
				// The side reaches the capture page both as the "isFont" extra and through the
				// isFront field.
				intent.putExtra("isFont",isFront);
				context.startActivity(intent);
				// The application context is kept instead of the caller's, so the singleton holds
				// no Activity.
				appContext = context.getApplicationContext();
			} else {
				// 相机权限不足
				if (viewEvent != null) {
					viewEvent.onCameraDenied();
				}
			}
		} else {
			LogUtils.e("调用自定义视图识别前需调用setView(view)接口设置自定义视图");
		}
	}

	/**
	 * 设置回调使用多接口
	 * @param viewEventV2
	 */
	public void recognizeWithSide(ViewEventV2 viewEventV2,Context context,boolean isFront) {
		if(System.currentTimeMillis() - recordTime<1000)return;
		recordTime = System.currentTimeMillis();
		if (isCustom) {
			// viewEvent is cleared because every hook checks it first. Otherwise a listener left
			// over from an earlier ViewEvent scan would receive this scan's events.
			this.viewEvent = null;
			this.viewEventV2 = viewEventV2;
			this.isFront = isFront;
			result = null;
			status = -1;
			if (hardwareSupportCheck()) {
				setScanMode(IDCardManager.ID_IMAGEMODE_HIGH, mMargin);
				Intent intent = new Intent(context, CaptureActivity.class);
				intent.putExtra("isFont",isFront);
				context.startActivity(intent);
				appContext = context.getApplicationContext();
			} else {
				// 相机权限不足
				if (viewEventV2 != null) {
					viewEventV2.onCameraDenied();
				}
			}
		} else {
			LogUtils.e("调用自定义视图识别前需调用setView(view)接口设置自定义视图");
		}
	}

	public void setUseDoubleCheck(boolean useDoubleCheck) {
		this.useDoubleCheck = useDoubleCheck;
	}
	
	public boolean isUseDoubleCheck() {
		return useDoubleCheck;
	}

	/**
	 *身份证识别的回调
	 * @param idcb IDCallBack
	 */
	public void recognizeWithSide(IDCallBack idcb,Context context,boolean isFront) {
		if(System.currentTimeMillis() - recordTime<1000)return;
		recordTime = System.currentTimeMillis();
		// Default-page path, refused while a custom view is set; call setView(null) to allow it.
		if (!isCustom) {
			this.idCallBack = idcb;
			this.isFront = isFront;
			result = null;
			status = -1;
			if (hardwareSupportCheck()) {
				setScanMode(IDCardManager.ID_IMAGEMODE_HIGH, mMargin);
				Intent intent = new Intent(context, CaptureActivity.class);
				intent.putExtra("isFont",isFront);
				context.startActivity(intent);
				appContext = context.getApplicationContext();
			} else {
				// 相机权限不足
				if (idCallBack != null) {
					// idCallBack was just assigned from idcb, so idcb is told whenever it is
					// non-null.
					idCallBack.onCameraDenied();
				}
			}
		} else {
			LogUtils.e("调用setView(view)接口后，不能调用默认扫描页识别，可以传入空值以关闭自定义扫描页接口");
		}
	}

	/**
	 * Photo Rec
	 * @param bmp 图片
     * @param back 回调
     */
	public void recPhoto(Bitmap bmp, PhotoCallBack back) {
		// Runs recognition synchronously on the caller's thread. back is called in both outcomes
		// and must be non-null; on failure it gets back the same bitmap that was passed in.
		EXIDCardResult result = new IDPhoto().photoRec(bmp);
		if (result != null) {
			back.onPhotoRecSuccess(result);
		} else {
			back.onPhotoRecFailed(bmp);
		}
	}

	/**
	 * 异步识别
	 * @param bmp 图片
	 * @param back 回调
	 * @param activity 当前Activity
	 */
	public void recPhotoAsync(final Bitmap bmp, final PhotoCallBack back, final Activity activity) {
		photoCallBack = back;
		final IDPhoto photo = new IDPhoto();
		// Each call starts its own thread for recognition and posts the outcome to the given
		// activity's UI thread, so both callbacks run on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final EXIDCardResult result = photo.photoRec(bmp);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							back.onPhotoRecFailed(bmp);
						} else {
							back.onPhotoRecSuccess(result);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 异步识别
	 *
	 * @param bmp 图片
	 * @param back 回调
	 */
	public void recPhotoAsync(final Bitmap bmp, final PhotoCallBack back) {
		photoCallBack = back;
		final IDPhoto photo = new IDPhoto();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final EXIDCardResult result = photo.photoRec(bmp);
				// The activity is looked up only after recognition finishes. If the engine manager
				// has none, the error is logged and neither callback fires.
				final Activity activity = EngineManager.getInstance().getActivity();
				if(activity == null) {
					LogUtils.e("请确认是否进行了初始化！");
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							back.onPhotoRecFailed(bmp);
						} else {
							back.onPhotoRecSuccess(result);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 设置扫描模式及边距，边距限制在MIN_MARGIN到MAX_MARGIN之间
	 *
	 * @param mode
	 * @param margin
	 */
	public void setScanMode(int mode, int margin) {
		// Clamps to [1, 128]: 0 becomes 1, 200 becomes 128 and 10 stays 10. The clamped value is
		// both stored and handed to the native engine.
		margin = margin >= MIN_MARGIN ? margin : MIN_MARGIN;
		margin = margin > MAX_MARGIN ? MAX_MARGIN : margin;
		this.mMargin = margin;
		DALRAVEXEngine.nativeSetExtractImageMode2(
				EXTRACT_IDCARD_IMAGE_MODE_BOARDER
				| EXTRACT_IDCARD_IMAGE_MODE_DETECT, margin);
	}

	/**
	 * 设置扫描身份证模式
	 *
	 * @param scanMode
	 *            IDManager.ID_IMAGEMODE_LOW(快速) or
	 *            IDManager.ID_IMAGEMODE_MEDIUM(平衡) or
	 *            IDManager.ID_IMAGEMODE_HIGH(精细，默认)
	 *
	 */
	public void setScanMode(int scanMode) {
		// Only the field takes scanMode. The native call always receives the fixed flags 4|8 = 12
		// and the current margin.
		this.scanMode = scanMode;
		DALRAVEXEngine.nativeSetExtractImageMode2(
				EXTRACT_IDCARD_IMAGE_MODE_BOARDER
				| EXTRACT_IDCARD_IMAGE_MODE_DETECT, mMargin);
	}

	/**
	 * 设置包名
	 * @param packageName
     */
	@Deprecated
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * 获取相机预览缩小的倍数
	 *
	 */
	private double density = 0;

	private boolean isScreenFlagSecure;
	private String packageName = null;

	/**
	 * 是否禁止截屏
	 * @return isScreenFlagSecure
	 */
	public boolean isScreenFlagSecure() {
		return isScreenFlagSecure;
	}

	/**
	 * 设置是否禁止截屏
	 * @param isScreenFlagSecure
	 */
	public void setScreenFlagSecure(boolean isScreenFlagSecure) {
		this.isScreenFlagSecure = isScreenFlagSecure;
	}

	/**
	 * 是否使用硬盘上的图片进行识别
	 */
	private boolean isRecPhotoHard;

	public boolean isRecPhotoHard() {
		return isRecPhotoHard;
	}

	/**
	 * 获取相机预览缩小的倍数
	 * @return
	 */
	public double getDensity() {
		return density;
	}

	/**
	 * 设置相机预览缩小的倍数
	 *
	 */
	public void setDensity(double density) {
		this.density = density;
	}

	/**
	 * 是否使用硬盘上的图片进行识别
	 *
	 * @param isRecPhotoHard
	 */
	public void setRecPhotoHard(boolean isRecPhotoHard) {
		this.isRecPhotoHard = isRecPhotoHard;
	}

	/**
	 * 获取当前图像
	 *
	 * @return
	 */
	public Bitmap getCurrentImage() {
		// The capture activity's handler is cast to CaptureActivityHandler to read its last frame;
		// this only applies to the custom scan page while it is open.
		if (isCustom && mCaptureAct != null && mCaptureAct.get() != null) {
			return ((CaptureActivityHandler) mCaptureAct.get().getHandler())
					.getLastData();
		}
		return null;
	}

	/**
	 * 获取当前Activity
	 *
	 * @return CaptureActivity
	 */
	public Activity getActivity() {
		// The weak reference may already be cleared, in which case null is returned even in custom
		// mode.
		if (isCustom && mCaptureAct != null) {
			return mCaptureAct.get();
		}
		return null;
	}

	/**
	 * 打开系统相册
	 */
	public void openPhoto() {
		// Posts what=1006 to the capture page's handler. Nothing happens outside custom mode or
		// before setmContext has supplied a handler.
		if (isCustom && recoHandler != null) {
			Message msg = recoHandler
					.obtainMessage(1006);
			recoHandler.sendMessage(msg);
		}
	}

	/**
	 * 停止识别
	 */
	public void stopRecognize() {
		if (isCustom) {
			// Pause is cleared before message 1002 is posted, so isPause reports false even when
			// there is no handler.
			Pause = false;
			if (recoHandler != null) {
				Message msg = recoHandler
						.obtainMessage(1002);
				recoHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 继续识别
	 * @param isFront
	 */
	public void continueRecognizeWithSide(boolean isFront) {
		if (isCustom) {
			// The listener's scan view is refreshed for the new side before message 1004 is
			// posted. With neither listener set, only Pause changes.
			Pause = false;
			if (recoHandler != null && viewEvent != null) {
				this.isFront = isFront;
				viewEvent.refreshScanViewByRecoContnueWithSide(isFront);
				Message msg = recoHandler
						.obtainMessage(1004);
				recoHandler.sendMessage(msg);
			} else if (recoHandler != null && viewEventV2 != null) {
				this.isFront = isFront;
				viewEventV2.refreshScanViewByRecoContnueWithSide(isFront);
				Message msg = recoHandler
						.obtainMessage(1004);
				recoHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 暂停识别
	 * stopStream 是否停止摄像头流
	 * 停掉摄像头视频流以省电（异步方式） stopStream
	 */
	public void pauseRecognizeWithStopStream(boolean stopStream) {
		if (isCustom && viewEvent != null) {
			// Pause is set and the listener told before message 1005 is posted, with stopStream
			// boxed as the message's obj.
			Pause = true;
			viewEvent.onPauseRecognize();
			if (recoHandler != null) {
				Message msg = recoHandler
						.obtainMessage(
								1005,
								stopStream);
				recoHandler.sendMessage(msg);
			}
		} else if (isCustom && viewEventV2 != null) {
			Pause = true;
			viewEventV2.onPauseRecognize();
			if (recoHandler != null) {
				Message msg = recoHandler
						.obtainMessage(
								1005,
								stopStream);
				recoHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 设置闪光灯
	 * @param flashOn
	 */
	public void setFlash(boolean flashOn) {
		// flashOn is boxed into the obj of message 1007; outside custom mode nothing is sent.
		if (isCustom) {
			if (recoHandler != null) {
				Message msg = recoHandler
						.obtainMessage(1007,
								flashOn);
				recoHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 设置扫描框的颜色，如果非自定义扫描页只支持设置ARGB八位中的后六位
	 * @param color int
     *
     */
	public void setScanFrameColor(int color) {
		scanFrameColor = color;
	}

	/**
	 * 设置扫描页时身份证提示语大小,默认24
	 * @param textSize int
     */
	public void setTipTextSize(int textSize) {
		this.tipTextSize = textSize;
	}

	/**
	 * 获取扫描页身份证提示语的字号大小
	 * @return the tipTextSize
	 */
	int getTipTextSize() {
		return tipTextSize;
	}

	/**
	 * 获取扫描页时身份证正面提示语
	 * @return tipFrontRightText
	 */
	String getTipFrontRightText() {
		return tipFrontRightText;
	}

	/**
	 * 获取扫描页时身份证正面国徽面错误提示语
	 * @return tipFrontErrorText
	 */
	String getTipFrontErrorText() {
		return tipFrontErrorText;
	}

	/**
	 * 获取扫描页时身份证右提示语颜色
	 * @return tipRightColor
	 */
	int getTipRightColor() {
		// Returned as stored, unlike getScanFrameColor, which forces full alpha.
		return tipRightColor;
	}

	/**
	 * 获取扫描页时身份证错误提示语颜色
	 * @return tipErrorColor
	 */
	int getTipErrorColor() {
		return tipErrorColor;
	}

	/**
	 * 获取扫描页时身份证反面提示语
	 * @return tipBackRightText
	 */
	String getTipBackRightText() {
		return tipBackRightText;
	}

	/**
	 * 获取扫描页时身份证反面人像面错误提示语
	 * @return tipBackErrorText
	 */
	String getTipBackErrorText() {
		return tipBackErrorText;
	}

	/**
	 * 设置扫描框提示语颜色，如果非自定义扫描页只支持设置ARGB八位中的后六位
	 * @param color int
     */
	public void setTipRightColor(int color){
		tipRightColor = color;
	}

	/**
	 * 设置扫描框提示语颜色，如果非自定义扫描页只支持设置ARGB八位中的后六位
	 * @param color int
     */
	public void setTipErrorColor(int color){
		tipErrorColor = color;
	}

	/**
	 * 设置扫描页时身份证正面文案,可以手动对文案进行换行设置
	 * @param text String
     */
	public void setTipFrontRightText(String text){
		tipFrontRightText = text;
	}

	/**
	 * 设置扫描页时身份证正面人像面错误提示语,可以手动对文案进行换行设置
	 * @param text String
     */
	public void setTipFrontErrorText(String text){
		tipFrontErrorText = text;
	}

	/**
	 * 设置扫描页时身份证反面文案,可以手动对文案进行换行设置
	 * @param text String
     */
	public void setTipBackRightText(String text){
		tipBackRightText = text;
	}

	/**
	 * 设置扫描页时身份证反面人像面错误提示语,可以手动对文案进行换行设置
	 * @param text String
     */
	public void setTipBackErrorText(String text){
		tipBackErrorText = text;
	}

	/**
	 * 硬件支持检测
	 *
	 * @return
	 */
	private boolean hardwareSupportCheck() {
		// Support here means at least one back-facing camera exists.
		return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/**
	 * 判断手机是否有指定朝向的摄像头
	 *
	 * @param facing
	 *            摄像头朝向
	 * @return 是否有该朝向的摄像头
	 */
	private static boolean checkCameraFacing(final int facing) {
		// One CameraInfo is reused for every index, and the loop returns on the first match. With
		// zero cameras it returns false at once.
		final int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, info);
			if (facing == info.facing) {
				return true;
			}
		}
		return false;
	}

	/**
	 * photo rec id card
	 * @param image 图片
	 * @return 识别结果
	 */
	public EXIDCardResult photoRecIdCard(Bitmap image) {
		Bitmap stdCardIm = null;
		// Output buffers for the native call, with 8000 passed next to pocrSign as its capacity.
		// confidence is filled but never read in this method.
		byte[] pocrSign = new byte[8000];
		int[] confidence = new int[16];
		// In disk-photo mode only BOARDER|DETECT (12) is set; otherwise FAST|FINE are added
		// (1|2|4|8 = 15). The margin is the manager's clamped value, and getInstance() returns
		// this same object.
		if (getInstance().isRecPhotoHard()) {
			DALRAVEXEngine.nativeSetExtractImageMode2(
					EXTRACT_IDCARD_IMAGE_MODE_BOARDER
					| EXTRACT_IDCARD_IMAGE_MODE_DETECT,
					IDCardManager.getInstance().getMargin());
		} else {
			DALRAVEXEngine.nativeSetExtractImageMode2(
					EXTRACT_IDCARD_IMAGE_MODE_FAST
					| EXTRACT_IDCARD_IMAGE_MODE_FINE
					| EXTRACT_IDCARD_IMAGE_MODE_BOARDER
					| EXTRACT_IDCARD_IMAGE_MODE_DETECT,
					IDCardManager.getInstance().getMargin());
		}
		// A null bitmap means recognition failed, and the method returns null without reading
		// pocrSign.
		stdCardIm = DALRAVEXEngine.nativeRecoIDCardV3StillImage(image, 0, 1, pocrSign, 8000,confidence);
		if (stdCardIm != null) {
			// 结果以0结尾，没有0时使用整个缓冲区
			int count = 0;
			// For example, a buffer starting 41 42 00 stops with count 2, so only two bytes are
			// decoded.
			while (count < pocrSign.length && pocrSign[count] != 0) {
				count++;
			}
			String result = null;
			try {
				// If the charset is unavailable, the exception is printed and result stays null,
				// which is still passed on to parseRecoResult.
				result = new String(pocrSign, 0, count, "gbk");
				LogUtils.i("idcard：" + result.length());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// CardInfo parses the text and is given both the bitmap returned by the engine and the
			// original input image.
			return new CardInfo().parseRecoResult(result, stdCardIm, image);
		}
		return null;
	}

}
