// Stand-in for the console's session with the network it manages.
package com.cloudsoftcorp.monterey.control.controltool;

public class ControlClientSession {

	private final Object activityInfo;

	public ControlClientSession(Object activityInfo) {
		this.activityInfo = activityInfo;
	}

	public boolean isValid() {
		return true;
	}

	public Object getActivityInfo() {
		return activityInfo;
	}
}
