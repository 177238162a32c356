/*
 * Names the two camera positions, front-facing and back-facing.
 */
package com.syledex.enums;

public enum SyledexCameraPosition {
    FRONT,
    BACK
}
