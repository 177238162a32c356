package com.syledex.cameramanager;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;

import com.syledex.Syledex;
import com.syledex.SyledexLog;
import com.syledex.enums.CameraVersion;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Chooses the camera back-end and converts camera2 Images into BKImage data.
 */
public class BKDCameraUtils {
    private static final String TAG = BKDCameraUtils.class.getSimpleName();
    /**
     * Written as a side effect of isCamera2Supported and read when a Camera2Controller is built.
     */
    private static String selectedCameraId;

    // check if Camera2 API is supported
    private static boolean isCamera2Supported(CameraManager cameraManager) {
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            CameraCharacteristics characteristics = null;

            // Stops at the first back-facing camera. If there is none, the id and characteristics
            // left are those of the last camera listed.
            for (String id : cameraIdList) {
                selectedCameraId = id;
                characteristics = cameraManager.getCameraCharacteristics(id);

                if (CameraCharacteristics.LENS_FACING_BACK == characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    break;
                }
            }

            // An empty camera list leaves characteristics null, so camera2 is reported
            // unsupported.
            if (characteristics != null) {
                int supportLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                SyledexLog.i(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL: " + supportLevel);

                // only LIMITED, FULL and LEVEL_3 devices use the Camera2 API
                return supportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                        supportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                        supportLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3;
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            // Any access or id error makes the caller fall back to the legacy manager.
            SyledexLog.e(TAG, "camera2 API is not allowed: " + e.getMessage());
            return false;
        }
        return false;
    }

    // detect the camera version to be used (camera2 or legacy)
    private static CameraVersion detectCameraVersion(CameraManager cameraManager) {
        if (isCamera2Supported(cameraManager)) {
            return CameraVersion.CAMERA_VERSION_2;
        } else {
            return CameraVersion.CAMERA_VERSION_1;
        }
    }

    // return image from camera2 API to grayscaled Syledex.BKImage data
    public static Syledex.BKImage camera2ImageToGrayScaledBKImage(Image image) {
        byte[] imageBytes;

        int width = image.getWidth();
        int height = image.getHeight();
        // The Y plane has one byte per pixel; for example, 640x480 gives 307200 bytes.
        int ySize = width * height;

        ByteBuffer yBuffer;

        // Get the Y plane and write it into the byte array
        Image.Plane[] planes = image.getPlanes();
        yBuffer = planes[0].getBuffer();

        // Create a byte array to hold the Y plane data
        imageBytes = new byte[ySize];

        // copy Y data to the byte array
        if (planes[0].getRowStride() - width > 0) {
            // The per-row padding is rowStride minus width; for example, stride 1024 and width
            // 1000 skip 24 bytes per row.
            byte[] paddingRow = new byte[planes[0].getRowStride() - width];
            int yOffset = 0;

            // read Y plane row by row
            for (int i = 0; i < height; i++) {
                yBuffer.get(imageBytes, yOffset, width);
                yOffset += width;

                // remove row padding
                if (yBuffer.remaining() >= paddingRow.length) {
                    yBuffer.get(paddingRow, 0, paddingRow.length);
                }
            }
        } else {
            // Read all Y data if no padding
            yBuffer.get(imageBytes, 0, ySize);
        }

        ((Buffer) yBuffer).clear();

        // return a copy of the byte array
        return new Syledex.BKImage(imageBytes.clone(), width, height);
    }

    // return image from camera2 API with YUV format to NV21 YCbCr format directly to Syledex.BKImage data
    public static Syledex.BKImage convertYUV_420_888toNV21(Image image) {
        byte[] nv21;
        ByteBuffer yBuffer, vBuffer, uBuffer;

        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        // Chroma is subsampled 2x2, so each chroma plane is a quarter the size of Y.
        int uvSize = width * height / 4;

        // For 640x480 this is 307200 Y bytes plus 2 × 76800 VU bytes, 460800 in total.
        nv21 = new byte[ySize + uvSize * 2];

        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        yBuffer = yPlane.getBuffer(); // Y
        uBuffer = uPlane.getBuffer(); // U
        vBuffer = vPlane.getBuffer(); // V

        try {
            // Copy Y plane to NV21 byte array
            int rowStride = yPlane.getRowStride();
            int position = 0;
            // Rows are contiguous, so the whole plane is copied in one call.
            if (rowStride == width) {
                yBuffer.get(nv21, 0, ySize);
                position = ySize;
            } else {
                int yPos = 0;
                for (int row = 0; row < height; row++) {
                    ((Buffer) yBuffer).position(yPos);
                    yBuffer.get(nv21, position, width);
                    yPos += rowStride;
                    position += width;
                }
            }

            // U is read at the same offsets as V, so both chroma planes must share row and pixel
            // stride.
            rowStride = vPlane.getRowStride();

            // Handle V and U interleaving to create NV21 (Y followed by interleaved V and U)
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    // For example, with pixel stride 2 and row stride 640, col 3 of row 2 sits at
                    // 3×2 + 2×640 = 1286.
                    int vuPos = col * vPlane.getPixelStride() + row * rowStride;
                    // NV21 puts V before U in each interleaved pair.
                    nv21[position++] = vBuffer.get(vuPos); // V
                    nv21[position++] = uBuffer.get(vuPos); // U
                }
            }

            ((Buffer) yBuffer).clear();
            ((Buffer) vBuffer).clear();
            ((Buffer) uBuffer).clear();

        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            // On a short buffer the array is returned partly filled instead of throwing.
            SyledexLog.d(TAG, "YUV_420_888 can't be converted to NV21: " + e.getMessage());
        }

        return new Syledex.BKImage(nv21, image.getWidth(), image.getHeight());
    }

    // create a Camera2 camera manager when the device supports it, a legacy one otherwise
    public static BKDCameraManager createBKDCameraManager(Context appContext, boolean forceLegacyCameraController, SyledexPreviewFramesCallback frameCallback, CameraCallback callback) {
        // The callbacks are held weakly, so the managers do not keep their callers alive.
        WeakReference<SyledexPreviewFramesCallback> previewCallbackRef = new WeakReference<>(frameCallback);
        WeakReference<CameraCallback> cameraCallbackRef = new WeakReference<>(callback);

        // Forcing legacy skips camera2 probing entirely.
        if (!forceLegacyCameraController) {

            CameraManager cameraManager = (CameraManager) appContext.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                CameraVersion cameraVersion = detectCameraVersion(cameraManager);

                if (cameraVersion == CameraVersion.CAMERA_VERSION_2) {
                    // Uses the camera id chosen during probing, preferring a back-facing one.
                    return new Camera2Controller(cameraManager, selectedCameraId, previewCallbackRef, cameraCallbackRef);
                }
            }
        }

        // Fallback and default controller for CameraVersion.CAMERA_VERSION_1
        return new LegacyCameraManager("0", previewCallbackRef, cameraCallbackRef);
    }
}
