// Stand-in for the console's time helpers.
package com.cloudsoftcorp.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	public static String makeDateString(long utcMillis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(utcMillis));
	}
}
