/*
 * Stand-in for the liveness engine engine.LiveDetector (a native library that no registry serves).
 * It does no real face or action recognition: it decides from the submitted 640x480 NV21 frames
 * with plain rules, and fires the listeners from that.
 * - A frame with more than 80% of its luma samples below 50 is too dark.
 * - A face is a bright region (16x16 cells with mean luma >= 128, joined side by side) at least
 *   64 px wide and high and at most 3/4 of the frame; it is in frame when its box lies inside
 *   faceLimitRect, mapped from screen to frame coordinates through previewRect.
 * - While an action is current (set by setCurrentActions, 6 meaning none), each frame with one
 *   face in frame counts; after 8 such frames the action passes. Gaze (0) counts only while
 *   detection is enabled; 30 frames in a row with no face end in the no-face report, two or more
 *   faces in the not-single-face report.
 * - While detection is enabled, a face frame is checked first: face luma >= 250 (glare, no
 *   detail) is a bad result, face Cr < 120 (no skin tone) a bad colour, a face that jumps by more
 *   than its width from the last face frame a bad continuity, and during gaze a face that moves by
 *   more than a quarter of its width a bad movement type.
 */
package engine;

import android.graphics.Rect;

import com.hisign.facedetectv1small.FaceDetect.FaceInfo;

import java.util.ArrayList;
import java.util.List;

public final class LiveDetector {

    public interface BadResultListener {
        void onResult();
    }

    public interface BadColorListener {
        void onResult();
    }

    public interface BadContinuityListener {
        void onResult();
    }

    public interface BadMovementTypeListener {
        void onResult();
    }

    public interface NoFaceTypeListener {
        void onResult();
    }

    public interface NotSingleFaceTypeListener {
        void onResult();
    }

    public interface GarraDorPassListener {
        void onResult();
    }

    public interface TooDarkListener {
        void onResult();
    }

    public interface FaceOutOfFrameListener {
        void onResult();
    }

    public interface FaceInFrameListener {
        void onResult();
    }

    public interface SingleFramePassListener {
        void onResult();
    }

    /** Hint for each analysed frame: HINT_DARK, HINT_OUT_OF_FRAME or HINT_IN_FRAME. */
    public interface FaceHintListener {
        default void onHint(int hint) {
        }
    }

    /** A frame counted toward the current action. */
    public interface PictureAvailableListener {
        default void onPicture(byte[] frame) {
        }
    }

    public static final int HINT_DARK = 0;
    public static final int HINT_OUT_OF_FRAME = 1;
    public static final int HINT_IN_FRAME = 2;

    public static final int ACTION_NONE = 6;

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int CELL = 16;
    private static final int DARK_LUMA = 50;
    private static final int BRIGHT_LUMA = 128;
    private static final int MIN_FACE = 64;
    private static final int PASS_FRAMES = 8;
    private static final int NO_FACE_FRAMES = 30;
    private static final int MAX_ACTIONS = 8;
    private static final int[] KNOWN_ACTIONS = {0, 1, 2, 3, 4, 7, 9};

    private static LiveDetector instance;
    private static int[] actions;
    private static volatile int currentAction = ACTION_NONE;
    private static volatile boolean detectEnabled;
    private static volatile boolean submitEnabled;
    private static int pictureIndex;
    private static int faceFrames;
    private static int noFaceFrames;
    private static FaceInfo lastFace;
    private static Rect previewRect;
    private static Rect faceLimitRect;

    private static BadResultListener badResultListener;
    private static BadColorListener badColorListener;
    private static BadContinuityListener badContinuityListener;
    private static BadMovementTypeListener badMovementTypeListener;
    private static NoFaceTypeListener noFaceTypeListener;
    private static FaceHintListener faceHintListener;
    private static NotSingleFaceTypeListener notSingleFaceTypeListener;
    private static GarraDorPassListener passListener;
    private static TooDarkListener tooDarkListener;
    private static PictureAvailableListener pictureAvailableListener;
    private static FaceOutOfFrameListener faceOutOfFrameListener;
    private static FaceInFrameListener faceInFrameListener;
    private static SingleFramePassListener singleFramePassListener;
    private static DetectListener detectListener;

