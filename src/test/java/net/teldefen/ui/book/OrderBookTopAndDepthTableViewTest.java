/*
 * Runs the example host against an HTTP gateway on port 18765 that serves the books built from an
 * orders file the tests append to. It then checks the nine-column top-of-book table, the selected
 * stock's depth tables, connecting from the view menu, and polling past an answer that must not be
 * read. Each check on new data waits, since that data arrives only as the view polls.
 */
package net.teldefen.ui.book;

import static net.teldefen.ui.Ui.display;
import static net.teldefen.ui.Ui.find;
import static net.teldefen.ui.Ui.menuItem;
import static net.teldefen.ui.Ui.select;
import static net.teldefen.ui.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.teldefen.data.SequenceNumber;
import net.teldefen.data.response.OrderBookUpdate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ExampleHost;
import standin.ServersStandIn;

public class OrderBookTopAndDepthTableViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File orders;
	private HttpServer gateway;
	private Shell shell;
	private Table top;

	@Before
	public void connect() throws Exception {
		orders = folder.newFile();
		// AAA gets two bids at 10.50, one at 10.25, an ask and a trade, and BBB only an ask; AAA's
		// five lines make its five changes.
		order("AAA BUY 10.5 100", "AAA BUY 10.5 50", "AAA BUY 10.25 200", "AAA SELL 10.75 120", "BBB SELL 20 5", "AAA TRADE 10.6 40");
		gateway = ServersStandIn.start(18765, orders, folder.newFile());
		shell = ExampleHost.open(display); // connects to the console's LPP URL
		top = find(shell, Table.class, table -> table.getColumnCount() == 9);
		waitFor("both stocks", () -> top.getItemCount() == 2);
	}

	@After
	public void close() {
		shell.dispose();
		gateway.stop(0);
	}

	private void order(String... lines) throws Exception {
		Files.writeString(orders.toPath(), String.join("\n", lines) + "\n", StandardOpenOption.APPEND);
	}

	private static String row(Table table, int index) {
		TableItem item = table.getItem(index);
		String result = "";
		for (int column = 0; column < table.getColumnCount(); column++)
			result += item.getText(column).trim() + (column < table.getColumnCount() - 1 ? " " : "");
		return result;
	}

	private static RGB arrowColour(TableItem item) {
		// Column 3 carries the price arrow; its colour is read from the pixel at (6, 7).
		ImageData arrow = item.getImage(3).getImageData();
		return arrow.palette.getRGB(arrow.getPixel(6, 7));
	}

	@Test
	public void showsTopOfBookAndTheSelectedStocksDepthByPriceLevel() throws Exception {
		// AAA's row: best bid 10.50, best ask 10.75, the lone trade's 10.60 in three columns,
		// traded volume 40, any text, then 5 changes.
		assertTrue(row(top, 0), row(top, 0).matches("AAA 10.50 10.75 10.60 10.60 10.60 40 \\S+ 5"));
		assertTrue(arrowColour(top.getItem(0)).blue > 200); // a rising price points up

		Event click = new Event();
		click.item = top.getItem(0);
		top.notifyListeners(SWT.Selection, click);
		Table bids = find(shell, Table.class, table -> table.getColumn(0).getText().equals("Bid Volume"));
		Table asks = find(shell, Table.class, table -> table.getColumn(0).getText().equals("Ask Price"));
		waitFor("the depth of AAA", () -> bids.getItemCount() == 2);
		// Depth is summed by price: orders of 100 and 50 at 10.50 make one row of 150.
		assertEquals("150 10.50", row(bids, 0));
		assertEquals("200 10.25", row(bids, 1));
		assertEquals("10.75 120", row(asks, 0));

		// Three more AAA lines: the 10.25 bid level is cancelled, a lower ask at 10.70 leads, and
		// the 10.40 trade brings volume to 40 + 10 = 50 and the count to 5 + 3 = 8.
		order("AAA CANCEL BUY 10.25", "AAA SELL 10.70 30", "AAA TRADE 10.4 10");
		waitFor("the emptied level to vanish", () -> bids.getItemCount() == 1);
		waitFor("the new ask level", () -> asks.getItemCount() == 2);
		assertEquals("10.70 30", row(asks, 0));
		waitFor("the trade", () -> row(top, 0).contains("10.40"));
		assertTrue(row(top, 0), row(top, 0).matches("AAA 10.50 10.70 10.40 10.60 10.40 50 \\S+ 8"));
		assertTrue(arrowColour(top.getItem(0)).red > 150); // a falling price points down

		select(top.getColumn(1)); // sort by bid: BBB has none
		// A stock without a bid shows "-" and sorts ahead of AAA's 10.50.
		assertTrue(row(top, 0).startsWith("BBB - 20.00"));
	}

	@Test
	public void connectsAndDisconnectsFromTheViewMenu() throws Exception {
		Menu viewMenu = menuItem(shell.getMenuBar(), "Order Book").getMenu();
		MenuItem autoConnect = menuItem(viewMenu, "Connect Automatically");
		// setSelection changes the check without an event, so select follows to let the view see
		// it.
		autoConnect.setSelection(false);
		select(autoConnect);
		select(menuItem(viewMenu, "Disconnect"));
		Label notConnected = find(shell, Label.class, label -> label.getText().equals("Not Connected"));
		assertTrue(notConnected.isVisible());

		select(menuItem(menuItem(viewMenu, "Connect via Gateway").getMenu(), "http://localhost:18765/"));
		order("BBB BUY 19.5 10");
		waitFor("the book again", () -> !notConnected.isVisible());

		gateway.stop(0);
		// With the server stopped the next poll fails, and the view is expected to disconnect
		// itself, which disables Disconnect.
		waitFor("the failed gateway to disconnect the view", () -> !menuItem(viewMenu, "Disconnect").isEnabled());
		assertFalse(menuItem(viewMenu, "Connect Automatically").getSelection());
	}

	/** Any class that is not a book's: the view must not read it. */
	static class Probe implements Serializable {
		static volatile boolean read;

		/**
		 * Reading a Probe sets the flag, so any deserialising of one is detected.
		 */
		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}

	@Test
	public void readsNothingButBooksAndPollsOnAfterAnUnreadableAnswer() throws Exception {
		gateway.stop(0);
		AtomicBoolean first = new AtomicBoolean(true);
		// A server on the same port replaces the first; it answers a serialized list holding a
		// Probe once, then a CCC book with empty sides, sequence number 1 and no last trade.
		gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18765), 0);
		gateway.createContext("/orderbooks", exchange -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(new ArrayList<Object>(List.of(first.getAndSet(false) ? new Probe()
						: new OrderBookUpdate("CCC", new SequenceNumber(1), List.of(), List.of(), null))));
			}
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		gateway.start();
		// A third row for CCC shows the view kept polling after the first answer, and the flag
		// shows the Probe was never read.
		waitFor("the next answer after an unreadable one", () -> top.getItemCount() == 3);
		assertFalse(Probe.read);
	}
}
