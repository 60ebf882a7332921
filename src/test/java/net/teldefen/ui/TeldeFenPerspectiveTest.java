/*
 * Lays out TeldeFenPerspective in the example host and checks, in its "view relation of reference"
 * listing, that the book view and the console's topology layout view are both placed.
 */
package net.teldefen.ui;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import standin.ExampleHost;

public class TeldeFenPerspectiveTest {

	@Test
	public void laysTheBookViewOutBesideTheConsoleViews() {
		// The host refuses a view placed against an id that is not laid out yet.
		List<String> placed = ExampleHost.layOut(new TeldeFenPerspective());
		assertTrue(placed.contains("net.teldefen.ui.book.TopAndDepthView TOP of org.eclipse.ui.editorss"));
		assertTrue(placed.contains("com.cloudsoftcorp.monterey.management.layout.topologyLayoutView RIGHT of com.cloudsoftcorp.monterey.management.folder.lists"));
	}
}
