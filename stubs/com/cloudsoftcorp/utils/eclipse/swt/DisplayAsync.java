// Stand-in for the console's SWT helpers: runs work later in the display thread, from any thread.
package com.cloudsoftcorp.utils.eclipse.swt;

import org.eclipse.swt.widgets.Display;

public class DisplayAsync {

	public static void runInDisplayThread(Runnable runnable) {
		Display display = Display.getDefault();
		if (!display.isDisposed()) display.asyncExec(runnable);
	}

	public static void runInDisplayThreadWithDelay(final Runnable runnable, final int delayMillis) {
		final Display display = Display.getDefault();
		if (display.isDisposed()) return;
		if (display.getThread() == Thread.currentThread()) display.timerExec(delayMillis, runnable);
		else display.asyncExec(() -> display.timerExec(delayMillis, runnable));
	}
}
