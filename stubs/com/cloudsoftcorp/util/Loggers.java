// Stand-in for the console's logging helper: hands out java.util.logging loggers.
package com.cloudsoftcorp.util;

import java.util.logging.Logger;

public class Loggers {

	public static Logger getLogger(Class<?> type) {
		return Logger.getLogger(type.getName());
	}
}
