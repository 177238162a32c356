/*
 * Holds fallback values for scanner and AR overlay settings across the package: result limit,
 * flags, ROI centre mark, camera resolution, ROI and shade colours, and the AR mode, refresh,
 * colours, location type and header display. It has static constants only.
 */
package com.syledex;

import android.graphics.Color;

import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexResolution;
import com.syledex.enums.SyledexRoiCenterMark;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;

class DefaultValues {
    static final Integer   DEFAULT_RESULT_LIMIT       = 0;
    static final Boolean   DEFAULT_FALSE              = false;
    /**
     * DEFAULT_FLAG is the same Boolean object as DEFAULT_FALSE, so both read false.
     */
    static final Boolean   DEFAULT_FLAG               = DEFAULT_FALSE;
    static final SyledexRoiCenterMark DEFAULT_ROI_CENTER_MARK  = SyledexRoiCenterMark.NONE;
    static final SyledexResolution DEFAULT_RESOLUTION    = SyledexResolution.HD;
    /**
     * Colours are packed ARGB ints. Alpha 128 of 255 gives a roughly half-transparent red ROI
     * fill, and alpha 102 gives a black shade at 40 percent opacity.
     */
    static final int            DEFAULT_ROI_FILL_COLOR  = Color.argb(128, 255, 0, 0);
    static final int            DEFAULT_SHADE_COLOR     = Color.argb(102, 0,   0, 0);
    static final SyledexARMode DEFAULT_AR_MODE = SyledexARMode.OFF;
    static final SyledexAROverlayRefresh DEFAULT_AR_OVERLAY_REFRESH = SyledexAROverlayRefresh.SMOOTH;
    static final int             DEFAULT_AR_COLOR          = Color.argb(128, 255, 0, 0);
    static final int             DEFAULT_AR_SELECTED_COLOR = Color.parseColor("#4FC778");
    static final int             DEFAULT_AR_ERROR_COLOR = Color.parseColor("#CC0119");
    static final SyledexARLocationType DEFAULT_AR_LOCATION_TYPE = SyledexARLocationType.BOUNDINGBOX;
    static final SyledexARHeaderShowMode DEFAULT_AR_HEADER_SHOW_MODE = SyledexARHeaderShowMode.ONSELECTED;
}
