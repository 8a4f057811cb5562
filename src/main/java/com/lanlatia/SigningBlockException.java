package com.lanlatia;

/**
 * The APK has no APK Signing Block, or the block is malformed.
 */
public class SigningBlockException extends Exception {
    /**
     * Checked, so callers must handle a missing or malformed block; read failures come as
     * IOException instead.
     */
    public SigningBlockException(String message) {
        super(message);
    }
}
