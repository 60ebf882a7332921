// Stand-in for the console's bot setup interfaces: what a bot is given when it starts.
package com.cloudsoftcorp.monterey.bot;

import java.io.Serializable;

public interface BotSetup {

	Serializable getAppCustomBotParameter(String botId);

	Serializable getAppCustomBotSegmentParameter(String botId, String segment);

	/** The bots started together. */
	interface BotSet {
	}

	interface BotSetupFactory {
		BotSetup newBotSetupInstance();
	}
}
