// Stand-in for the console's exception helpers.
package com.cloudsoftcorp.util.exception;

public class ExceptionUtils {

	/**
	 * Throws the exception as it is when it is unchecked, else wrapped in a RuntimeException; the
	 * return type lets callers write "throw throwRuntime(e)".
	 */
	public static RuntimeException throwRuntime(Throwable e) {
		if (e instanceof RuntimeException) throw (RuntimeException) e;
		if (e instanceof Error) throw (Error) e;
		throw new RuntimeException(e);
	}
}
