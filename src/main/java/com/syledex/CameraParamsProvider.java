package com.syledex;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDAutoFitSurfaceView;

/**
 * The scanner view's preview container: as large as the scanner view, with the camera surface
 * centred in it. The surface keeps the preview's aspect ratio and may be larger than the
 * container (centre crop). Overlays are added to this container on top of the surface.
 */
class CameraParamsProvider extends FrameLayout {
    private final BKDAutoFitSurfaceView surfaceView;

    CameraParamsProvider(Context context) {
        super(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
        surfaceView = new BKDAutoFitSurfaceView(context);
        addView(surfaceView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    BKDAutoFitSurfaceView getPreviewView() {
        return surfaceView;
    }

    BKDAutoFitSurfaceView getCameraParams() {
        return surfaceView;
    }

    SurfaceView getSurfaceView() {
        return surfaceView;
    }

    View getView() {
        return surfaceView;
    }
}
