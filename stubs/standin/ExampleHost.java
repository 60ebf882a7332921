// Stand-in for the management console that loads the plug-in: a short example host. It creates the
// activator that META-INF/MANIFEST.MF names, runs the preference initializer and lays out the
// perspective that plugin.xml registers, and opens a window with the order book view (its view menu
// on the menu bar), Window > Preferences... holding the plug-in's page, and a Bots menu built as the
// console's bot view builds its toolbar menu, with Start Bots. Settings: see ManagementConsoleGui.
package standin;

import com.cloudsoftcorp.monterey.bot.BotSetup;
import com.cloudsoftcorp.monterey.management.swt.ManagementConsoleExtensionInterfaces;
import com.cloudsoftcorp.monterey.management.swt.ManagementConsoleGui;
import com.cloudsoftcorp.monterey.management.swt.bots.BotView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import net.teldefen.ui.TeldeFenBotSetup;
import net.teldefen.ui.TeldeFenPluginActivator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExampleHost {

	private static final Logger LOG = Logger.getLogger(ExampleHost.class.getName());

	private static final String[] BOT_IDS = { "bot-1", "bot-2" };

	private static Element plugin;

	public static void main(String[] args) throws Exception {
		Display display = new Display();
		Shell shell = open(display);
		while (!shell.isDisposed()) {
			try {
				if (!display.readAndDispatch()) display.sleep();
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, "Problem in the console", e);
			}
		}
		display.dispose();
	}

	/** Starts the plug-in as the console does, and opens the console's window. */
	public static Shell open(Display display) throws Exception {
		plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginFile("plugin.xml").openStream()).getDocumentElement();
		Manifest manifest = new Manifest(pluginFile("META-INF/MANIFEST.MF").openStream());
		Class.forName(manifest.getMainAttributes().getValue("Bundle-Activator")).getDeclaredConstructor().newInstance();
		((AbstractPreferenceInitializer) create(extension("org.eclipse.core.runtime.preferences"))).initializeDefaultPreferences();
		for (String line : layOut((IPerspectiveFactory) create(extension("org.eclipse.ui.perspectives"))))
			LOG.info("Perspective: " + line);

		final Shell shell = new Shell(display);
		shell.setText("Console (stand-in)");
		shell.setLayout(new FillLayout());
		MenuManager bar = new MenuManager();
		Element viewElement = extension("org.eclipse.ui.views");
		MenuManager viewMenu = new MenuManager(viewElement.getAttribute("name"));
		bar.add(viewMenu);
		final ViewPart view = (ViewPart) create(viewElement);
		// Methods of the action bars and view site other than the ones named here give null or
		// false, unlike a workbench view site. There, getPage and getWorkbenchWindow give the
		// view's page and window, and the action bars give a tool bar manager.
		IActionBars actionBars = proxy(IActionBars.class, Map.of("getMenuManager", viewMenu));
		view.init(proxy(IViewSite.class, Map.of("getShell", shell, "getActionBars", actionBars, "getId", viewElement.getAttribute("id"))));
		view.createPartControl(shell);
		shell.addDisposeListener(event -> view.dispose());

		MenuManager window = new MenuManager("&Window");
		bar.add(window);
		window.add(new Action("&Preferences...") {
			@Override
			public void run() {
				preferenceDialog(shell).open();
			}
		});
		bar.add(botsMenu(new TeldeFenBotSetup.Factory().newBotSetupInstance()));
		shell.setMenuBar(bar.createMenuBar(shell));
		bar.updateAll(true);
		shell.setSize(1000, 600);
		shell.open();
		return shell;
	}

	public static PreferenceDialog preferenceDialog(Shell shell) {
		Element page = extension("org.eclipse.ui.preferencePages");
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode(page.getAttribute("id"), page.getAttribute("name"), null, page.getAttribute("class")));
		return new PreferenceDialog(shell, manager);
	}

	private static MenuManager botsMenu(final BotSetup setup) {
		final BotView botView = new BotView();
		MenuManager bots = new MenuManager("&Bots");
		bots.setRemoveAllWhenShown(true);
		bots.addMenuListener(menu -> {
			((ManagementConsoleExtensionInterfaces.BotViewToolbarMenuCustomiser) setup).updateBotViewToolbarMenu(botView, menu);
			menu.add(new Action("&Start Bots") {
				@Override
				public void run() {
					startBots(setup);
				}
			});
		});
		return bots;
	}

	/** Hands each bot its parameters, as the console does when it starts bots, and logs them. */
	public static List<String> startBots(BotSetup setup) {
		List<String> given = new ArrayList<String>();
		for (String botId : BOT_IDS) {
			given.add(botId + ": " + describe(setup.getAppCustomBotParameter(botId)));
			for (String segment : ManagementConsoleGui.getInstance().getAllSegmentIdentifiers())
				given.add(botId + " " + segment + ": " + describe(setup.getAppCustomBotSegmentParameter(botId, segment)));
		}
		for (String line : given) LOG.info("Starting " + line);
		return given;
	}

	private static String describe(Object parameters) {
		StringBuilder result = new StringBuilder();
		for (Field field : parameters.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) continue;
			field.setAccessible(true);
			try {
				result.append(field.getName()).append('=').append(field.get(parameters)).append(' ');
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return result.toString().trim();
	}

	/**
	 * Lays the perspective out on a page as the workbench does, refusing a part placed against an id
	 * not laid out before it; answers what was placed where.
	 */
	public static List<String> layOut(IPerspectiveFactory perspective) {
		List<String> placed = new ArrayList<String>();
		Set<String> known = new HashSet<String>(Set.of(IPageLayout.ID_EDITOR_AREA));
		perspective.createInitialLayout((IPageLayout) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
				new Class<?>[] { IPageLayout.class }, new LayoutRecorder(null, placed, known)));
		return placed;
	}

	private static class LayoutRecorder implements InvocationHandler {
		private static final String[] RELATIONS = { "?", "LEFT of", "RIGHT of", "TOP of", "BOTTOM of" };
		private final String folder;
		private final List<String> placed;
		private final Set<String> known;

		LayoutRecorder(String folder, List<String> placed, Set<String> known) {
			this.folder = folder;
			this.placed = placed;
			this.known = known;
		}

		public Object invoke(Object proxy, Method method, Object[] args) {
			if (method.getName().matches("addView|addPlaceholder|createFolder")) {
				String id = (String) args[0];
				if (args.length == 4 && !known.contains(args[3]))
					throw new IllegalArgumentException(id + " placed against " + args[3] + ", which is not laid out");
				known.add(id);
				placed.add(args.length == 4 ? id + " " + RELATIONS[(Integer) args[1]] + " " + args[3] : id + " in " + folder);
			}
			if (method.getReturnType() == IFolderLayout.class)
				return Proxy.newProxyInstance(ExampleHost.class.getClassLoader(), new Class<?>[] { IFolderLayout.class },
						new LayoutRecorder((String) args[0], placed, known));
			// getEditorArea also reaches this line and gives null, unlike the Eclipse workbench's
			// page layout, where it gives IPageLayout.ID_EDITOR_AREA. Other calls, such as
			// setEditorAreaVisible, are answered here and change nothing.
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		}
	}

	/** A part of the workbench that answers the named methods, and null or false to the others. */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, final Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (answers.containsKey(method.getName())) return answers.get(method.getName());
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	private static Element extension(String point) {
		NodeList extensions = plugin.getElementsByTagName("extension");
		for (int i = 0; i < extensions.getLength(); i++) {
			Element extension = (Element) extensions.item(i);
			if (extension.getAttribute("point").equals(point))
				return (Element) extension.getElementsByTagName("*").item(0);
		}
		throw new IllegalStateException("plugin.xml registers nothing at " + point);
	}

	private static Object create(Element element) throws Exception {
		return Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
	}

	/** A file of the plug-in, from the folder or jar that holds its classes. */
	private static URL pluginFile(String name) throws IOException {
		URL base = TeldeFenPluginActivator.class.getProtectionDomain().getCodeSource().getLocation();
		return base.getPath().endsWith(".jar") ? new URL("jar:" + base + "!/" + name) : new URL(base, name);
	}
}
