/*
 * Supplies the parameters bots start with: general odds read from the plugin preferences, and
 * per-segment objects carrying a starting price. Prices sit in lookupPrices. They are filled from
 * the cached CSV file on the first segment request, or from an HTTP quote lookup started from the
 * bot view menu. A lookup clears the map, refills it and rewrites the cache file. haveReadPrices
 * stops the lazy cache read, and lookupLastUtc drives the menu labels.
 */
package net.teldefen.ui;

import com.cloudsoftcorp.monterey.bot.BotSetup;
import com.cloudsoftcorp.monterey.management.swt.ManagementConsoleExtensionInterfaces;
import com.cloudsoftcorp.monterey.management.swt.ManagementConsoleGui;
import com.cloudsoftcorp.monterey.management.swt.bots.BotView;
import com.cloudsoftcorp.util.Loggers;
import com.cloudsoftcorp.util.StringUtils;
import com.cloudsoftcorp.util.TimeUtils;
import com.cloudsoftcorp.util.exception.ExceptionUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.teldefen.ui.prefs.PreferenceInitializer;
import net.teldefen.users.bot.TeldeFenBotParametersGeneral;
import net.teldefen.users.bot.TeldeFenBotParametersPerStock;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.IPreferenceStore;

public class TeldeFenBotSetup implements BotSetup, ManagementConsoleExtensionInterfaces.BotViewToolbarMenuCustomiser {

	private static final Logger LOG = Loggers.getLogger(TeldeFenBotSetup.class);
	
	private static final String CACHED_PRICES = "cached_prices.csv";

	public void initialize(BotSetup.BotSet botSet) {
	}

	/**
	 * Builds a new object on each call from the current preference values, so every bot id gets
	 * the same settings.
	 */
	@Override
	public Serializable getAppCustomBotParameter(String botId) {
		IPreferenceStore store = TeldeFenPluginActivator.getDefault().getPreferenceStore();
		TeldeFenBotParametersGeneral params = new TeldeFenBotParametersGeneral();	
		params.cancelAllInAllSegmentsChance = store.getDouble(PreferenceInitializer.BOT_CANCEL_ALL_IN_ALL_SEGMENTS_PROB);
		params.cancelAllInOneSegmentChance = store.getDouble(PreferenceInitializer.BOT_CANCEL_ALL_IN_SINGLE_SEGMENT_PROB);
		params.tradeChance = store.getDouble(PreferenceInitializer.BOT_TRADE_PROB);
		params.orderInSpread = store.getDouble(PreferenceInitializer.BOT_ORDER_IN_SPREAD_PROB);
		params.inverseChance = store.getDouble(PreferenceInitializer.BOT_INVERSE_PROB);
		params.targetBlotterSizeApprox = store.getInt(PreferenceInitializer.BOT_TARGET_BLOTTER_SIZE);
		return params;
	}
	
	/**
	 * Set by loadCachedPrices even when the file is missing, and by loadStockPrices only after a
	 * successful fetch.
	 */
	boolean haveReadPrices = false;
	
	@Override
	public Serializable getAppCustomBotSegmentParameter(String botId, String segment) {
		if (!haveReadPrices)
			loadCachedPrices();
		
		// For a priced segment every call returns the same object from the map; an unpriced
		// segment gets a fresh object with no starting price set each time.
		TeldeFenBotParametersPerStock params = lookupPrices.get(segment);
		if (params != null)
			return params;

		return new TeldeFenBotParametersPerStock(segment);
	}

	/**
	 * -1 until the first successful lookup; the menu tests for a positive value.
	 */
	long lookupLastUtc = -1;
	Map<String, TeldeFenBotParametersPerStock> lookupPrices = new ConcurrentHashMap<String, TeldeFenBotParametersPerStock>();

	/**
	 * Merges the cached prices into lookupPrices without clearing the map or setting
	 * lookupLastUtc, so the menu still says Not yet loaded. Only a missing file is ignored; a line
	 * without a comma throws, with the flag already set.
	 */
	public void loadCachedPrices() {
		haveReadPrices = true;
		
		LOG.info("Loading Cached Prices");
		
	    try {
			BufferedReader reader = new BufferedReader(new FileReader(ManagementConsoleGui.getInstance().getStoreFilePath(CACHED_PRICES)));
			Map<String, Double> prices = updatePricesFromReader(reader);
			updateSavedPrices(ManagementConsoleGui.getInstance().getAllSegmentIdentifiers(), prices);
			// do not persist what we have loaded...
		} catch (FileNotFoundException e) {
			// just ignore
		}
	}

