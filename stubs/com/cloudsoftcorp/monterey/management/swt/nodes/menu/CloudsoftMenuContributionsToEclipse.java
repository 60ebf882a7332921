// Stand-in for the console's menu helpers.
package com.cloudsoftcorp.monterey.management.swt.nodes.menu;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;

public class CloudsoftMenuContributionsToEclipse {

	/** Adds a disabled "(none available)" item to an empty menu. */
	public static void addMarkerIfNothingAvailable(IMenuManager menu) {
		if (!menu.isEmpty()) return;
		Action marker = new Action("(none available)") {
		};
		marker.setEnabled(false);
		menu.add(marker);
	}
}
