/*
 * Same callbacks as ViewEvent, except that onTimeOut carries a Bitmap. The two interfaces are
 * unrelated types, so implementing one does not implement the other.
 */
package dalravex.idcard;

import android.graphics.Bitmap;
import android.os.Parcelable;

/**
 * 自定义扫描页的事件，超时时带回最后一帧图像
 */
public interface ViewEventV2 {

    void onLightChanged(float lightValue);

    void onCardDetected(Parcelable idcard);

    void onPauseRecognize();

    void onCameraDenied();

    void onTimeOut(Bitmap bitmap);

    void onBack();

    void onRecoErrorWithWrongSide();

    void refreshScanViewByRecoContnueWithSide(boolean isFront);
}
