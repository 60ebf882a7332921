// Stand-in for the console's SWT helpers: turns a sash form to suit its shape.
package com.cloudsoftcorp.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;

public class Sashes {

	/** Side by side while the form is wider than tall, else one above the other. */
	public static void updateSashOrientationAutomatically(final SashForm sashForm) {
		sashForm.addListener(SWT.Resize, event -> {
			Point size = sashForm.getSize();
			sashForm.setOrientation(size.x >= size.y ? SWT.HORIZONTAL : SWT.VERTICAL);
		});
	}
}
