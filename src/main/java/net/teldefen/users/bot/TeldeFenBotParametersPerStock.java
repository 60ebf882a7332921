/*
 * Keeps one segment's name and starting price, which stays null until setStartingPrice runs, as
 * the setup test expects where no positive cached price exists.
 */
package net.teldefen.users.bot;

import java.io.Serializable;

/**
 * The parameters a bot starts with for one stock (segment).
 */
public class TeldeFenBotParametersPerStock implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String segment;
	private Double startingPrice;

	public TeldeFenBotParametersPerStock(String segment) {
		this.segment = segment;
	}

	public void setStartingPrice(double startingPrice) {
		this.startingPrice = startingPrice;
	}
}
