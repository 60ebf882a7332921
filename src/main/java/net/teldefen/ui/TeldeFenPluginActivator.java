/*
 * Exposes the plug-in instance through a static field and builds its preference store lazily from
 * a file in the console's store folder. Every caller gets the one store object, and each new
 * activator replaces the static instance with one whose store is read afresh.
 */
package net.teldefen.ui;

import com.cloudsoftcorp.monterey.management.swt.ManagementConsoleGui;
import com.cloudsoftcorp.util.Loggers;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in's activator. Its preference store is a file in the console's store folder, loaded
 * when it exists; the Preferences dialog saves it.
 */
public class TeldeFenPluginActivator extends AbstractUIPlugin {

	private static final Logger LOG = Loggers.getLogger(TeldeFenPluginActivator.class);

	public static final String PLUGIN_ID = "net.teldefen.ui";

	private static TeldeFenPluginActivator plugin;

	private PreferenceStore preferenceStore;

	public TeldeFenPluginActivator() {
		plugin = this;
	}

	public static TeldeFenPluginActivator getDefault() {
		return plugin;
	}

	@Override
	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			String path = ManagementConsoleGui.getInstance().getStoreFilePath(PLUGIN_ID + ".prefs");
			preferenceStore = new PreferenceStore(path);
			// A missing file, as on a first start, is skipped rather than loaded; a failed load is
			// only logged, which leaves the store without the saved values.
			if (new File(path).exists()) {
				try {
					preferenceStore.load();
				} catch (IOException e) {
					LOG.log(Level.WARNING, "Unable to load preferences from " + path, e);
				}
			}
		}
		return preferenceStore;
	}
}
