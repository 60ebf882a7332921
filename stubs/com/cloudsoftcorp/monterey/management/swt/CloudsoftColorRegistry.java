// Stand-in for the console's colour registry: square colour swatches, one colour a segment.
package com.cloudsoftcorp.monterey.management.swt;

import com.cloudsoftcorp.util.CloudsoftColor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class CloudsoftColorRegistry {

	private final Map<String, Image> segmentSwabs = new HashMap<String, Image>();

	/** A new image, which the caller disposes. */
	public Image getSwtSwab(Display display, CloudsoftColor colour, int size) {
		Image image = new Image(display, size, size);
		GC gc = new GC(image);
		gc.setBackground(new Color(display, colour.red, colour.green, colour.blue));
		gc.fillRectangle(0, 0, size, size);
		gc.dispose();
		return image;
	}

	/** The same image for the same segment and size, kept by the registry. */
	public synchronized Image getSwtSwabForSegment(Display display, String segment, int size) {
		String key = segment + "/" + size;
		Image image = segmentSwabs.get(key);
		if (image == null || image.isDisposed()) {
			int hash = segment.hashCode();
			image = getSwtSwab(display, CloudsoftColor.rgb(64 + (hash & 0x7f), 64 + (hash >> 8 & 0x7f), 64 + (hash >> 16 & 0x7f)), size);
			segmentSwabs.put(key, image);
		}
		return image;
	}
}
