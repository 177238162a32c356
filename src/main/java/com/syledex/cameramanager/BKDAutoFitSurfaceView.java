package com.syledex.cameramanager;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A SurfaceView that takes the camera preview's aspect ratio and fills the space it is given,
 * growing past one side rather than leaving bars (centre crop). The long side of the preview
 * follows the long side of that space.
 */
public class BKDAutoFitSurfaceView extends SurfaceView {
    /**
     * Long side over short side of the preview; 0 until setAspectRatio is called.
     */
    private float aspectRatio = 0f;

    public BKDAutoFitSurfaceView(Context context) {
        super(context);
    }

    public void setAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Size cannot be negative or zero");
        }
        aspectRatio = (float) Math.max(width, height) / Math.min(width, height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio == 0f || width == 0 || height == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        float ratio = width > height ? aspectRatio : 1f / aspectRatio;
        if (width < height * ratio) {
            setMeasuredDimension(Math.round(height * ratio), height);
        } else {
            setMeasuredDimension(width, Math.round(width / ratio));
        }
    }
}
