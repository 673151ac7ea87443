/*
 * Stand-in for the face detector library com.hisign.facedetectv1small (native, not served by any
 * registry): only the FaceInfo record that engine.LiveDetector fills and the SDK caches.
 */
package com.hisign.facedetectv1small;

public class FaceDetect {

    /** One face found in a 640x480 NV21 frame (frame coordinates). */
    public static class FaceInfo {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        /** mean luma of the face box */
        public final int luma;
        /** mean Cr (V) of the face box */
        public final int chromaRed;
        /** mean absolute difference of horizontally adjacent luma samples: higher is sharper */
        public final int sharpness;

        public FaceInfo(int left, int top, int right, int bottom, int luma, int chromaRed, int sharpness) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.luma = luma;
            this.chromaRed = chromaRed;
            this.sharpness = sharpness;
        }
    }
}
