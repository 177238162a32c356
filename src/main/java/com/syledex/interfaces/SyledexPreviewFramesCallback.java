package com.syledex.interfaces;

import android.media.Image;

/**
 * A camera preview frame: NV21 bytes from the legacy camera (image null), or a YUV_420_888 Image
 * from camera2 (data null), which the receiver must close.
 */
public interface SyledexPreviewFramesCallback {
    void previewFrameReceived(byte[] data, int width, int height, int format, Image image);
}
