/*
 * Works out the camera preview size for a capture screen and applies it, along with flash and zoom
 * settings, to an android.hardware.Camera. An initFromCameraParameters call reads the camera's
 * formats and measures the display, either from the default display or from a caller-supplied
 * drawing size, into screenResolution. It then picks cameraResolution from the camera's advertised
 * preview sizes. setDesiredCameraParameters runs that step itself and then writes the preview
 * size, flash and zoom back to the camera. Both resolution fields are shared state that
 * updataResolution can also rewrite, and several device models get fixed sizes in place of
 * measured ones.
 */
package dalravex.idcard;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import dalravex.utils.LogUtils;
import dalravex.utils.ModelUtils;

import java.util.regex.Pattern;

/**
 * One instance holds the most recently measured sizes and formats for a single Context; the Point
 * getters return null until an init or set method has run.
 */
final class CameraConfigurationManager {
    private static final String TAG = "CameraConfigurationManager";
    /**
     * Desired zoom scaled by ten, so 27 means 2.7; setZoom caps it by the camera's limits and
     * divides by ten again when writing the "zoom" key.
     */
    private static final int TEN_DESIRED_ZOOM = 27;
    /**
     * Splits the comma-separated lists the camera reports, such as "1920x1080,1280x720" for
     * preview sizes or a list of zoom ratios.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    private final Context context;
    /**
     * Usually stored with the larger side in x, but some fixed overrides such as (960,1920) put
     * the smaller side first.
     */
    private Point screenResolution;
    private Point cameraResolution;
    private int previewFormat;
    private String previewFormatString;
    private int pictureFormat;
    /**
     * Copy read during the last init; the setter methods fetch and modify their own fresh copy
     * instead of this one.
     */
    private Camera.Parameters parameters;

    CameraConfigurationManager(Context context) {
        this.context = context;
    }

    /**
     * Measures the whole display and picks a matching preview size; calling it again overwrites
     * every field.
     */
    void initFromCameraParameters(Camera camera) {
        this.parameters = camera.getParameters();
        this.previewFormat = this.parameters.getPreviewFormat();
        this.pictureFormat = this.parameters.getPictureFormat();
        // Parameters.get returns null when the camera does not report this key, so
        // previewFormatString may be null.
        this.previewFormatString = this.parameters.get("preview-format");

        LogUtils.d("Default preview format: " + this.previewFormat + '/' + this.previewFormatString);

        this.screenResolution = this.getRealScreenSize();
        LogUtils.d("Screen resolution: " + this.screenResolution);

        this.cameraResolution = getCameraResolution(this.parameters, this.screenResolution);
    }

    /**
     * Same steps as the one-argument form, but draww and drawh are the caller's drawing area: they
     * are the starting size before any real-size lookup replaces them, and they are the keys of
     * the fold-device table.
     */
    void initFromCameraParameters(Camera camera, int draww, int drawh) {
        this.parameters = camera.getParameters();
        this.previewFormat = this.parameters.getPreviewFormat();
        this.pictureFormat = this.parameters.getPictureFormat();
        this.previewFormatString = this.parameters.get("preview-format");

        this.screenResolution = this.getRealScreenSize(draww,drawh);
        LogUtils.i("findnsize " + this.screenResolution );

        this.cameraResolution = getCameraResolution(this.parameters, this.screenResolution);
        LogUtils.i("findnsize " + this.cameraResolution );

    }

