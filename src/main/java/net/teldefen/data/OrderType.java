/*
 * Picks a book side; getDepthOfBook reads anything but BUY as asks.
 */
package net.teldefen.data;

/**
 * The side of an order.
 */
public enum OrderType {
	BUY, SELL
}
