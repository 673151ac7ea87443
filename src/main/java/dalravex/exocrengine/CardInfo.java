package dalravex.exocrengine;

import android.graphics.Bitmap;

/**
 * 引擎识别结果与图像的组合
 */
public class CardInfo {

    /**
     * @param text 引擎输出的文本
     * @param stdCardIm 引擎裁出的身份证图像
     * @param image 原始图像，引擎未给出身份证图像时使用
     * @return 带身份证图像的识别结果
     */
    public EXIDCardResult parseRecoResult(String text, Bitmap stdCardIm, Bitmap image) {
        EXIDCardResult result = EXIDCardResult.decode(text);
        result.stdCardIm = stdCardIm != null ? stdCardIm : image;
        return result;
    }
}
