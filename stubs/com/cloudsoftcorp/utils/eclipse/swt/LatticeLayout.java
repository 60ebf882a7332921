// Stand-in for the console's SWT layout: a grid of columns and rows sized as given, each control in
// the cell its LatticeData names.
package com.cloudsoftcorp.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * sizes[0] are the columns, sizes[1] the rows: a size of zero or more is pixels, -1 shares the room
 * left among the -1 entries, -2 takes the preferred size of the controls in that column or row.
 */
public class LatticeLayout extends Layout {

	private final double[][] sizes;

	public LatticeLayout(double[][] sizes) {
		this.sizes = sizes;
	}

	/** With a negative room, each -1 entry takes its preferred size too. */
	private int[] extents(Composite composite, int axis, int room, boolean flushCache) {
		double[] spec = sizes[axis];
		int[] result = new int[spec.length];
		int used = 0, shares = 0;
		for (int i = 0; i < spec.length; i++) {
			if (spec[i] >= 0) result[i] = (int) spec[i];
			else if (spec[i] == -2 || room < 0) result[i] = preferred(composite, axis, i, flushCache);
			else { shares++; continue; }
			used += result[i];
		}
		for (int i = 0; i < spec.length && shares > 0; i++) {
			if (spec[i] == -1) result[i] = Math.max(0, (room - used) / shares);
		}
		return result;
	}

	private int preferred(Composite composite, int axis, int index, boolean flushCache) {
		int result = 0;
		for (Control child : composite.getChildren()) {
			if (child.getLayoutData() instanceof LatticeData && ((LatticeData) child.getLayoutData()).cell[axis] == index) {
				Point size = child.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
				result = Math.max(result, axis == 0 ? size.x : size.y);
			}
		}
		return result;
	}

	private static int sum(int[] values, int count) {
		int result = 0;
		for (int i = 0; i < count; i++) result += values[i];
		return result;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int[] columns = extents(composite, 0, -1, flushCache), rows = extents(composite, 1, -1, flushCache);
		return new Point(wHint == SWT.DEFAULT ? sum(columns, columns.length) : wHint,
				hHint == SWT.DEFAULT ? sum(rows, rows.length) : hHint);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		int[] columns = extents(composite, 0, area.width, flushCache), rows = extents(composite, 1, area.height, flushCache);
		for (Control child : composite.getChildren()) {
			if (!(child.getLayoutData() instanceof LatticeData)) continue;
			int[] cell = ((LatticeData) child.getLayoutData()).cell;
			child.setBounds(area.x + sum(columns, cell[0]), area.y + sum(rows, cell[1]), columns[cell[0]], rows[cell[1]]);
		}
	}
}