    private LiveDetector() {
    }

    /** The engine after a successful init, else null. */
    public static LiveDetector getInstance() {
        return instance;
    }

    /**
     * @return 0; -10 for an action code the engine does not know; -1 for no actions or more than 8
     */
    public static synchronized int init(int[] actionList) {
        if (actionList == null || actionList.length == 0 || actionList.length > MAX_ACTIONS) {
            return -1;
        }
        for (int action : actionList) {
            if (!contains(KNOWN_ACTIONS, action)) {
                return -10;
            }
        }
        reset();
        actions = actionList.clone();
        submitEnabled = true;
        instance = new LiveDetector();
        return 0;
    }

    public static synchronized void reset() {
        instance = null;
        actions = null;
        currentAction = ACTION_NONE;
        detectEnabled = false;
        submitEnabled = false;
        pictureIndex = 0;
        clearBuffer();
    }

    /** Forgets the frames seen so far (face history and counts). */
    public static synchronized void clearBuffer() {
        faceFrames = 0;
        noFaceFrames = 0;
        lastFace = null;
    }

    /** The action to check now: the first of the list, or none for 6 or an empty list. */
    public static synchronized void setCurrentActions(int[] current) {
        currentAction = current == null || current.length == 0 ? ACTION_NONE : current[0];
        faceFrames = 0;
        noFaceFrames = 0;
    }

    public static void setDetectEnabled(boolean enabled) {
        detectEnabled = enabled;
    }

    public static void setSubmitEnabled(boolean enabled) {
        submitEnabled = enabled;
    }

    public static synchronized int getPictureIndex() {
        return pictureIndex;
    }

    public static synchronized void setPictureIndex(int index) {
        pictureIndex = index;
    }

    /**
     * Finds the face of one frame and keeps the rects for later submitted frames.
     *
     * @param notify whether to fire the frame listeners (dark, in or out of frame, faces)
     * @return the single face inside faceLimit, or null
     */
    public static synchronized FaceInfo detectFace(Rect preview, Rect faceLimit, byte[] frame, boolean notify) {
        previewRect = preview;
        faceLimitRect = faceLimit;
        Analysis analysis = analyse(frame);
        FaceInfo face = singleFaceIn(analysis, faceLimit);
        if (notify) {
            report(analysis, face);
        }
        return face;
    }

    /**
     * Checks one frame against the current action.
     *
     * @param faceLimit the face limit on screen; null for the one given last to detectFace
     */
    public static synchronized void submitFrame(byte[] frame, Rect faceLimit) {
        if (instance == null || !submitEnabled) {
            return;
        }
        Analysis analysis = analyse(frame);
        FaceInfo face = singleFaceIn(analysis, faceLimit != null ? faceLimit : faceLimitRect);
        report(analysis, face);
        boolean active = currentAction != ACTION_NONE && contains(actions, currentAction);
        if (analysis.dark || analysis.faces.size() > 1) {
            return;
        }
        if (face == null) {
            lastFace = null;
            if (active && ++noFaceFrames >= NO_FACE_FRAMES) {
                noFaceFrames = 0;
                if (noFaceTypeListener != null) {
                    noFaceTypeListener.onResult();
                }
            }
            return;
        }
        noFaceFrames = 0;
        FaceInfo previous = lastFace;
        lastFace = face;
        if (detectEnabled && reportSpoof(face, previous)) {
            return;
        }
        if (!active || (currentAction == 0 && !detectEnabled)) {
            return;
        }
        faceFrames++;
        if (pictureAvailableListener != null) {
            pictureAvailableListener.onPicture(frame);
        }
        if (detectListener != null) {
            detectListener.onDetected(currentAction, faceFrames);
        }
        if (faceFrames >= PASS_FRAMES) {
            currentAction = ACTION_NONE;
            faceFrames = 0;
            if (passListener != null) {
                passListener.onResult();
            }
        }
    }

