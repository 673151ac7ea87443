/*
 * Callbacks a custom scan page implements to receive brightness, recognition results, pause,
 * camera denial, timeout, back and wrong-side events.
 */
package dalravex.idcard;

import android.os.Parcelable;

/**
 * 自定义扫描页的事件
 */
public interface ViewEvent {

    /** 光线强度（预览帧的平均亮度 0~255） */
    void onLightChanged(float lightValue);

    /** 识别到所需的身份证面（EXIDCardResult），相册图片识别失败时为null */
    void onCardDetected(Parcelable idcard);

    void onPauseRecognize();

    void onCameraDenied();

    void onTimeOut();

    void onBack();

    /** 识别到另一面 */
    void onRecoErrorWithWrongSide();

    void refreshScanViewByRecoContnueWithSide(boolean isFront);
}
