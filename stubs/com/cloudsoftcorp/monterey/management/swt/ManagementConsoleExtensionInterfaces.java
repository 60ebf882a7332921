// Stand-in for the console's extension interfaces.
package com.cloudsoftcorp.monterey.management.swt;

import com.cloudsoftcorp.monterey.management.swt.bots.BotView;

import org.eclipse.jface.action.IMenuManager;

public interface ManagementConsoleExtensionInterfaces {

	/** Adds to the bot view's toolbar menu each time it is built. */
	interface BotViewToolbarMenuCustomiser {
		void updateBotViewToolbarMenu(BotView view, IMenuManager menu);
	}
}
