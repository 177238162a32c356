/*
 * A single callback that receives the maximum zoom value as a float.
 */
package com.syledex.interfaces;

public interface MaxZoomAvailableCallback {
    void onMaxZoomAvailable(float maxZoom);
}
