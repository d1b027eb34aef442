/*
 * Stand-in (stubs/) for the entity framework's Debug logger, which cannot be had here: writes
 * through log4j, to the logger named by the module.
 */
package com.bosent.base.util;

import org.apache.log4j.Logger;

public class Debug {

	private Debug() {
	}

	public static void logError(Throwable t, String module) {
		Logger.getLogger(module).error(t.getMessage(), t);
	}

	public static void logWarning(String msg, String module) {
		Logger.getLogger(module).warn(msg);
	}
}
