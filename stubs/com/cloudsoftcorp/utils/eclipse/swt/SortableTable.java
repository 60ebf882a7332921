// Stand-in for the console's SWT table: a JFace table of keyed rows, refreshed a little after they
// change and sorted by the column whose header was clicked last.
package com.cloudsoftcorp.utils.eclipse.swt;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SortableTable {

	public String name;

	private final TableViewer viewer;
	private final Map<Object, Object> rows = new LinkedHashMap<Object, Object>();
	private long refreshDelayTimeMillis = 250;
	private boolean needsRefresh = false, refreshScheduled = false;

	public SortableTable(Composite parent) {
		this(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
	}

	public SortableTable(Composite parent, int style) {
		viewer = new TableViewer(parent, style);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.setContentProvider((IStructuredContentProvider) input -> getElements().values().toArray());
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setSorter(new ListSorter());
		viewer.setInput(rows);
	}

	public String getColumnText(Object element, int columnIndex) {
		return String.valueOf(element);
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/** Orders two rows by the column, in the direction (+1 or -1). */
	public int compare(Object e1, Object e2, int col, int dir) {
		return getColumnText(e1, col).compareTo(getColumnText(e2, col)) * dir;
	}

	public TableColumn addColumn(String title, int width, int alignment) {
		final TableColumn column = new TableColumn(getTable(), alignment);
		column.setText(title);
		column.setWidth(width);
		column.addListener(SWT.Selection, event -> ((ListSorter) viewer.getSorter()).doSort(getTable().indexOf(column)));
		return column;
	}

	public TableViewer getViewer() {
		return viewer;
	}

	public Table getTable() {
		return viewer.getTable();
	}

	/** The rows by key; change them through the methods below, which refresh the table. */
	public synchronized Map<Object, Object> getElements() {
		return new LinkedHashMap<Object, Object>(rows);
	}

	public synchronized void updateRow(Object key, Object row) {
		rows.put(key, row);
		changed();
	}

	/** Puts each row under the key at the same place in keys. */
	public synchronized void addRows(List<?> keys, Collection<?> newRows) {
		Iterator<?> row = newRows.iterator();
		for (Object key : keys)
			rows.put(key, row.next());
		changed();
	}

	public synchronized void removeRowsByKey(Collection<?> keys) {
		rows.keySet().removeAll(keys);
		changed();
	}

	public synchronized void clear() {
		rows.clear();
		changed();
	}

	public Object getRowForTableItem(TableItem item) {
		return item.getData();
	}

	public void setRefreshDelayTimeMillis(long refreshDelayTimeMillis) {
		this.refreshDelayTimeMillis = refreshDelayTimeMillis;
	}

	/** Refreshes the table at once if a row has changed since the last refresh. */
	public void doRefreshNowIfNeeded(long nowMillis) {
		synchronized (this) {
			if (!needsRefresh) return;
			needsRefresh = false;
		}
		if (!getTable().isDisposed()) viewer.refresh();
	}

	private synchronized void changed() {
		needsRefresh = true;
		if (refreshScheduled) return;
		refreshScheduled = true;
		DisplayAsync.runInDisplayThreadWithDelay(() -> {
			synchronized (SortableTable.this) {
				refreshScheduled = false;
			}
			doRefreshNowIfNeeded(System.currentTimeMillis());
		}, (int) refreshDelayTimeMillis);
	}

	/** Keeps the columns filling the table's width, in proportion to their widths. */
	public static void addTableColumnsAutomaticOptimalWidthsControlListener(final Table table, final boolean alsoShrink) {
		table.addListener(SWT.Resize, event -> {
			int total = 0, room = table.getClientArea().width;
			for (TableColumn column : table.getColumns()) total += column.getWidth();
			if (total <= 0 || room <= 0 || (total >= room && !alsoShrink)) return;
			for (TableColumn column : table.getColumns())
				column.setWidth(column.getWidth() * room / total);
		});
	}

	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return SortableTable.this.getColumnImage(element, columnIndex);
		}

		public String getColumnText(Object element, int columnIndex) {
			return SortableTable.this.getColumnText(element, columnIndex);
		}
	}

	/**
	 * Starts on column 0, direction +1; sorting the same column again reverses it, another column
	 * starts with +1.
	 */
	public class ListSorter extends ViewerSorter {
		private int column = 0, direction = 1;

		public void doSort(int col) {
			if (col == column) direction = -direction;
			else { column = col; direction = 1; }
			viewer.refresh();
		}

		@Override
		public int compare(Viewer v, Object e1, Object e2) {
			return SortableTable.this.compare(e1, e2, column, direction);
		}
	}
}