    private static boolean reportSpoof(FaceInfo face, FaceInfo previous) {
        int width = face.right - face.left;
        double moved = previous == null ? 0 : Math.hypot(
                (face.left + face.right - previous.left - previous.right) / 2.0,
                (face.top + face.bottom - previous.top - previous.bottom) / 2.0);
        if (face.luma >= 250) {
            if (badResultListener != null) {
                badResultListener.onResult();
            }
        } else if (face.chromaRed < 120) {
            if (badColorListener != null) {
                badColorListener.onResult();
            }
        } else if (moved > width) {
            if (badContinuityListener != null) {
                badContinuityListener.onResult();
            }
        } else if (currentAction == 0 && moved > width / 4.0) {
            if (badMovementTypeListener != null) {
                badMovementTypeListener.onResult();
            }
        } else {
            return false;
        }
        return true;
    }

    private static void report(Analysis analysis, FaceInfo face) {
        if (analysis.dark) {
            hint(HINT_DARK);
            if (tooDarkListener != null) {
                tooDarkListener.onResult();
            }
        } else if (analysis.faces.size() > 1) {
            if (notSingleFaceTypeListener != null) {
                notSingleFaceTypeListener.onResult();
            }
        } else if (face == null) {
            hint(HINT_OUT_OF_FRAME);
            if (faceOutOfFrameListener != null) {
                faceOutOfFrameListener.onResult();
            }
        } else {
            hint(HINT_IN_FRAME);
            if (singleFramePassListener != null) {
                singleFramePassListener.onResult();
            }
            if (faceInFrameListener != null) {
                faceInFrameListener.onResult();
            }
        }
    }

    private static void hint(int hint) {
        if (faceHintListener != null) {
            faceHintListener.onHint(hint);
        }
    }

    private static final class Analysis {
        boolean dark;
        final List<FaceInfo> faces = new ArrayList<>();
    }

