// Stand-in for the console's toolkit-neutral colour.
package com.cloudsoftcorp.util;

public class CloudsoftColor {

	public final int red, green, blue;

	private CloudsoftColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public static CloudsoftColor rgb(int red, int green, int blue) {
		return new CloudsoftColor(red, green, blue);
	}
}
