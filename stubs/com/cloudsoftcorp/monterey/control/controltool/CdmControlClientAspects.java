// Stand-in for the console's control client aspects.
package com.cloudsoftcorp.monterey.control.controltool;

import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateReport;
import com.cloudsoftcorp.monterey.control.workrate.basic.MachineLoadReport;

public interface CdmControlClientAspects {

	interface NodeLoadListener {
		void onWorkrateReport(WorkrateReport report);

		void onMachineLoadReport(MachineLoadReport report);
	}
}