    private static Analysis analyse(byte[] frame) {
        Analysis analysis = new Analysis();
        if (frame == null || frame.length < WIDTH * HEIGHT * 3 / 2) {
            return analysis;
        }
        int cols = WIDTH / CELL;
        int rows = HEIGHT / CELL;
        boolean[] bright = new boolean[cols * rows];
        int darkSamples = 0;
        for (int cy = 0; cy < rows; cy++) {
            for (int cx = 0; cx < cols; cx++) {
                int sum = 0;
                for (int y = cy * CELL; y < (cy + 1) * CELL; y++) {
                    for (int x = cx * CELL; x < (cx + 1) * CELL; x++) {
                        int luma = frame[y * WIDTH + x] & 0xFF;
                        sum += luma;
                        if (luma < DARK_LUMA) {
                            darkSamples++;
                        }
                    }
                }
                bright[cy * cols + cx] = sum >= BRIGHT_LUMA * CELL * CELL;
            }
        }
        analysis.dark = darkSamples * 5L > WIDTH * HEIGHT * 4L;
        if (analysis.dark) {
            return analysis;
        }
        boolean[] seen = new boolean[bright.length];
        int[] stack = new int[bright.length];
        for (int start = 0; start < bright.length; start++) {
            if (!bright[start] || seen[start]) {
                continue;
            }
            int minX = cols, minY = rows, maxX = -1, maxY = -1;
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int cell = stack[--top];
                int cx = cell % cols;
                int cy = cell / cols;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy);
                maxY = Math.max(maxY, cy);
                int[] next = {cx > 0 ? cell - 1 : -1, cx < cols - 1 ? cell + 1 : -1,
                        cy > 0 ? cell - cols : -1, cy < rows - 1 ? cell + cols : -1};
                for (int n : next) {
                    if (n >= 0 && bright[n] && !seen[n]) {
                        seen[n] = true;
                        stack[top++] = n;
                    }
                }
            }
            int w = (maxX - minX + 1) * CELL;
            int h = (maxY - minY + 1) * CELL;
            if (w >= MIN_FACE && h >= MIN_FACE && w <= WIDTH * 3 / 4 && h <= HEIGHT * 3 / 4) {
                analysis.faces.add(measure(frame, minX * CELL, minY * CELL, minX * CELL + w, minY * CELL + h));
            }
        }
        return analysis;
    }

    private static FaceInfo measure(byte[] frame, int left, int top, int right, int bottom) {
        long luma = 0;
        long edges = 0;
        long red = 0;
        for (int y = top; y < bottom; y++) {
            int row = y * WIDTH;
            int uvRow = WIDTH * HEIGHT + (y >> 1) * WIDTH;
            for (int x = left; x < right; x++) {
                int value = frame[row + x] & 0xFF;
                luma += value;
                if (x > left) {
                    edges += Math.abs(value - (frame[row + x - 1] & 0xFF));
                }
                red += frame[uvRow + (x & ~1)] & 0xFF;
            }
        }
        int samples = (right - left) * (bottom - top);
        return new FaceInfo(left, top, right, bottom, (int) (luma / samples), (int) (red / samples),
                (int) (edges / ((right - left - 1) * (long) (bottom - top))));
    }

    private static FaceInfo singleFaceIn(Analysis analysis, Rect limit) {
        if (analysis.dark || analysis.faces.size() != 1) {
            return null;
        }
        FaceInfo face = analysis.faces.get(0);
        Rect frameLimit = toFrame(limit);
        return frameLimit.contains(face.left, face.top, face.right, face.bottom) ? face : null;
    }

    /** Maps a screen rect into frame coordinates through previewRect (the whole frame without one). */
    private static Rect toFrame(Rect limit) {
        Rect preview = previewRect;
        if (limit == null || preview == null || preview.width() <= 0 || preview.height() <= 0) {
            return new Rect(0, 0, WIDTH, HEIGHT);
        }
        return new Rect((limit.left - preview.left) * WIDTH / preview.width(),
                (limit.top - preview.top) * HEIGHT / preview.height(),
                (limit.right - preview.left) * WIDTH / preview.width(),
                (limit.bottom - preview.top) * HEIGHT / preview.height());
    }

    private static boolean contains(int[] values, int value) {
        if (values != null) {
            for (int v : values) {
                if (v == value) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void setBadResultListener(BadResultListener l) {
        badResultListener = l;
    }

    public static void setBadColorListener(BadColorListener l) {
        badColorListener = l;
    }

    public static void setBadContinuityListener(BadContinuityListener l) {
        badContinuityListener = l;
    }

    public static void setBadMovementTypeListener(BadMovementTypeListener l) {
        badMovementTypeListener = l;
    }

    public static void setNoFaceTypeListener(NoFaceTypeListener l) {
        noFaceTypeListener = l;
    }

    public static void setFaceHintListener(FaceHintListener l) {
        faceHintListener = l;
    }

    public static void setNotSingleFaceTypeListener(NotSingleFaceTypeListener l) {
        notSingleFaceTypeListener = l;
    }

    public static void setGarraDorPassListener(GarraDorPassListener l) {
        passListener = l;
    }

    public static void setTooDarkListener(TooDarkListener l) {
        tooDarkListener = l;
    }

    public static void setPictureAvailableListener(PictureAvailableListener l) {
        pictureAvailableListener = l;
    }

    public static void setFaceOutOfFrameListener(FaceOutOfFrameListener l) {
        faceOutOfFrameListener = l;
    }

    public static void setFaceInFrameListener(FaceInFrameListener l) {
        faceInFrameListener = l;
    }

    public static void setSingleFramePassListener(SingleFramePassListener l) {
        singleFramePassListener = l;
    }

    public static void setDetectListener(DetectListener l) {
        detectListener = l;
    }
}
