/*
 * Checks MapUtil: paths where dots and brackets are interchangeable separators, setValue creating
 * intermediate maps, and getValue returning null when a step is absent or not a map. Bracket
 * elements that are malformed are refused. toArray and toList must give values in key order even
 * from a HashMap. printMap must give an exact indented tree.
 */
package com.renrarix.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class MapUtilTest {

	@Test
	public void pathsGetAndSetNestedValues() {
		Map map = new HashMap();
		MapUtil.setValue(map, "user.address.city", "Beijing");
		MapUtil.setValue(map, "user[name]", "Li");
		// zip is created under the existing address map rather than replacing it, so city stays
		// readable.
		MapUtil.setValue(map, "user.address[zip].code", "100000");
		assertEquals("Beijing", ((Map) ((Map) map.get("user")).get("address")).get("city"));
		assertEquals("Beijing", MapUtil.getValue(map, "user[address].city"));
		assertEquals("Li", MapUtil.getValue(map, "user.name"));
		assertEquals("100000", MapUtil.getValue(map, "user.address.zip[code]"));
		// name holds a String, not a map, so going one step further gives null instead of an
		// exception.
		assertNull(MapUtil.getValue(map, "user.name.first"));
		assertNull(MapUtil.getValue(map, "nobody.name"));

		// Text after a closing bracket, empty brackets and blank brackets are each refused with a
		// "pathElement format is wrong" message.
		for (String bad : new String[] { "user[name]x", "user[]", "user[ ].name" }) {
			try {
				MapUtil.getValue(map, bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
				assertEquals(true, e.getMessage().startsWith("pathElement format is wrong"));
			}
		}
	}

	@Test
	public void valuesComeInKeyOrderAndPrintOneLayerDeeperPerMap() {
		Map map = new TreeMap();
		map.put("b", 2);
		map.put("a", 1);
		map.put("c", 3);
		// The input is a HashMap, whose iteration order is not guaranteed, yet the result is 1, 2,
		// 3, so values come out sorted by key ("a", "b", "c").
		assertArrayEquals(new Object[] { 1, 2, 3 }, MapUtil.toArray(new HashMap(map)));
		assertEquals(Arrays.asList(1, 2, 3), MapUtil.toList(new HashMap(map)));

		Map printed = new TreeMap();
		printed.put("name", "x");
		printed.put("none", null);
		printed.put("sub", new TreeMap(map));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MapUtil.printMap(printed, out);
		String n = System.getProperty("line.separator");
		// Each entry prints a "|" line, then "+----" with the quoted key. A null value prints
		// nothing after "= ", and a nested map prints "[Map]" with its entries four spaces deeper.
		assertEquals("Map Struct:" + n
				+ "    |" + n + "    +----\"name\" = x" + n
				+ "    |" + n + "    +----\"none\" = " + n
				+ "    |" + n + "    +----\"sub\" = [Map]" + n
				+ "        |" + n + "        +----\"a\" = 1" + n
				+ "        |" + n + "        +----\"b\" = 2" + n
				+ "        |" + n + "        +----\"c\" = 3" + n, out.toString());
	}
}
