// Stand-in for the console's SWT helpers: runs work in the display thread and waits for it.
package com.cloudsoftcorp.utils.eclipse.swt;

import org.eclipse.swt.widgets.Display;

public class DisplayHelpers {

	public static void executeDisplay(Runnable runnable) {
		Display display = Display.getDefault();
		if (display.isDisposed()) return;
		if (display.getThread() == Thread.currentThread()) runnable.run();
		else display.syncExec(runnable);
	}
}
