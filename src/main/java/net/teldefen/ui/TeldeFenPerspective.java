/*
 * Sets the initial layout with the editor area hidden and the order book view on top. The two
 * segment bar graph views are stacked to its right, and the standard lists folder with the
 * geography view is on the left. The topology view sits beside that folder, and there are
 * shortcuts to two other perspectives.
 */
package net.teldefen.ui;

import com.cloudsoftcorp.monterey.management.swt.perspective.AbstractCdmPerspective;

import net.teldefen.ui.book.OrderBookTopAndDepthTableView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public class TeldeFenPerspective extends AbstractCdmPerspective {
		
	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);

		layout.addView(OrderBookTopAndDepthTableView.ID_VIEW, IPageLayout.TOP, 0.5f, IPageLayout.ID_EDITOR_AREA);
		layout.addView("com.cloudsoftcorp.monterey.management.nodes.lppSegmentBarGraphView", IPageLayout.RIGHT, 0.6f, OrderBookTopAndDepthTableView.ID_VIEW);

		// Sits below the lppSegmentBarGraphView added just above, so this call has to follow that
		// one.
		layout.addView("com.cloudsoftcorp.monterey.management.nodes.mediatorSegmentBarGraphView", IPageLayout.BOTTOM, 0.5f, "com.cloudsoftcorp.monterey.management.nodes.lppSegmentBarGraphView");

		IFolderLayout overviewFolder = createStandardListsFolder(layout, IPageLayout.LEFT, 0.5f, IPageLayout.ID_EDITOR_AREA);
		addViewAndPlaceholder(overviewFolder, "com.cloudsoftcorp.monterey.management.nodes.geographyView");

		layout.addView("com.cloudsoftcorp.monterey.management.layout.topologyLayoutView", IPageLayout.RIGHT, 0.5f, "com.cloudsoftcorp.monterey.management.folder.lists");

		layout.addPerspectiveShortcut("com.cloudsoftcorp.monterey.management.perspective.overview");
		layout.addPerspectiveShortcut("com.cloudsoftcorp.monterey.management.perspective.detail");
	}
}
