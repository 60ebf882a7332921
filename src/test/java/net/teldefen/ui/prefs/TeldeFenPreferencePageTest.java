/*
 * Checks the bot preference page through the host's Preferences dialog. It tests that OK stores
 * values only when every field parses, that stored values survive a restart, and that Restore
 * Defaults changes only the fields until they are applied. openPage reopens the host each time, so
 * shown values must come from the store file.
 */
package net.teldefen.ui.prefs;

import static net.teldefen.ui.Ui.display;
import static net.teldefen.ui.Ui.findAll;
import static net.teldefen.ui.Ui.onDialog;
import static net.teldefen.ui.Ui.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cloudsoftcorp.monterey.management.swt.ManagementConsoleGui;

import java.io.File;
import java.util.List;

import net.teldefen.ui.TeldeFenPluginActivator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

import standin.ExampleHost;

public class TeldeFenPreferencePageTest {

	private final File storeFile = new File(ManagementConsoleGui.getInstance().getStoreFilePath("net.teldefen.ui.prefs"));
	private Shell shell;

	private List<Text> openPage() throws Exception {
		if (shell != null) shell.dispose();
		shell = ExampleHost.open(display); // a restart: a new activator reads the store file again
		PreferenceDialog dialog = ExampleHost.preferenceDialog(shell);
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Text> texts = findAll(dialog.getShell(), Text.class);
		// The page's six fields are the dialog's last six Text widgets, in order; index 2 holds
		// the trade chance and index 5 the blotter size.
		return texts.subList(texts.size() - 6, texts.size()); // the page's six fields
	}

	@After
	public void close() {
		shell.dispose();
	}

	@Test
	public void storesValuesOnOkOnlyWhenAllParseAndKeepsThemAfterARestart() throws Exception {
		storeFile.delete();
		List<Text> fields = openPage();
		assertEquals("0.2", fields.get(2).getText());
		fields.get(2).setText("0.35");
		fields.get(5).setText("abc");
		for (int i = 0; i < 2; i++) // the field's error, then the page's
			onDialog(dialog -> dialog.getText().startsWith("Invalid"), dialog -> press(dialog, "OK"));
		press(fields.get(5).getShell(), "Apply and Close");
		assertFalse(fields.get(5).isDisposed());
		// One unparsable field stops all storing: no file is written and the store still gives the
		// 0.2 default.
		assertFalse(storeFile.exists());
		assertEquals(0.2, TeldeFenPluginActivator.getDefault().getPreferenceStore().getDouble(PreferenceInitializer.BOT_TRADE_PROB), 0);

		fields.get(5).setText("25");
		press(fields.get(5).getShell(), "Apply and Close");
		assertTrue(fields.get(5).isDisposed());

		fields = openPage();
		IPreferenceStore store = TeldeFenPluginActivator.getDefault().getPreferenceStore();
		assertEquals(0.35, store.getDouble(PreferenceInitializer.BOT_TRADE_PROB), 0);
		assertEquals("0.35", fields.get(2).getText());
		assertEquals("25", fields.get(5).getText());

		press(fields.get(5).getShell(), "Restore Defaults");
		assertEquals("0.2", fields.get(2).getText());
		assertEquals("20", fields.get(5).getText());
		// Restore Defaults only refills the fields; the store keeps 25 until the page is applied.
		assertEquals(25, store.getInt(PreferenceInitializer.BOT_TARGET_BLOTTER_SIZE));
	}
}
