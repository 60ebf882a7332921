/*
 * Holds one order's id, price and volume as fixed values that travel serialized inside an
 * OrderBookUpdate; entries are equal only when all three match, so the same order at a new volume
 * is a different entry.
 */
package net.teldefen.data;

import java.io.Serializable;

/**
 * A resting order (or a trade) in a book: equal entries are the same order with the same price and
 * volume.
 */
public class OrderBookEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only equals and hashCode read the id; no getter exposes it.
	 */
	private final long orderId;
	private final double price;
	private final long volume;

	public OrderBookEntry(long orderId, double price, long volume) {
		this.orderId = orderId;
		this.price = price;
		this.volume = volume;
	}

	public double getPrice() {
		return price;
	}

	public long getVolume() {
		return volume;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OrderBookEntry)) return false;
		OrderBookEntry other = (OrderBookEntry) obj;
		return orderId == other.orderId && price == other.price && volume == other.volume;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(orderId) * 31 + Double.hashCode(price) * 17 + Long.hashCode(volume);
	}
}
