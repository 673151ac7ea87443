/*
 * Holds one ID-card recognition result: the side (type), an occlusion flag, the text fields and
 * the card image. decode builds it from engine text, the Parcel constructor and writeToParcel
 * carry it between components using one fixed field order, and toString renders a one-line summary
 * chosen by type.
 */
package dalravex.exocrengine;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 身份证识别结果
 */
public class EXIDCardResult implements Parcelable {

    /** 1 人像面，2 国徽面，0 未识别到 */
    public int type;
    /** 1 表示有遮挡 */
    public int isComplete;
    public String cardnum;
    public String name;
    public String sex;
    public String nation;
    public String birth;
    public String address;
    public String office;
    /** yyyyMMdd-yyyyMMdd */
    public String validdate;
    /** 身份证图像 */
    public Bitmap stdCardIm;

    public EXIDCardResult() {
    }

    /**
     * 解析识别引擎输出的文本（每行 key=value），未知的行忽略
     */
    public static EXIDCardResult decode(String text) {
        // Null input yields an empty result whose type is 0, which toString reports as not
        // recognized.
        EXIDCardResult result = new EXIDCardResult();
        if (text == null) {
            return result;
        }
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            // Lines without '=', or starting with '=', are skipped; since indexOf finds the first
            // '=', a line such as address=a=b gives key address and value a=b.
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // A non-numeric type or isComplete value skips only that line, leaving the field at
            // its previous value (0 by default); the string keys below never throw here.
            try {
                if ("type".equals(key)) {
                    result.type = Integer.parseInt(value);
                } else if ("isComplete".equals(key)) {
                    result.isComplete = Integer.parseInt(value);
                }
            } catch (NumberFormatException e) {
                continue;
            }
            // Values are stored trimmed, and a key that appears twice keeps the later line's
            // value.
            if ("cardnum".equals(key)) {
                result.cardnum = value;
            } else if ("name".equals(key)) {
                result.name = value;
            } else if ("sex".equals(key)) {
                result.sex = value;
            } else if ("nation".equals(key)) {
                result.nation = value;
            } else if ("birth".equals(key)) {
                result.birth = value;
            } else if ("address".equals(key)) {
                result.address = value;
            } else if ("office".equals(key)) {
                result.office = value;
            } else if ("validdate".equals(key)) {
                result.validdate = value;
            }
        }
        return result;
    }

    /**
     * The read order must mirror writeToParcel exactly: two ints, eight strings, then the Bitmap;
     * reordering either side shifts every following field.
     */
    protected EXIDCardResult(Parcel in) {
        type = in.readInt();
        isComplete = in.readInt();
        cardnum = in.readString();
        name = in.readString();
        sex = in.readString();
        nation = in.readString();
        birth = in.readString();
        address = in.readString();
        office = in.readString();
        validdate = in.readString();
        stdCardIm = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(isComplete);
        dest.writeString(cardnum);
        dest.writeString(name);
        dest.writeString(sex);
        dest.writeString(nation);
        dest.writeString(birth);
        dest.writeString(address);
        dest.writeString(office);
        dest.writeString(validdate);
        // The image travels inside the Parcel itself, so a large Bitmap enlarges the parcel
        // accordingly.
        dest.writeParcelable(stdCardIm, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EXIDCardResult> CREATOR = new Creator<EXIDCardResult>() {
        @Override
        public EXIDCardResult createFromParcel(Parcel in) {
            return new EXIDCardResult(in);
        }

        @Override
        public EXIDCardResult[] newArray(int size) {
            return new EXIDCardResult[size];
        }
    };

    @Override
    public String toString() {
        // Type 1 lists the portrait-side fields, type 2 the emblem-side fields, and any other type
        // gives the not-recognized text; unset string fields appear as "null" through string
        // concatenation.
        if (type == 1) {
            return "人像面 " + name + " " + sex + " " + nation + " " + birth + " " + cardnum + " " + address
                    + (isComplete == 1 ? " (有遮挡)" : "");
        } else if (type == 2) {
            return "国徽面 " + office + " " + validdate + (isComplete == 1 ? " (有遮挡)" : "");
        }
        return "未识别到身份证";
    }
}
