/*
 * A single callback that receives a flag for whether flash is available.
 */
package com.syledex.interfaces;

public interface FlashAvailableCallback {
    void onFlashAvailable(boolean available);
}
