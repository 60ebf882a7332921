// Stand-in for the names of workrate items.
package com.cloudsoftcorp.monterey.network.api;

public class MetricSupport {

	public static class PropertiesWorkrateItemNameFactory {
		/** The name of an LPP's properties item. */
		public static String forLpp() {
			return "lpp.properties";
		}
	}
}
