package com.syledex.interfaces;

import com.syledex.exceptions.SyledexException;

/**
 * Outcome of loading a config from a file, URL or template.
 */
public interface SyledexConfigCallback {
    void onSuccess();

    void onFail(SyledexException e);
}
