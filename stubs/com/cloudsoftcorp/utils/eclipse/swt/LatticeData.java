// Stand-in for the console's SWT layout: the cell ("col,row") of a control in a LatticeLayout.
package com.cloudsoftcorp.utils.eclipse.swt;

public class LatticeData {

	final int[] cell = new int[2];

	public LatticeData(String cell) {
		String[] parts = cell.split(",");
		this.cell[0] = Integer.parseInt(parts[0].trim());
		this.cell[1] = Integer.parseInt(parts[1].trim());
	}
}
