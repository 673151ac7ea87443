package dalravex.bankcard;

import android.graphics.Bitmap;

/**
 * 默认扫描页的识别结果回调
 */
public interface DataCallBack {

    /**
     * @param status   0
     * @param cardInfo 卡号、银行信息与银行卡图像
     */
    void onRecSuccess(int status, EXBankCardInfo cardInfo);

    /**
     * @param status -2 超时（最后一帧图像，可能为空），-1 识别失败（原图）
     * @param bitmap 图像
     */
    void onRecFailed(int status, Bitmap bitmap);

    /**
     * @param status 1 用户取消
     */
    void onRecCanceled(int status);

    /**
     * 没有可用的摄像头
     */
    void onCameraDenied();
}
