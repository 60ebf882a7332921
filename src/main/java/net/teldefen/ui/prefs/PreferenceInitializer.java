/*
 * Registers the default values for the UI and bot preference keys in the plugin's preference
 * store. The preference page later reads these defaults and overwrites the current values. The key
 * constants are the shared contract between the two classes: the page reads and writes the same
 * strings, so changing one of them orphans any value already saved under the old key.
 */
package net.teldefen.ui.prefs;

import net.teldefen.ui.TeldeFenPluginActivator;
import net.teldefen.users.bot.TeldeFenBotParametersGeneral;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

    public final static String DEPTH_OF_BOOK_PREFERENCE = "net.teldefen.ui.depthOfBook";
    
    public final static String BOT_CANCEL_ALL_IN_ALL_SEGMENTS_PROB = "net.teldefen.bot.cancelAllInAllSegmentsProb";
    public final static String BOT_CANCEL_ALL_IN_SINGLE_SEGMENT_PROB = "net.teldefen.bot.cancelAllInSingleSegmentProb";
    public final static String BOT_TRADE_PROB = "net.teldefen.bot.tradeProb";
    public final static String BOT_ORDER_IN_SPREAD_PROB = "net.teldefen.bot.orderInSpreadProb";
    public final static String BOT_INVERSE_PROB = "net.teldefen.bot.inverseProb";
    
    public final static String BOT_TARGET_BLOTTER_SIZE = "net.teldefen.bot.targrtBlotterSize";
    
	public PreferenceInitializer() {
	}

    @Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = TeldeFenPluginActivator.getDefault().getPreferenceStore();
		store.setDefault(DEPTH_OF_BOOK_PREFERENCE, -1); // entire book

		// A freshly constructed parameter object supplies the defaults for three of the bot
		// probabilities, so those follow whatever its fields start at.
		TeldeFenBotParametersGeneral defaults = new TeldeFenBotParametersGeneral();
		store.setDefault(BOT_CANCEL_ALL_IN_ALL_SEGMENTS_PROB, defaults.cancelAllInAllSegmentsChance);
		store.setDefault(BOT_CANCEL_ALL_IN_SINGLE_SEGMENT_PROB, defaults.cancelAllInOneSegmentChance);
		// The trade chance and the in-spread chance are fixed here at 0.2 rather than taken from
		// the parameter object.
		store.setDefault(BOT_TRADE_PROB, 0.2);

		store.setDefault(BOT_ORDER_IN_SPREAD_PROB, 0.2);
		store.setDefault(BOT_INVERSE_PROB, defaults.inverseChance);
		store.setDefault(BOT_TARGET_BLOTTER_SIZE, 20);
	}
}
