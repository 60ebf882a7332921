// Stand-in for a workrate item of named properties.
package com.cloudsoftcorp.monterey.control.workrate.basic;

import java.util.Map;

public class PropertiesWorkrateItem {

	private final Map<String, Object> properties;

	public PropertiesWorkrateItem(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
