// Stand-in for a machine's load report, which the plug-in ignores.
package com.cloudsoftcorp.monterey.control.workrate.basic;

public class MachineLoadReport {
}
