package com.velrobex.wifihd;

public final class BuildConfig {

	/**
	 * Indicates whether this a debug build.
	 */
    public static final boolean DEBUG  = true;

}
