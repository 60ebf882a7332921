/*
 * Lets SWT tests act as a user on the display thread: finding controls in the widget tree, firing
 * selection and show events, waiting while pumping events, and answering dialogs from timers. A
 * dialog that blocks keeps the test inside its event loop, so onDialog is armed before the press
 * that opens it.
 */
package net.teldefen.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Drives the example host's widgets as a person would.
 */
public class Ui {

	public static final Display display = Display.getDefault();

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		// Events are dispatched while polling, with a 10 ms sleep only when none is pending, so
		// display work can run; after 15 s an AssertionError names what was awaited.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Control> List<T> findAll(Composite parent, Class<T> type) {
		List<T> result = new ArrayList<T>();
		// Depth-first, parents before children; a matching composite is still searched, so nested
		// matches are returned too.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) result.add((T) child);
			if (child instanceof Composite) result.addAll(findAll((Composite) child, type));
		}
		return result;
	}

	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		for (T control : findAll(parent, type))
			if (test.test(control)) return control;
		throw new AssertionError("no such " + type.getSimpleName());
	}

	public static void press(Composite parent, String buttonText) {
		select(find(parent, Button.class, button -> button.getText().replace("&", "").equals(buttonText)));
	}

	public static void select(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/** Shows the menu as it opens and answers its item whose text starts so. */
	public static MenuItem menuItem(Menu menu, String text) {
		// Firing Show first lets a menu that fills itself on opening build its items before the
		// search.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems())
			if (item.getText().replace("&", "").startsWith(text)) return item;
		throw new AssertionError("no menu item " + text);
	}

	/** Runs the action on the first dialog shell that passes the test, once it is open. */
	public static void onDialog(final Predicate<Shell> which, final Consumer<Shell> action) {
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// Only visible shells with a parent count, so a top-level shell is skipped;
					// once one is handled the timer stops, otherwise it retries every 50 ms.
					if (shell.isVisible() && shell.getParent() != null && which.test(shell)) {
						action.accept(shell);
						return;
					}
				}
				display.timerExec(50, this);
			}
		});
	}
}
