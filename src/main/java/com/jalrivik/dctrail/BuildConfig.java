package com.jalrivik.dctrail;

/**
 * Build-time switches.
 */
public final class BuildConfig {
    /**
     * When true, LogUtil writes to the log.
     */
    public static final boolean IS_DEBUG_MODE = true;
}
