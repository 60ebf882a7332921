/*
 * Checks what TeldeFenBotSetup gives started bots: general parameters from the preference store
 * and per-segment starting prices from a cache file in the console's store folder. One test loads
 * prices through the setup's menu from a local HTTP server and checks the cache written then;
 * another expects a malformed cache to make starting fail.
 */
package net.teldefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloudsoftcorp.monterey.management.swt.ManagementConsoleGui;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.teldefen.ui.prefs.PreferenceInitializer;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ExampleHost;
import standin.ServersStandIn;

public class TeldeFenBotSetupTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final File cache = new File(ManagementConsoleGui.getInstance().getStoreFilePath("cached_prices.csv"));

	@Before
	public void startPlugin() {
		// Deleting the file before making a new activator means its lazily built store has nothing
		// to load, so each test starts from the initializer's defaults.
		new File(ManagementConsoleGui.getInstance().getStoreFilePath("net.teldefen.ui.prefs")).delete();
		new TeldeFenPluginActivator();
		new PreferenceInitializer().initializeDefaultPreferences();
	}

	private static List<String> startBots() {
		return ExampleHost.startBots(new TeldeFenBotSetup.Factory().newBotSetupInstance());
	}

	/** Answers the submenu's labels after running the action whose label starts so. */
	private static String runStockPricesAction(TeldeFenBotSetup setup, String label) {
		MenuManager menu = new MenuManager();
		setup.updateBotViewToolbarMenu(null, menu);
		String labels = "";
		// The freshly built menu's first item is taken as the price submenu; its labels come back
		// joined with "|", as "Not yet loaded|&Load|" before any lookup.
		for (IContributionItem item : ((MenuManager) menu.getItems()[0]).getItems()) {
			ActionContributionItem action = (ActionContributionItem) item;
			labels += action.getAction().getText() + "|";
			if (action.getAction().getText().startsWith(label)) action.getAction().run();
		}
		return labels;
	}

	@Test
	public void botsGetTheStoredParametersAndTheCachedPositivePrices() throws Exception {
		TeldeFenPluginActivator.getDefault().getPreferenceStore().setValue(PreferenceInitializer.BOT_TRADE_PROB, 0.35);
		Files.writeString(cache.toPath(), "\"AAA\",10.6\n\"BBB\",0.0\n");
		List<String> given = startBots();
		assertTrue(given.get(0), given.get(0).matches("bot-1: .*tradeChance=0.35 orderInSpread=0.2 .*targetBlotterSizeApprox=20"));
		assertEquals("bot-1 AAA: segment=AAA startingPrice=10.6", given.get(1));
		// BBB is cached at 0.0 and CCC not at all; both reach the bot as null, since only a
		// positive cached price is passed on.
		assertEquals("bot-1 BBB: segment=BBB startingPrice=null", given.get(2));
		assertEquals("bot-1 CCC: segment=CCC startingPrice=null", given.get(3));
	}

	@Test
	public void loadLooksUpEverySegmentAndCachesThePricesForTheNextStart() throws Exception {
		File prices = folder.newFile();
		Files.writeString(prices.toPath(), "AAA,10.6\nBBB,N/A\nCCC,-1\nZZZ,5\n");
		HttpServer server = ServersStandIn.start(18765, folder.newFile(), prices);
		try {
			TeldeFenBotSetup setup = (TeldeFenBotSetup) new TeldeFenBotSetup.Factory().newBotSetupInstance();
			assertEquals("Not yet loaded|&Load|", runStockPricesAction(setup, "&Load"));
			assertTrue(runStockPricesAction(setup, "-").startsWith("Last lookup at "));
			assertEquals("segment=AAA startingPrice=10.6", ExampleHost.startBots(setup).get(1).split(": ")[1]);
		} finally {
			server.stop(0);
		}
		// BBB's N/A does not parse and ZZZ has no bot segment, so only AAA and CCC are cached,
		// each number in double form; CCC's -1.0 still starts as null.
		assertEquals("\"AAA\",10.6\n\"CCC\",-1.0\n", Files.readString(cache.toPath()));
		List<String> given = startBots();
		assertEquals("bot-1 AAA: segment=AAA startingPrice=10.6", given.get(1));
		assertEquals("bot-1 CCC: segment=CCC startingPrice=null", given.get(3));
	}

	@Test
	public void aMalformedCacheLineFailsTheRead() throws Exception {
		Files.writeString(cache.toPath(), "\"AAA\";10.6\n");
		try {
			startBots();
			fail("read a malformed cache");
		} catch (RuntimeException expected) {
		}
	}
}
