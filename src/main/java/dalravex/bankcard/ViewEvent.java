package dalravex.bankcard;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * 自定义扫描页（setView）的事件
 */
public interface ViewEvent {

    /**
     * 识别到银行卡（null 表示相册图像识别失败）；之后识别暂停，直到 continueRecognize 或 stopRecognize
     */
    void onBankCardDetected(EXBankCardInfo cardInfo);

    /**
     * @param bitmap 超时时的最后一帧，可能为空
     */
    void onTimeOut(Bitmap bitmap);

    /**
     * @param lightValue 预览帧的平均亮度（0-255）
     */
    void onLightChanged(float lightValue);

    void onBack();

    void onCameraDenied();

    /**
     * @param orientation BankManager.ORIENTATION_*
     * @return 该方向下识别区域在预览帧中的像素位置；null 表示整帧识别
     */
    Rect getRectByOrientation(int orientation);

    /**
     * 扫描页方向确定后，按该方向重绘自定义视图
     *
     * @param orientation BankManager.ORIENTATION_*
     */
    void invalideView(int orientation);
}
