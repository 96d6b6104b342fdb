/*
 * Static helpers over native SDK diagnostics. One returns the SDK version string; the other runs a
 * native video segmentation test and parses the strings it returns into a SegmentationInfo.
 * Parsing expects a fixed layout: support flag, fps, pass flag, frame count, then one
 * '|'-separated record per frame.
 */
package com.norletix.core;

import java.util.ArrayList;

public class SdkTest extends NativeSdk {
    private static native String nativeGetSDKVersion();

    private static native String[] nativeGetVideoSegmentationInfo(int count, long duration, long interval);

    public static String getSdkVersion() {
        return nativeGetSDKVersion();
    }

    public static SegmentationStats.SegmentationInfo getVideoSegmentationInfo() {
        // Fixed inputs, which by the native parameter names are a count of 5, a duration of 5000
        // and an interval of 250.
        String[] info = nativeGetVideoSegmentationInfo(5, 5000, 250);

        SegmentationStats.SegmentationInfo result = new SegmentationStats.SegmentationInfo();
        // Boolean.valueOf yields true only for "true" in any case, and false for anything else.
        // The Integer and Double parses throw NumberFormatException on malformed text.
        result.supported = Boolean.valueOf(info[0]).booleanValue();
        result.fps = Double.valueOf(info[1]).doubleValue();
        result.passed = Boolean.valueOf(info[2]).booleanValue();
        result.frames = new ArrayList();
        int framesNum = Integer.valueOf(info[3]).intValue();
        // each frame entry is a '|'-separated record
        for (int i = 4; i < framesNum + 4; i++) {
            SegmentationStats.SegmentationInfo.SegmentationFrame frame = new SegmentationStats.SegmentationInfo.SegmentationFrame();
            // Nine fields in order: index, passed, elapsed, max, min, mean, median, deviation,
            // percentile. For example, "2|true|..." gives frame.index 2 and frame.passed true.
            String framesInfos[] = info[i].split("\\|");
            frame.index = Integer.valueOf(framesInfos[0]).intValue();
            frame.passed = Boolean.valueOf(framesInfos[1]).booleanValue();
            frame.elapsed = Double.valueOf(framesInfos[2]).doubleValue();
            frame.max = Double.valueOf(framesInfos[3]).doubleValue();
            frame.min = Double.valueOf(framesInfos[4]).doubleValue();
            frame.mean = Double.valueOf(framesInfos[5]).doubleValue();
            frame.median = Double.valueOf(framesInfos[6]).doubleValue();
            frame.deviation = Double.valueOf(framesInfos[7]).doubleValue();
            frame.percentile = Double.valueOf(framesInfos[8]).doubleValue();
            result.frames.add(frame);
        }
        return result;
    }
}
