package dalravex.bankcard;

import android.graphics.Bitmap;

/**
 * 银行卡识别结果
 */
public class EXBankCardInfo {
    /** 银行卡图像 */
    public Bitmap bitmap;
    /** 识别所用的整幅图像 */
    public Bitmap fullImage;
    /** 卡号 */
    public String strNumbers;
    /** 发卡银行 */
    public String strBankName;
    /** 卡名 */
    public String strCardName;
    /** 卡种（借记卡、贷记卡…） */
    public String strCardType;
}