	/**
	 * Writes each fetched symbol as a quoted line that updatePricesFromReader parses back, e.g.
	 * "IBM",120.5, with zero and negative prices included. I/O failures are swallowed, and the log
	 * line follows either way.
	 */
	private void saveCachedPrices(Map<String, Double> prices) {
		BufferedWriter writer = null;
	    try {
			writer = new BufferedWriter(new FileWriter(ManagementConsoleGui.getInstance().getStoreFilePath(CACHED_PRICES)));
			for (String p : prices.keySet())
				writer.append('"' + p + "\","+prices.get(p)+"\n");
			writer.close();
	    } catch (IOException e) {
			// ignore
		} finally {
	    	try {
				if (writer!=null) writer.close();
			} catch (Exception ee) {
				// just ignore
			}
	    }
	    LOG.info("Caching prices");
	}

	protected void loadStockPrices() {
		// The timestamp and the clear come after the fetch, so a failed fetch keeps the prices and
		// the timestamp of the last lookup.
		Iterable<String> allSegmentIdentifiers = ManagementConsoleGui.getInstance().getAllSegmentIdentifiers();
		
		StringBuilder url = new StringBuilder();
		// The base comes from the net.teldefen.quoteUrl system property when it is set. Segments
		// IBM and MSFT give base?s=IBM,MSFT&f=sl1, with the identifiers joined unencoded.
		url.append(System.getProperty("net.teldefen.quoteUrl", "http://finance.yahoo.com/d/quotes.csv") + "?s=");
		url.append(StringUtils.join(allSegmentIdentifiers, ","));
		url.append("&f=sl1");
		Map<String, Double> prices = null;
		
		BufferedReader reader = null;
		try {
			URL u = new URL(url.toString());
			reader = new BufferedReader(new InputStreamReader(u.openStream()));
			
			prices = updatePricesFromReader(reader);
		} catch (Exception e) {
			// Any failure, from building the URL to parsing, leaves before the state below
			// changes, so haveReadPrices also stays as it was.
			throw ExceptionUtils.throwRuntime(e);
		}

		lookupLastUtc = System.currentTimeMillis();
		// Clearing first drops segments the response no longer prices. An empty response clears
		// the map, which stays empty because updateSavedPrices returns early, and an empty cache
		// file is written.
		lookupPrices.clear();
		updateSavedPrices(allSegmentIdentifiers, prices);
		saveCachedPrices(prices);
		haveReadPrices = true;
		LOG.info("Looked up "+lookupPrices.size()+" prices");
	}

	/**
	 * Only a positive price creates an entry, replacing any older one; a missing, zero or negative
	 * price logs a warning and keeps the segment's old entry. Example: prices {IBM=120.5, XYZ=0.0}
	 * with segments IBM, XYZ and ABC store IBM and warn twice.
	 */
	private void updateSavedPrices(Iterable<String> allSegmentIdentifiers, Map<String, Double> prices) {
		if (prices == null || prices.isEmpty()) return;
		
		for (String segment : allSegmentIdentifiers) {
			Double startingPrice = prices.get(segment);
			if (startingPrice == null || startingPrice <= 0.0d) {
				LOG.warning("No or invalid price found for stock "+segment+" (" + startingPrice + ")");
			} else {
				TeldeFenBotParametersPerStock sp = new TeldeFenBotParametersPerStock(segment);
				lookupPrices.put(segment, sp);
				sp.setStartingPrice(startingPrice);
			}
		}
	}

	/**
	 * Each line must be "SYM",price. The first and last characters of the first field are dropped.
	 * A line without a comma aborts the whole read; a line with a non-numeric price (such as N/A for
	 * an unknown symbol) is skipped. For a duplicate symbol, the later line wins. The reader is
	 * always closed.
	 */
	private static Map<String, Double> updatePricesFromReader(BufferedReader reader) {
		Map<String, Double> prices = new HashMap<String, Double>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] split = line.split(",");
				double price;
				try {
					price = Double.parseDouble(split[1]);
				} catch (NumberFormatException e) {
					continue;
				}
				// A first field under two characters throws here, aborting the read like a missing
				// comma.
				String symbol = split[0].substring(1, split[0].length()-1);
				prices.put(symbol , price);
			}
		} catch (Exception e) {
			throw ExceptionUtils.throwRuntime(e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ignore) {
			}
		}
		return prices;
	}

	/**
	 * The labels are computed when this runs, from lookupLastUtc at that moment; & marks the
	 * mnemonic letter.
	 */
	@Override
	public void updateBotViewToolbarMenu(BotView view, IMenuManager m) {
		MenuManager lookup = new MenuManager("Stock &Prices");
		m.add(lookup);
		lookup.add(new Action(lookupLastUtc > 0 ? "Last lookup at "+TimeUtils.makeDateString(lookupLastUtc) : "Not yet loaded") {
			@Override
			public void run() {
			}
			@Override
			public boolean isEnabled() {
				// Always disabled, so the item only shows the lookup state.
				return false;
			}
		});
		lookup.add(new Action(lookupLastUtc > 0 ? "Re&load" : "&Load") {
			@Override
			public void run() {
				loadStockPrices();
			}
		});
	}
	
	public static class Factory implements BotSetup.BotSetupFactory {

		@Override
		public BotSetup newBotSetupInstance() {
			return new TeldeFenBotSetup();
		}
	}
}
