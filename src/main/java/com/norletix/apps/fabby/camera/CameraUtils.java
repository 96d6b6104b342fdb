/*
 * Picks camera settings for both Android camera APIs. Preview sizes from the legacy Camera list or
 * from camera2 characteristics are first copied into a PreviewSize array. Both paths then go
 * through one shared chooser, which favours 4:3 sizes around 1024 x 768 and records the candidates
 * and the final choice in AppInfo. The other helpers are standalone: one flips between front and
 * back facing, one finds a camera2 id by lens facing, and one picks a face-priority or portrait
 * scene mode when the device offers one.
 */
package com.norletix.apps.fabby.camera;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Size;

import com.norletix.apps.fabby.analytic.AppInfo;
import com.norletix.apps.fabby.model.PreviewSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();

    /**
     * Orders sizes by pixel count, so sizes with equal area compare as equal. The products and
     * their difference are computed in long because two large int areas could overflow int.
     * Long.signum then turns the long difference into -1, 0 or 1, which always fits the int
     * result.
     */
    private static final class AreaComparator implements Comparator<PreviewSize> {
        @Override
        public int compare(PreviewSize a, PreviewSize b) {
            return Long.signum((long) a.width * a.height - (long) b.width * b.height);
        }
    }

    /**
     * Only BACK maps to FRONT; FRONT and any other value map to BACK.
     */
    public static int flipFacing(int facing) {
        return (facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    // Choose appropriate scene mode, if it applies
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int pickSceneMode(CameraCharacteristics params) {
        // This stays the result when neither wanted mode is listed, and also when the key is
        // absent and modes is null.
        int result = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
        int[] modes = params.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        Set<Integer> sceneModes = new HashSet<>(modes == null ? 0 : modes.length);
        if (modes != null) {
            for (int i = 0 ; i < modes.length ; ++i) {
                sceneModes.add(modes[i]);
            }
        }
        // Face priority wins whenever it is listed; portrait is only the second choice.
        if (sceneModes.contains(CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY)) {
            result = CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY;
        } else if (sceneModes.contains(CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT)) {
            result = CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT;
        }
        return result;
    }

    /**
     * A null list throws here. An empty list passes this check, but then chooseBestSize reads
     * sizes[0] and throws ArrayIndexOutOfBoundsException.
     */
    public static PreviewSize chooseOptimalSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            throw new RuntimeException("Camera sizes list is null!");
        }
        PreviewSize[] metricsSizes = new PreviewSize[sizes.size()];
        int i = 0;
        for (Camera.Size size : sizes) {
            metricsSizes[i++] = new PreviewSize(size.width, size.height);
        }
        return chooseBestSize(metricsSizes);
    }


    /**
     * Makes one pass that sorts each 4:3 size into a big list (at least 1024 x 768) or a low list.
     * It returns the smallest big size, else the largest low size, else the first entry. Sizes in
     * any other aspect ratio are only reachable through that first-entry fallback.
     */
    private static PreviewSize chooseBestSize(PreviewSize[] sizes) {
        PreviewSize preferredSize = new PreviewSize(1024, 768);
        // Of the sizes with the preferred aspect ratio we take exactly 1024 x 768,
        // else the smallest one at least that big, else the biggest smaller one
        int preferredWidth = preferredSize.width;
        int preferredHeight = preferredSize.height;
        List<PreviewSize> optimalBigSizes = new ArrayList<>();
        List<PreviewSize> lowSizes = new ArrayList<>();
        for (PreviewSize option : sizes) {
            int width = option.width;
            int height = option.height;
            // An exact match empties the big list and stops the scan. It wins even over big sizes
            // collected earlier, and any later entries are never examined.
            if (width == 1024 && height == 768) {
                optimalBigSizes.clear();
                optimalBigSizes.add(option);
                break;
            }
            // Integer division decides the ratio test: 1280 x 960 gives 1280 * 768 / 1024 = 960
            // and is kept as big, while 640 x 480 gives 480 and lands in the low list.
            if (height == width * preferredHeight / preferredWidth) {
                if (width >= 1024 && height >= 768) {
                    optimalBigSizes.add(option);
                } else {
                    lowSizes.add(option);
                }
            }
        }
        // Both lists are logged before the choice is made, so they show what the scan collected.
        AppInfo.getInstance().put("cameraOptimalBigSizes", optimalBigSizes.toArray());
        AppInfo.getInstance().put("cameraLowSizes", lowSizes.toArray());

        // Fallback used when no size is 4:3.
        PreviewSize previewSize = sizes[0];
        if (optimalBigSizes.size() > 0) {
            // With 1280 x 960 and 1600 x 1200 both big, the area comparison picks 1280 x 960
            // (1228800 pixels against 1920000).
            previewSize = Collections.min(optimalBigSizes, new AreaComparator());
        } else if (lowSizes.size() > 0) {
            previewSize = Collections.max(lowSizes, new AreaComparator());
        }
        AppInfo.getInstance().put("cameraPreferredSize", preferredSize);
        AppInfo.getInstance().put("cameraAvailableSizes", sizes);
        AppInfo.getInstance().put("cameraPreviewSize", previewSize);
        return previewSize;
    }

    /**
     * Cameras with no LENS_FACING value are skipped. The first id, in getCameraIdList order, that
     * passes the facing test is returned. If no camera passes, or the id list is empty, the result
     * is null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String findCameraId(CameraManager manager, Integer requiredId)
            throws CameraAccessException {
        String cameraId = null;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && requiredId == facing) {
                cameraId = id;
                break;
            }
        }
        return cameraId;

    }

    /**
     * Asks only for YUV_420_888 output sizes, the same format that CoreEngine.submitCameraFrame
     * insists on. A null or empty size array throws IllegalArgumentException here, before
     * chooseBestSize could fail on sizes[0].
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static PreviewSize chooseSizeFromCharacteristics(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0) {
            throw new IllegalArgumentException("Size choices must not be empty.");
        }

        PreviewSize[] metricsSizes = new PreviewSize[sizes.length];
        int i = 0;
        for (Size size : sizes) {
            metricsSizes[i++] = new PreviewSize(size.getWidth(), size.getHeight());
        }
        return chooseBestSize(metricsSizes);
    }

}
