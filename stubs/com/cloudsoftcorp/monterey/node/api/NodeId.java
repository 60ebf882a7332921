// Stand-in for the id of a node in the managed network.
package com.cloudsoftcorp.monterey.node.api;

public class NodeId {

	private final String id;

	public NodeId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NodeId && ((NodeId) obj).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
