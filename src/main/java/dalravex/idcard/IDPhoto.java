/*
 * Recognizes an ID card in a still bitmap by handing it to the IDCardManager singleton; a null
 * bitmap returns null without calling it.
 */
package dalravex.idcard;

import android.graphics.Bitmap;

import dalravex.exocrengine.EXIDCardResult;

/**
 * 图片识别身份证
 */
class IDPhoto {

    /**
     * @return 识别结果（带身份证图像），图片中没有身份证时为null
     */
    EXIDCardResult photoRec(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return IDCardManager.getInstance().photoRecIdCard(bitmap);
    }
}
