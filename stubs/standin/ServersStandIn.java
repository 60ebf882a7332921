// Stand-in for the two servers the plug-in talks to, on one loopback HTTP server:
// - the order book gateway: GET /orderbooks answers the Java-serialized List<OrderBookUpdate> made
//   since the previous request, one a change, from an orders file read as lines are added. A line is
//   "STOCK BUY|SELL|TRADE price volume" (a resting order, or a trade) or "STOCK CANCEL BUY|SELL price"
//   (takes the oldest resting order at that price away);
// - the quote service: GET /quotes?s=A,B&f=sl1 answers "A",12.5 lines for the symbols that its
//   prices file holds ("SYM,price" lines), leaving unknown symbols out.
// Start: ServersStandIn PORT ORDERS_FILE PRICES_FILE
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.SequenceNumber;
import net.teldefen.data.response.OrderBookUpdate;

public class ServersStandIn {

	private static final Logger LOG = Logger.getLogger(ServersStandIn.class.getName());

	private final File ordersFile, pricesFile;
	private long ordersRead = 0;
	private long nextOrderId = 1;
	private final Map<String, Book> books = new HashMap<String, Book>();
	private final ArrayList<OrderBookUpdate> pending = new ArrayList<OrderBookUpdate>();

	private static class Book {
		final List<OrderBookEntry> bids = new ArrayList<OrderBookEntry>(), asks = new ArrayList<OrderBookEntry>();
		long count = 0;
	}

	private ServersStandIn(File ordersFile, File pricesFile) {
		this.ordersFile = ordersFile;
		this.pricesFile = pricesFile;
	}

	public static HttpServer start(int port, File ordersFile, File pricesFile) throws IOException {
		ServersStandIn servers = new ServersStandIn(ordersFile, pricesFile);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/orderbooks", servers::orderBooks);
		server.createContext("/quotes", servers::quotes);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		LOG.info("Gateway and quotes on http://localhost:" + server.getAddress().getPort() + "/");
	}

	private synchronized void orderBooks(HttpExchange exchange) throws IOException {
		readNewOrders();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new ArrayList<OrderBookUpdate>(pending));
		}
		pending.clear();
		send(exchange, bytes.toByteArray());
	}

	/** Applies the whole lines added to the orders file since the last read. */
	private void readNewOrders() throws IOException {
		if (!ordersFile.exists()) return;
		String added;
		try (RandomAccessFile file = new RandomAccessFile(ordersFile, "r")) {
			file.seek(ordersRead);
			byte[] rest = new byte[(int) (file.length() - ordersRead)];
			file.readFully(rest);
			added = new String(rest, 0, lastLineEnd(rest), StandardCharsets.UTF_8);
			ordersRead += lastLineEnd(rest);
		}
		for (String line : added.split("\n")) {
			String[] f = line.trim().split("\\s+");
			if (f.length != 4) continue;
			try {
				apply(f[0], f[1], f[2], f[3]);
			} catch (RuntimeException e) {
				LOG.warning("Skipped order line '" + line + "': " + e);
			}
		}
	}

	private static int lastLineEnd(byte[] bytes) {
		for (int i = bytes.length; i > 0; i--)
			if (bytes[i - 1] == '\n') return i;
		return 0;
	}

	private void apply(String stock, String action, String third, String fourth) {
		Book book = books.computeIfAbsent(stock, s -> new Book());
		OrderBookEntry trade = null;
		if (action.equals("CANCEL")) {
			double price = Double.parseDouble(fourth);
			Iterator<OrderBookEntry> orders = (third.equals("BUY") ? book.bids : book.asks).iterator();
			while (orders.hasNext()) {
				if (orders.next().getPrice() == price) { orders.remove(); break; }
			}
		} else {
			OrderBookEntry entry = new OrderBookEntry(nextOrderId++, Double.parseDouble(third), Long.parseLong(fourth));
			switch (action) {
				case "BUY": book.bids.add(entry); break;
				case "SELL": book.asks.add(entry); break;
				case "TRADE": trade = entry; break;
				default: throw new IllegalArgumentException("unknown action " + action);
			}
		}
		book.count++;
		pending.add(new OrderBookUpdate(stock, new SequenceNumber(book.count), book.bids, book.asks, trade));
	}

	private void quotes(HttpExchange exchange) throws IOException {
		Map<String, String> prices = new HashMap<String, String>();
		for (String line : Files.readAllLines(pricesFile.toPath())) {
			String[] f = line.split(",");
			if (f.length == 2) prices.put(f[0].trim(), f[1].trim());
		}
		StringBuilder answer = new StringBuilder();
		String query = exchange.getRequestURI().getQuery();
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (!parameter.startsWith("s=")) continue;
			for (String symbol : parameter.substring(2).split(","))
				if (prices.containsKey(symbol)) answer.append('"').append(symbol).append("\",").append(prices.get(symbol)).append('\n');
		}
		send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
