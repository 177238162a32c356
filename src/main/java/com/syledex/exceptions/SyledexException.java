package com.syledex.exceptions;

/**
 * Unchecked error of the SDK: camera setup failures and config loading failures.
 */
public class SyledexException extends RuntimeException {

    public SyledexException(String message) {
        super(message);
    }

    public SyledexException(String message, Throwable cause) {
        super(message, cause);
    }
}
