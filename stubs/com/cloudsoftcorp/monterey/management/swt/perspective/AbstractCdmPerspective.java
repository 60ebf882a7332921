// Stand-in for the console's perspective base: the folder of the console's standard list views.
package com.cloudsoftcorp.monterey.management.swt.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public abstract class AbstractCdmPerspective implements IPerspectiveFactory {

	public static final String LISTS_FOLDER_ID = "com.cloudsoftcorp.monterey.management.folder.lists";

	protected IFolderLayout createStandardListsFolder(IPageLayout layout, int relationship, float ratio, String refId) {
		IFolderLayout folder = layout.createFolder(LISTS_FOLDER_ID, relationship, ratio, refId);
		addViewAndPlaceholder(folder, "com.cloudsoftcorp.monterey.management.nodes.nodeListView");
		return folder;
	}

	/** The view, and a place for more of its instances. */
	protected void addViewAndPlaceholder(IFolderLayout folder, String viewId) {
		folder.addView(viewId);
		folder.addPlaceholder(viewId + ":*");
	}
}
