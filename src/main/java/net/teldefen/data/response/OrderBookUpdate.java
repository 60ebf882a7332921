/*
 * Carries one stock's whole book as a single serializable message. The constructor copies both
 * sides into its own lists, getDepthOfBook returns one of those lists itself, and getTopOfBook
 * scans that list for the best price. The sequence number and last trade pass through as given,
 * and the last trade may be null.
 */
package net.teldefen.data.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.OrderType;
import net.teldefen.data.SequenceNumber;

/**
 * One stock's book as the gateway sends it: the resting orders of both sides and the trade that
 * made this update, if any.
 */
public class OrderBookUpdate implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String stock;
	private final SequenceNumber sequenceNumber;
	private final List<OrderBookEntry> bids;
	private final List<OrderBookEntry> asks;
	private final OrderBookEntry lastTrade;

	public OrderBookUpdate(String stock, SequenceNumber sequenceNumber, List<OrderBookEntry> bids,
			List<OrderBookEntry> asks, OrderBookEntry lastTrade) {
		this.stock = stock;
		this.sequenceNumber = sequenceNumber;
		// Copying keeps later changes to the caller's lists out of this update; a null list throws
		// NullPointerException here.
		this.bids = new ArrayList<OrderBookEntry>(bids);
		this.asks = new ArrayList<OrderBookEntry>(asks);
		this.lastTrade = lastTrade;
	}

	public String getStock() {
		return stock;
	}

	public SequenceNumber getSequenceNumber() {
		return sequenceNumber;
	}

	public List<OrderBookEntry> getDepthOfBook(OrderType type) {
		return type == OrderType.BUY ? bids : asks;
	}

	/**
	 * The best entry of that side: the highest bid or the lowest ask; null when the side is empty.
	 */
	public OrderBookEntry getTopOfBook(OrderType type) {
		OrderBookEntry best = null;
		for (OrderBookEntry entry : getDepthOfBook(type)) {
			// The strict comparison keeps the first of equal prices: bids 10.5, 10.5, 10.25 give
			// the first 10.5 entry.
			if (best == null || (type == OrderType.BUY ? entry.getPrice() > best.getPrice() : entry.getPrice() < best.getPrice()))
				best = entry;
		}
		return best;
	}

	public OrderBookEntry getLastTrade() {
		return lastTrade;
	}
}
