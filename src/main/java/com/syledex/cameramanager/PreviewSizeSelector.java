package com.syledex.cameramanager;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Display;

import com.syledex.exceptions.SyledexException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the supported preview size nearest the requested resolution. Sizes and requests are in
 * the sensor's landscape orientation, so the display rotation does not change the choice.
 */
public class PreviewSizeSelector {

    public static class TargetSize {
        final int width;
        final int height;

        public TargetSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Request {
        final int width;
        final int height;

        public Request(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * camera2: among the sizes the camera outputs both to targetClass and in imageFormat.
     */
    public static Size choosePreviewSize(Display display, CameraCharacteristics characteristics, Class<?> targetClass,
                                         int imageFormat, TargetSize target) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            throw new SyledexException("No stream configuration");
        }
        Size[] surfaceSizes = map.getOutputSizes(targetClass);
        Size[] formatSizes = map.getOutputSizes(imageFormat);
        List<Size> candidates = new ArrayList<>();
        if (surfaceSizes != null) {
            for (Size size : surfaceSizes) {
                if (formatSizes == null || Arrays.asList(formatSizes).contains(size)) {
                    candidates.add(size);
                }
            }
        }
        return nearest(candidates, target.width, target.height);
    }

    /**
     * Legacy camera: among the camera's supported preview sizes.
     */
    public static Size select(Display display, Camera.Parameters params, Request request) {
        List<Size> candidates = new ArrayList<>();
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            candidates.add(new Size(size.width, size.height));
        }
        return nearest(candidates, request.width, request.height);
    }

    /**
     * The size with the smallest summed difference of width and height; the first one on a tie.
     */
    static Size nearest(List<Size> sizes, int width, int height) {
        if (sizes.isEmpty()) {
            throw new SyledexException("No supported preview size");
        }
        Size best = sizes.get(0);
        for (Size size : sizes) {
            int diff = Math.abs(size.getWidth() - width) + Math.abs(size.getHeight() - height);
            if (diff < Math.abs(best.getWidth() - width) + Math.abs(best.getHeight() - height)) {
                best = size;
            }
        }
        return best;
    }
}
