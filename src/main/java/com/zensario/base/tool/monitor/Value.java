/*
 * Ordered samples of one series; toJsonArray always emits exactly 288 ints, zero-filling slots not
 * yet collected and dropping samples past the 288th.
 */
package com.zensario.base.tool.monitor;

import com.zensario.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

class Value {
	private final List<Integer> values = new ArrayList<>();

	final void add(int value) {
		values.add(value);
	}

	final JsonArray toJsonArray() {
		int[] ints;
		ints = new int[288];
		int i = 0;

		for (Integer value : new ArrayList<>(this.values)) {
			if (i == 288) {
				break;
			}

			ints[i++] = value;
		}

		JsonArray array = new JsonArray();

		for (int j : ints) {
			array.addInt(j);
		}

		return array;
	}
}
