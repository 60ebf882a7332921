// Stand-in for a node's workrate report: its items by name.
package com.cloudsoftcorp.monterey.control.workrate.api;

import java.util.Map;

public class WorkrateReport {

	private final Map<String, Object> items;

	public WorkrateReport(Map<String, Object> items) {
		this.items = items;
	}

	public Object getWorkrateItem(String name) {
		return items.get(name);
	}
}
