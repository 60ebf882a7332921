// Stand-in for the console's collection helpers.
package com.cloudsoftcorp.util.collections;

import java.util.List;

public class CollectionsUtils {

	public static int[] toIntArray(List<Integer> values) {
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = values.get(i);
		return result;
	}
}
