/*
 * Holds a bot's general settings in public mutable fields; tradeChance, orderInSpread and
 * targetBlotterSizeApprox stay zero until a caller sets them.
 */
package net.teldefen.users.bot;

import java.io.Serializable;

/**
 * The parameters that every bot starts with.
 */
public class TeldeFenBotParametersGeneral implements Serializable {

	private static final long serialVersionUID = 1L;

	public double cancelAllInAllSegmentsChance = 0.01;
	public double cancelAllInOneSegmentChance = 0.05;
	public double tradeChance;
	public double orderInSpread;
	public double inverseChance = 0.1;
	public int targetBlotterSizeApprox;
}
