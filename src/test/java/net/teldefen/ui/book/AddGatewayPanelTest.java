package net.teldefen.ui.book;

import static net.teldefen.ui.Ui.display;
import static net.teldefen.ui.Ui.find;
import static net.teldefen.ui.Ui.findAll;
import static net.teldefen.ui.Ui.onDialog;
import static net.teldefen.ui.Ui.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

public class AddGatewayPanelTest {

	private final Shell parent = new Shell(display);
	private final Set<String> urls = new HashSet<String>(Arrays.asList("http://a/"));

	@After
	public void close() {
		parent.dispose();
	}

	private Shell openPanel() {
		AddGatewayPanel panel = new AddGatewayPanel(parent, urls);
		panel.setBlockOnOpen(false);
		panel.open();
		return panel.getShell();
	}

	/** Presses the button and enters the URL; a refused entry is cancelled. */
	private void enter(Shell panel, String button, final String url) {
		// The handler is armed first so it is waiting when the press opens the entry dialog; a
		// dialog still open after OK means the entry was refused, so Cancel closes it.
		onDialog(shell -> !findAll(shell, Text.class).isEmpty(), entry -> {
			find(entry, Text.class, text -> true).setText(url);
			press(entry, "OK");
			if (!entry.isDisposed()) press(entry, "Cancel");
		});
		press(panel, button);
	}

	private static void choose(List list, int index) {
		// SWT sends no event for a selection set from code, so one is fired by hand for the panel
		// to notice.
		list.select(index);
		list.notifyListeners(SWT.Selection, null);
	}

	@Test
	public void editsTheUrlsRefusingDuplicatesAndHandsThemOnOnlyOnOk() {
		Shell panel = openPanel();
		List list = find(panel, List.class, l -> true);
		enter(panel, "Add", "http://b/");
		enter(panel, "Add", "http://a/");
		assertArrayEquals(new String[] { "http://a/", "http://b/" }, list.getItems());
		choose(list, 1);
		enter(panel, "Edit", " http://c/ ");
		choose(list, 0);
		press(panel, "Remove");
		assertTrue(find(panel, Button.class, button -> button.getText().equals("Add")).isEnabled());
		assertArrayEquals(new String[] { "http://c/" }, list.getItems());
		assertEquals(new HashSet<String>(Arrays.asList("http://a/")), urls);
		press(panel, "OK");
		assertEquals(new HashSet<String>(Arrays.asList("http://c/")), urls);

		panel = openPanel();
		enter(panel, "Add", "http://d/");
		press(panel, "Cancel");
		assertEquals(new HashSet<String>(Arrays.asList("http://c/")), urls);
	}
}
