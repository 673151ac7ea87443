/*
 * Ranks face detections: higher sharpness first, then larger bounding-box area, then lower order,
 * so a sorted map puts the best face first. PictureBuffer.put sets order before insertion, so two
 * faces with equal sharpness and area still compare as different.
 */
package picbuffer;

import com.hisign.facedetectv1small.FaceDetect;

/**
 * 缓存中的一张人脸图片的质量：越清晰越好，同样清晰时人脸越大越好，再按放入的先后。
 */
public class FacePicture implements Comparable<FacePicture> {

    private final FaceDetect.FaceInfo face;
    int order;

    public FacePicture(FaceDetect.FaceInfo face) {
        this.face = face;
    }

    private int area() {
        // Width times height of the box; left 100, right 228, top 50, bottom 178 gives 128*128 =
        // 16384.
        return (face.right - face.left) * (face.bottom - face.top);
    }

    @Override
    public int compareTo(FacePicture other) {
        if (face.sharpness != other.face.sharpness) {
            return Integer.compare(other.face.sharpness, face.sharpness);
        }
        if (area() != other.area()) {
            return Integer.compare(other.area(), area());
        }
        return Integer.compare(order, other.order);
    }
}
