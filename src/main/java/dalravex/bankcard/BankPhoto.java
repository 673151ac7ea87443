package dalravex.bankcard;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 单张图像的银行卡识别
 */
class BankPhoto {

    BankPhoto(Context context) {
        // 引擎识别图像不需要 context
    }

    /**
     * @return 从不为空；识别失败时 strNumbers 为空
     */
    EXBankCardInfo photoRec(Bitmap bitmap) {
        EXBankCardInfo info = BankManager.getInstance().photoRecBank(bitmap);
        if (info == null) {
            info = new EXBankCardInfo();
        } else {
            info.bitmap = bitmap;
        }
        info.fullImage = bitmap;
        return info;
    }
}
