// Stand-in for the console's view of the network's activity: the latest workrate report a node.
package com.cloudsoftcorp.monterey.network.control.api;

import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateReport;
import com.cloudsoftcorp.monterey.node.api.NodeId;

import java.util.Map;

public class Dmn1ActivityInfo {

	private final Map<NodeId, WorkrateReport> workrateReports;

	public Dmn1ActivityInfo(Map<NodeId, WorkrateReport> workrateReports) {
		this.workrateReports = workrateReports;
	}

	public Map<NodeId, WorkrateReport> getAllWorkrateReports() {
		return workrateReports;
	}
}
