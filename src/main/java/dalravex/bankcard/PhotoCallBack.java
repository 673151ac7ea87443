/*
 * Callbacks for recognizing a single supplied photo: card info on success, the image on failure.
 */
package dalravex.bankcard;

import android.graphics.Bitmap;

/**
 * 拍照识别回调
 */
public interface PhotoCallBack {

    void onPhotoRecSuccess(EXBankCardInfo cardInfo);

    /**
     * @param bitmap 传入的图像
     */
    void onPhotoRecFailed(Bitmap bitmap);
}
