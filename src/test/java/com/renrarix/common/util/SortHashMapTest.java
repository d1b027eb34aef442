/*
 * Checks SortHashMap, a map whose keys keep their insertion order and can be reached by index,
 * inserted at a position or moved. Putting an existing key replaces its value in place. putAll and
 * the copy constructor keep the order, and HashMap's own adding and removing methods keep it in
 * step. Bad indexes and unknown keys are refused with exact messages.
 */
package com.renrarix.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SortHashMapTest {

	private static List keys(SortHashMap map) {
		return new ArrayList(map.keySet());
	}

	@Test
	public void keepsAndChangesTheKeyOrder() {
		SortHashMap map = new SortHashMap();
		map.put("c", 3);
		map.put("a", 1);
		map.put("b", 2);
		// Putting "a" again changes its value to 10 but keeps its place, so the order stays c, a,
		// b.
		map.put("a", 10);
		assertEquals(Arrays.asList("c", "a", "b"), keys(map));
		assertEquals(Arrays.asList(3, 10, 2), new ArrayList(map.values()));
		List entries = new ArrayList();
		for (Object e : map.entrySet()) {
			entries.add(((Map.Entry) e).getKey());
		}
		assertEquals(Arrays.asList("c", "a", "b"), entries);
		// An Integer argument to get reads by position: index 1 is "a", so the value is 10.
		assertEquals(10, map.get(1));

		map.put(0, "d", 4);
		// After "d" goes in at 0 the order is d, c, a, b. Putting the existing "b" at 2 moves it
		// there and sets 20, giving d, c, b, a.
		map.put(2, "b", 20);
		assertEquals(Arrays.asList("d", "c", "b", "a"), keys(map));
		assertEquals(20, map.get("b"));
		// moveDown returns the moved key's value (4). From d, c, b, a: moveDown d gives c, d, b,
		// a, moveUp a gives c, d, a, b, and moveTo b 0 gives b, c, d, a.
		assertEquals(4, map.moveDown("d"));
		map.moveUp("a");
		map.moveTo("b", 0);
		assertEquals(Arrays.asList("b", "c", "d", "a"), keys(map));
		map.remove("c");
		assertEquals(Arrays.asList("b", "d", "a"), keys(map));

		Map more = new LinkedHashMap();
		more.put("x", 1);
		more.put("b", 2);
		// putAll keeps "b" where it is and appends only the new key "x".
		map.putAll(more);
		assertEquals(Arrays.asList("b", "d", "a", "x"), keys(map));
		assertEquals(keys(map), keys(new SortHashMap(map)));
		map.clear();
		map.put("y", 1);
		assertEquals(Arrays.asList("y"), keys(map));

		map.put("z", 2);
		// An index equal to size is allowed and moves "y" to the end, so y, z becomes z, y.
		map.put(map.size(), "y", 1);
		assertEquals(Arrays.asList("z", "y"), keys(map));
		// HashMap's own methods that add or remove keys keep the order too
		map.putIfAbsent("e", 5);
		map.merge("f", 6, (a, b) -> a);
		// compute returning null removes "z", and remove with a matching value removes "y",
		// leaving only the two keys added here.
		map.compute("z", (k, v) -> null);
		map.remove("y", 1);
		assertEquals(Arrays.asList("e", "f"), keys(map));
		assertEquals(Arrays.asList(5, 6), new ArrayList(map.values()));
	}

	@Test
	public void badIndexesAndUnknownKeysAreRefused() {
		SortHashMap map = new SortHashMap();
		map.put("a", 1);
		map.put("b", 2);
		// Inserting allows indexes 0 to size and moving allows 0 to size - 1. So moving the first
		// key up or the last key down is refused, as is any unknown key.
		String[] expected = { "unlawfully index: 3. A range of index is 0 -- 2", "unlawfully index: -1. A range of index is 0 -- 1",
				"unlawfully index: 2. A range of index is 0 -- 1", "key[z] is not Exist!", "key[z] is not Exist!" };
		for (int i = 0; i < expected.length; i++) {
			try {
				switch (i) {
				case 0: map.put(3, "c", 3); break;
				case 1: map.moveUp("a"); break;
				case 2: map.moveDown("b"); break;
				case 3: map.moveTo("z", 0); break;
				default: map.moveUp("z");
				}
				fail(expected[i]);
			} catch (RuntimeException e) {
				assertEquals(expected[i], e.getMessage());
			}
		}
		try {
			// get with an Integer past the last index throws IndexOutOfBoundsException and leaves
			// the keys unchanged.
			map.get(2);
			fail();
		} catch (IndexOutOfBoundsException e) {
			assertEquals(Arrays.asList("a", "b"), keys(map));
		}
	}
}
