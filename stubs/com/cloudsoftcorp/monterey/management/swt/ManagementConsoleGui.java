// Stand-in for the management console: its store folder, segments and LPP URLs come from the system
// properties console.storeDir, console.segments and console.lppUrls (comma separated). Each LPP's
// workrate report carries its "URL"; load listeners get them when added and every few seconds.
package com.cloudsoftcorp.monterey.management.swt;

import com.cloudsoftcorp.monterey.control.controltool.CdmControlClientAspects;
import com.cloudsoftcorp.monterey.control.controltool.ControlClientSession;
import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateReport;
import com.cloudsoftcorp.monterey.control.workrate.basic.PropertiesWorkrateItem;
import com.cloudsoftcorp.monterey.network.api.MetricSupport;
import com.cloudsoftcorp.monterey.network.control.api.Dmn1ActivityInfo;
import com.cloudsoftcorp.monterey.node.api.NodeId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ManagementConsoleGui {

	private static ManagementConsoleGui instance;

	private final File storeFolder = new File(System.getProperty("console.storeDir", "console-store"));
	private final List<String> segments = split(System.getProperty("console.segments", ""));
	private final Map<NodeId, WorkrateReport> workrateReports = new LinkedHashMap<NodeId, WorkrateReport>();
	private final List<CdmControlClientAspects.NodeLoadListener> loadListeners = new CopyOnWriteArrayList<CdmControlClientAspects.NodeLoadListener>();
	private final CloudsoftColorRegistry colorRegistry = new CloudsoftColorRegistry();
	private final ScheduledExecutorService reporter = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "console-workrate-reports");
		thread.setDaemon(true);
		return thread;
	});

	public static synchronized ManagementConsoleGui getInstance() {
		if (instance == null) instance = new ManagementConsoleGui();
		return instance;
	}

	private ManagementConsoleGui() {
		for (String url : split(System.getProperty("console.lppUrls", ""))) {
			PropertiesWorkrateItem item = new PropertiesWorkrateItem(Collections.<String, Object>singletonMap("URL", url));
			workrateReports.put(new NodeId("lpp-" + (workrateReports.size() + 1)),
					new WorkrateReport(Collections.<String, Object>singletonMap(MetricSupport.PropertiesWorkrateItemNameFactory.forLpp(), item)));
		}
		reporter.scheduleWithFixedDelay(() -> {
			for (CdmControlClientAspects.NodeLoadListener listener : loadListeners) report(listener);
		}, 3, 3, TimeUnit.SECONDS);
	}

	private static List<String> split(String list) {
		List<String> result = new ArrayList<String>();
		for (String part : list.split(","))
			if (!part.trim().isEmpty()) result.add(part.trim());
		return result;
	}

	private void report(CdmControlClientAspects.NodeLoadListener listener) {
		for (WorkrateReport report : workrateReports.values()) listener.onWorkrateReport(report);
	}

	public String getStoreFilePath(String name) {
		storeFolder.mkdirs();
		return new File(storeFolder, name).getPath();
	}

	public List<String> getAllSegmentIdentifiers() {
		return segments;
	}

	public CloudsoftColorRegistry getColorRegistry() {
		return colorRegistry;
	}

	public void addLoadListener(CdmControlClientAspects.NodeLoadListener listener) {
		loadListeners.add(listener);
		report(listener);
	}

	public void removeLoadListener(CdmControlClientAspects.NodeLoadListener listener) {
		loadListeners.remove(listener);
	}

	public ControlClientSession getSession() {
		return new ControlClientSession(new Dmn1ActivityInfo(workrateReports));
	}
}
