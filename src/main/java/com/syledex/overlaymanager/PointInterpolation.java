/*
 * Holds one corner-point animation: start and end points plus the start time and duration used by
 * the overlay.
 */
package com.syledex.overlaymanager;

import com.syledex.Syledex;

class PointInterpolation
{
    Syledex.BKPoint[] startPoints;
    Syledex.BKPoint[] endPoints;
    long startTime;
    long duration;
}
