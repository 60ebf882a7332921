// Stand-in for the console's bot view, whose toolbar menu plug-ins customise.
package com.cloudsoftcorp.monterey.management.swt.bots;

public class BotView {
}