    /**
     * Reads a Parameters copy first, then re-measures so cameraResolution is current before it
     * becomes the preview size. The log lines show values from any earlier measurement. Flash and
     * zoom are applied to the same copy, and nothing reaches the driver until setParameters.
     */
    void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        LogUtils.d("setDesiredCameraParameters cameraResolution：" + cameraResolution);
        LogUtils.d("setDesiredCameraParameters screenResolution: " + screenResolution);
        // Must come before setPreviewSize, which dereferences cameraResolution; with no earlier
        // measurement that field would still be null.
        this.initFromCameraParameters(camera);
        parameters.setPreviewSize(this.cameraResolution.x, this.cameraResolution.y);
        this.setFlash(parameters);
        this.setZoom(parameters);
        camera.setParameters(parameters);
    }

    /**
     * Drawing-size variant: the same order of steps, with the measurement driven by draww and
     * drawh.
     */
    void setDesiredCameraParameters(Camera camera, int draww, int drawh) {
        Camera.Parameters parameters = camera.getParameters();
        this.initFromCameraParameters(camera, draww, drawh);
        parameters.setPreviewSize(this.cameraResolution.x, this.cameraResolution.y);
        this.setFlash(parameters);
        this.setZoom(parameters);
        camera.setParameters(parameters);
    }

    /**
     * Forces both fields to a fixed pair when the size matches one of two known cases; for
     * example, 1920x1079 gives (960,1920). Any other size leaves the fields unchanged.
     * cameraResolution then refers to the same Point object as screenResolution. Only the stored
     * fields change, not the camera, and a later setDesiredCameraParameters call re-measures and
     * replaces them.
     */
    void updataResolution(int width,int height) {
        if(width == 1920 && height == 1079) {
            screenResolution = new Point(960,1920);
            cameraResolution = screenResolution;
        } else if((width == 988 || width == 1883) && (height == 1883 || height == 988)) {
            screenResolution = new Point(1972,988);
            cameraResolution = screenResolution;
        }
    }

    /**
     * Starts from DisplayMetrics, then swaps in the raw display size read by reflection where the
     * SDK level allows, and orders the pair so the larger side is x. Model constants and the
     * fold-device table can then replace the measured value. Reflection failures are caught and
     * keep the earlier values.
     */
    private Point getRealScreenSize() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // The names are crossed: realWidth starts as the metrics height. The ordering step below
        // makes the result the same either way.
        int realWidth = displayMetrics.heightPixels, realHeight = displayMetrics.widthPixels;

        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                // getRawHeight and getRawWidth are looked up by name; a missing method or failed
                // cast lands in the catch, and the metrics values stay.
                realWidth = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                realHeight = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            } catch (Exception e) {
                // 反射失败时沿用已取得的值
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                // From API 17, getRealSize fills realSize. The three branches below assign x and y
                // in different orders, but the ordering step that follows turns all of them into
                // the same pair.
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                if(!IDCardManager.getInstance().isCustom()) {
                    realWidth = realSize.y;
                    realHeight = realSize.x;
                } else if (IDCardManager.getInstance().isOrientationPortrait()) {
                    realWidth = realSize.x;
                    realHeight = realSize.y;
                } else {
                    realWidth = realSize.y;
                    realHeight = realSize.x;
                }
            } catch (Exception e) {
                // 反射失败时沿用已取得的值
            }
        }
        Point screenResolution;
        // For example, a reading of 1080 and 2340 becomes (2340,1080).
        if (realHeight > realWidth) {
            screenResolution = new Point(realHeight, realWidth);
        } else {
            screenResolution = new Point(realWidth, realHeight);
        }
        // The listed models ignore the measurement entirely and get fixed constants.
        if ("PAFM00".equals(Build.MODEL) || "PAFT00".equals(Build.MODEL) || "PAHM00".equals(Build.MODEL)||"CPH1871".equals(Build.MODEL)||"CPH1875".equals(Build.MODEL)) {
            screenResolution = new Point(2340,1080);
            LogUtils.d("ydbs: getRealScreenSize：equals-PAFM00");
        }
        if("QTZ-AL00".equals(Build.MODEL) || "BAL-AL00".equals(Build.MODEL) || "BAL-L49".equals(Build.MODEL)) {
            screenResolution = new Point(1920,1080);
            LogUtils.d("screenResolution：x="+screenResolution.x+" y="+screenResolution.y);
        }
        LogUtils.i("findnlog start========= m:"+displayMetrics.widthPixels +" "+ displayMetrics.heightPixels);
        LogUtils.i("findnlog  -------------w:"+realHeight +" h:"+realWidth);

        // On fold devices the metrics width and height, not the reflected size, select a fixed
        // resolution, and that result also replaces the model constants above. Branches are tried
        // in order, so 1920x1792 matches the first branch and never reaches the later ones, even
        // though they also list 1792. Any combination not listed falls back to (1792,1920).
        if(ModelUtils.isOPPOFold()) {
            if(displayMetrics.widthPixels == 1920 && (displayMetrics.heightPixels==1693||displayMetrics.heightPixels==1792)) {
                screenResolution = new Point(1792,1920);
                LogUtils.i("findnlog 大屏 -------m:"+displayMetrics.widthPixels +" "+ displayMetrics.heightPixels);
            } else if((displayMetrics.widthPixels == 1007 ||displayMetrics.widthPixels == 1920) &&
                    (displayMetrics.heightPixels==1792||displayMetrics.heightPixels==1079||displayMetrics.heightPixels==980)) {
                screenResolution = new Point(960,1920);
                LogUtils.i("findnlog 16:9 --------m:"+displayMetrics.widthPixels +" "+ displayMetrics.heightPixels);
            } else if((displayMetrics.widthPixels == 1347 ||displayMetrics.widthPixels == 1920) &&
                    (displayMetrics.heightPixels==1792||displayMetrics.heightPixels==1345||displayMetrics.heightPixels==1347)) {
                screenResolution = new Point(1920,1345);
                LogUtils.i("findnlog 4:3 ----------m:"+displayMetrics.widthPixels +" "+ displayMetrics.heightPixels);
            } else if((displayMetrics.widthPixels == 1883 ||displayMetrics.widthPixels == 988) &&
                    (displayMetrics.heightPixels==988||displayMetrics.heightPixels==1444)) {
                screenResolution = new Point(1972,988);
            } else {
                screenResolution = new Point(1792,1920);
                LogUtils.i("findnlog 默认 ----------m:"+displayMetrics);
            }
            LogUtils.i("findN "+screenResolution );
            LogUtils.i("findnlog  w:"+realHeight +" h"+realWidth);
        }

        LogUtils.i("findNlog11 camera screenResolution "+screenResolution+" metrics"+displayMetrics);
        return screenResolution;
    }

    /**
     * 获取系统真实实际分辨率
     */
    private Point getRealScreenSize(int width, int height) {
        // Unlike the no-argument form, the starting pair is the caller's width and height. Below
        // API 14, or when reflection fails, they pass through unchanged apart from ordering;
        // otherwise the reflected sizes replace them.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        LogUtils.i("findnsize get w" + width + " h" + height);
        int changeW = width;
        int changeH = height;

        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                changeW = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                changeH = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            } catch (Exception e) {
                // 反射失败时沿用传入的尺寸
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);

                if(!IDCardManager.getInstance().isCustom()) {
                    changeW = realSize.y;
                    changeH = realSize.x;
                } else if (IDCardManager.getInstance().isOrientationPortrait()) {
                    changeW = realSize.x;
                    changeH = realSize.y;
                } else {
                    changeW = realSize.y;
                    changeH = realSize.x;
                }
            } catch (Exception e) {
                // 反射失败时沿用传入的尺寸
            }
        }
        Point screenResolution;
        // For example, width 1080 and height 2340 give (2340,1080).
        if (changeH > changeW) {
            screenResolution = new Point(changeH, changeW);
        } else {
            screenResolution = new Point(changeW, changeH);
        }
        if ("PAFM00".equals(Build.MODEL) || "PAFT00".equals(Build.MODEL) || "PAHM00".equals(Build.MODEL)||"CPH1871".equals(Build.MODEL)||"CPH1875".equals(Build.MODEL)) {
            screenResolution = new Point(2340,1080);
            LogUtils.d("ydbs: getRealScreenSize：equals-PAFM00");
        }
        if("QTZ-AL00".equals(Build.MODEL)|| "BAL-AL00".equals(Build.MODEL)|| "BAL-L49".equals(Build.MODEL)) {
            screenResolution = new Point(1920,1080);
            LogUtils.d("screenResolution：x="+screenResolution.x+" y="+screenResolution.y);
        }
        LogUtils.i("findnsize change========= m:"+changeH +" "+ changeW);

        // Fold devices key on the caller's exact width and height rather than on metrics, and the
        // chosen Point replaces everything computed above. For example, 1007x1792 gives
        // (1920,1080) and 1347x1792 gives (1280,960). The last test accepts either order (988x1883
        // or 1883x988), plus width 1972. Unmatched pairs default to (1792,1920).
        if(ModelUtils.isOPPOFold()) {
            String s = "";
            if(width == 1920 && height==1792) {
                screenResolution = new Point(1792,1920);
                s = "大屏";
            } else if(width == 1920 && height==1079) {
                screenResolution = new Point(960,1920);
                s = "16:9 l";
            } else if(width == 1007 && height==1792) {
                screenResolution = new Point(1920,1080);
                s = "16:9 p";
            } else if(width == 1920 && height==1444) {
                screenResolution = new Point(1670,1920);
                s = "4:3 l";
            } else if(width == 1347 && height==1792) {
                screenResolution = new Point(1280,960);
                s = "4:3 p";
            } else if((width == 1883 || width == 988 || width==1972) &&
                            (height==988||height==1883)) {
                screenResolution = new Point(1972,988);
                s = "小屏 ";
            } else {
                screenResolution = new Point(1792,1920);
                s = "默认 ";
            }
            LogUtils.i("findnsize " + s+" ----------m:" + displayMetrics);
            LogUtils.i("findnsize " + s+" --------w:" + width + " h" + height);
            LogUtils.i("findnsize " + screenResolution);
            LogUtils.i("findnsize  w:" + changeH + " h" + changeW);
        }

        LogUtils.i("findNlog11 camera screenResolution "+screenResolution+" metrics"+displayMetrics);
        return screenResolution;
    }

    /**
     * First tries the camera's preview-size list with a 0.1 aspect-ratio tolerance, then the
     * looser search. Only if both return null does it derive a size from the screen. Model
     * overrides apply afterwards, and on fold devices the result becomes a copy of
     * screenResolution, discarding the camera's list.
     */
    private static Point getCameraResolution(Camera.Parameters parameters, Point screenResolution) {
        String previewSizeValueString = parameters.get("preview-size-values");
        if (previewSizeValueString == null) {
            // The singular key is tried only when the list key is absent; if both are absent, the
            // screen-derived size is used.
            previewSizeValueString = parameters.get("preview-size-value");
        }

        LogUtils.d("preview-size-values parameter: " + previewSizeValueString);
        Point cameraResolution = null;
        if (previewSizeValueString != null) {
            cameraResolution =  findBestPreviewSizeValue(previewSizeValueString, screenResolution);
            if(cameraResolution == null) {
                cameraResolution =  findBestPreviewSizeValueForOther(previewSizeValueString, screenResolution);
            }
            LogUtils.d("BestPreviewSizeValue: " + cameraResolution);
        }
        if (cameraResolution == null) {
            LogUtils.i("ydbs: getCameraResolution:cameraResolution == null");
            // Rounds each side down to a multiple of 8 by shifting out the low three bits. For
            // example, (2340,1080) gives (2336,1080), because 2340 = 8*292 + 4 and 1080 is already
            // a multiple of 8.
            cameraResolution = new Point(screenResolution.x >> 3 << 3, screenResolution.y >> 3 << 3);
        }

        LogUtils.d("ydbs: "+Build.MODEL);
        if ("PAFM00".equals(Build.MODEL) || "PAFT00".equals(Build.MODEL) || "PAHM00".equals(Build.MODEL)||"CPH1871".equals(Build.MODEL)||"CPH1875".equals(Build.MODEL)) {
            cameraResolution = new Point(2340,1080);
            LogUtils.d("ydbs: getCameraResolution：equals-PAFM00");
        }
        if("QTZ-AL00".equals(Build.MODEL)||"BAL-AL00".equals(Build.MODEL)||"BAL-L49".equals(Build.MODEL)) {
            cameraResolution = new Point(1920,1080);
            LogUtils.d("cameraResolution：x="+cameraResolution.x+" y="+cameraResolution.y);
        }
        if(ModelUtils.isOPPOFold()) {
            // A new Point rather than the same object, so later changes to screenResolution do not
            // carry over.
            cameraResolution = new Point(screenResolution.x,screenResolution.y);
        }
        LogUtils.i("findNlog11 camera cameraResolution "+cameraResolution);
        return cameraResolution;
    }

    /**
     * Makes two passes over the same list. The first keeps sizes whose width/height ratio is
     * within 0.3 of the screen's and picks the one whose height is closest to screenResolution.y.
     * If nothing qualifies, the second pass drops the ratio test. Strict less-than keeps the
     * earliest entry when distances tie.
     */
    private static Point findBestPreviewSizeValueForOther(CharSequence previewSizeValueString, Point screenResolution) {
        double ratio = (double)screenResolution.x / (double) screenResolution.y;
        int desiredHeight = screenResolution.y;
        int bestX = 0;
        int bestY = 0;
        double diff = Double.MAX_VALUE;
        // 匹配规则，宽高比误差不大于0.3，高度差距最小
        for (String previewSize : COMMA_PATTERN.split(previewSizeValueString)) {
            previewSize = previewSize.trim();
            // Entries without an 'x' are logged and skipped, and entries with unparsable numbers
            // are skipped via continue, so one bad entry does not stop the search.
            int dimPosition = previewSize.indexOf('x');
            if (dimPosition < 0) {
                LogUtils.w("Bad preview-size: " + previewSize);
            } else {
                int newX;
                int newY;
                try {
                    newX = Integer.parseInt(previewSize.substring(0, dimPosition));
                    newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
                } catch (NumberFormatException e) {
                    LogUtils.w("Bad preview-size: " + previewSize);
                    continue;
                }

                double newRatio = (double) newX / newY;
                if (Math.abs(newRatio - ratio) > 0.3) {
                    continue;
                }
                if(Math.abs(newY - desiredHeight) < diff) {
                    diff = Math.abs(newY - desiredHeight);
                    bestX = newX;
                    bestY = newY;
                }
            }
        }

        // 匹配规则，不限宽高比，高度差距最小
        if(bestX == 0 && bestY== 0) {
            diff = Double.MAX_VALUE;
            for (String previewSize : COMMA_PATTERN.split(previewSizeValueString)) {
                previewSize = previewSize.trim();
                int dimPosition = previewSize.indexOf('x');
                if (dimPosition < 0) {
                    LogUtils.w("Bad preview-size: " + previewSize);
                } else {
                    int newX;
                    int newY;
                    try {
                        newX = Integer.parseInt(previewSize.substring(0, dimPosition));
                        newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
                    } catch (NumberFormatException e) {
                        LogUtils.w("Bad preview-size: " + previewSize);
                        continue;
                    }
                    if(Math.abs(newY - desiredHeight) < diff) {
                        diff = Math.abs(newY - desiredHeight);
                        bestX = newX;
                        bestY = newY;
                    }
                }
            }
        }

        // Returns null when no size was chosen, which sends getCameraResolution to its
        // screen-derived fallback.
        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        } else {
            return null;
        }
    }

    /**
     * Strict pass used first by getCameraResolution: only sizes within 0.1 of the screen's ratio
     * qualify, and the nearest height wins. For example, with screen (2340,1080) at ratio 2.1667,
     * "1920x1080" (1.778) is skipped and "2340x1080" matches with height distance 0. If no entry
     * is close enough in ratio, it returns null.
     */
    private static Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point screenResolution) {
        double ratio = (double)screenResolution.x / (double) screenResolution.y;
        int desiredHeight = screenResolution.y;
        int bestX = 0;
        int bestY = 0;
        double diff = Double.MAX_VALUE;
        for (String previewSize : COMMA_PATTERN.split(previewSizeValueString)) {
            previewSize = previewSize.trim();
            int dimPosition = previewSize.indexOf('x');
            if (dimPosition < 0) {
                LogUtils.w("Bad preview-size: " + previewSize);
            } else {
                int newX;
                int newY;
                try {
                    newX = Integer.parseInt(previewSize.substring(0, dimPosition));
                    newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
                } catch (NumberFormatException e) {
                    LogUtils.w("Bad preview-size: " + previewSize);
                    continue;
                }

                double newRatio = (double) newX / newY;

                if (Math.abs(newRatio - ratio) > 0.1) {
                    continue;
                }

                if(Math.abs(newY - desiredHeight) < diff) {
                    diff = Math.abs(newY - desiredHeight);
                    bestX = newX;
                    bestY = newY;
                }
            }
        }

        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        } else {
            return null;
        }
    }

    /**
     * Picks from a comma list of zoom ratios the one closest to tenDesiredZoom, after scaling each
     * by ten and truncating. For example, "1.0,2.0,3.0" with 27 gives 10, 20 and 30, and returns
     * 30 because distance 3 beats 7. tenBestValue starts at 0, and an entry replaces it only when
     * strictly closer. Any unparsable entry abandons the search and returns tenDesiredZoom
     * unchanged.
     */
    private static int findBestMotZoomValue(CharSequence stringValues, int tenDesiredZoom) {
        int tenBestValue = 0;
        for (String stringValue : COMMA_PATTERN.split(stringValues)) {
            stringValue = stringValue.trim();

            double value;
            try {
                value = Double.parseDouble(stringValue);
            } catch (NumberFormatException e) {
                return tenDesiredZoom;
            }

            // The cast truncates, so 2.75 becomes 27, not 28.
            int tenValue = (int) (10.0D * value);
            if (Math.abs((double) tenDesiredZoom - (double) tenValue) < Math.abs((double) tenDesiredZoom - (double) tenBestValue)) {
                tenBestValue = tenValue;
            }
        }

        return tenBestValue;
    }

    /**
     * Writes raw driver keys into the given Parameters: flash-value 1 for the model matched by
     * name when CameraManager.SDK_INT is 3, otherwise 2, and flash-mode always "off". They take
     * effect only through the caller's setParameters.
     */
    private void setFlash(Camera.Parameters parameters) {
        if (android.os.Build.MODEL.contains("Behold II") && CameraManager.SDK_INT == 3) {
            parameters.set("flash-value", 1);
        } else {
            parameters.set("flash-value", 2);
        }

        parameters.set("flash-mode", "off");
    }

    /**
     * Runs when zoom-supported is absent or parses as true. It starts from 27, caps that by
     * max-zoom and then taking-picture-zoom-max, snaps it to mot-zoom-values and the zoom step,
     * and writes back only the keys whose source keys were present.
     */
    private void setZoom(Camera.Parameters parameters) {
        String zoomSupportedString = parameters.get("zoom-supported");
        if (zoomSupportedString == null || Boolean.parseBoolean(zoomSupportedString)) {
            int tenDesiredZoom = TEN_DESIRED_ZOOM;
            String maxZoomString = parameters.get("max-zoom");
            int tenMaxZoom;
            if (maxZoomString != null) {
                try {
                    // max-zoom is a ratio, scaled by ten to compare: "2.0" gives 20, which lowers
                    // the target from 27 to 20. A bad value is logged and leaves the target
                    // unchanged.
                    tenMaxZoom = (int) (10.0D * Double.parseDouble(maxZoomString));
                    if (TEN_DESIRED_ZOOM > tenMaxZoom) {
                        tenDesiredZoom = tenMaxZoom;
                    }
                } catch (NumberFormatException e) {
                    LogUtils.w("Bad max-zoom: " + maxZoomString);
                }
            }

            String takingPictureZoomMaxString = parameters.get("taking-picture-zoom-max");
            if (takingPictureZoomMaxString != null) {
                try {
                    // Compared directly as an integer, without the ×10 scaling applied to
                    // max-zoom.
                    tenMaxZoom = Integer.parseInt(takingPictureZoomMaxString);
                    if (tenDesiredZoom > tenMaxZoom) {
                        tenDesiredZoom = tenMaxZoom;
                    }
                } catch (NumberFormatException e) {
                    LogUtils.w("Bad taking-picture-zoom-max: " + takingPictureZoomMaxString);
                }
            }

            String motZoomValuesString = parameters.get("mot-zoom-values");
            if (motZoomValuesString != null) {
                tenDesiredZoom = findBestMotZoomValue(motZoomValuesString, tenDesiredZoom);
            }

            String motZoomStepString = parameters.get("mot-zoom-step");
            if (motZoomStepString != null) {
                try {
                    double motZoomStep = Double.parseDouble(motZoomStepString.trim());
                    int tenZoomStep = (int) (10.0D * motZoomStep);
                    if (tenZoomStep > 1) {
                        // Rounds down to a multiple of the step in tenths: step 0.5 gives 5, so 27
                        // becomes 25. Steps below 0.2 scale to 0 or 1 and are skipped, which also
                        // avoids a modulo by zero.
                        tenDesiredZoom -= tenDesiredZoom % tenZoomStep;
                    }
                } catch (NumberFormatException e) {
                    // 步长无效时不调整
                }
            }

            if (maxZoomString != null || motZoomValuesString != null) {
                // Written back as a ratio; for example, 25 becomes "2.5".
                parameters.set("zoom", String.valueOf((double) tenDesiredZoom / 10.0D));
            }

            if (takingPictureZoomMaxString != null) {
                // Written as the integer tenths value, unlike the "zoom" key above.
                parameters.set("taking-picture-zoom", tenDesiredZoom);
            }

        }
    }

    /**
     * May be the same object as screenResolution after updataResolution.
     */
    Point getCameraResolution() {
        return this.cameraResolution;
    }

    Point getScreenResolution() {
        return this.screenResolution;
    }

    int getPreviewFormat() {
        return this.previewFormat;
    }

    int getPictureFormat() {
        return this.pictureFormat;
    }

    String getPreviewFormatString() {
        return this.previewFormatString;
    }
}
