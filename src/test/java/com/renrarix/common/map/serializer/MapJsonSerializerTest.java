/*
 * Round-trips maps through MapJsonSerializer, reusing the map and scalars helpers and the JDK-only
 * check from MapXmlSerializerTest. The first test sends many collection types, nested and empty
 * maps, nulls, empty strings, arrays, and keys and values full of punctuation through serialize
 * and deserialize. It then requires an equal map in which each value keeps its exact class.
 */
package com.renrarix.common.map.serializer;

import static com.renrarix.common.map.serializer.MapXmlSerializerTest.map;
import static com.renrarix.common.map.serializer.MapXmlSerializerTest.scalars;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

public class MapJsonSerializerTest {

	@Test
	public void everyNamedTypeRoundTrips() {
		// Braces, brackets, colons, commas, = and backslashes in the text must survive the round
		// trip unchanged.
		Map map = scalars("{a} [b] c:d, e=f \\ g");
		map.put("treeMap", new TreeMap(map("k", "v,w")));
		map.put("hashtable", new Hashtable(map("k", 1)));
		Properties properties = new Properties();
		properties.setProperty("p", "q");
		map.put("properties", properties);
		map.put("nested", map("inner", map("deep", 1L), "empty", new HashMap()));
		map.put("arrayList", new ArrayList(Arrays.asList("a]", "b,", "")));
		map.put("linkedList", new LinkedList(Arrays.asList(1, 2)));
		map.put("vector", new Vector(Arrays.asList(map("m", "v"))));
		Stack stack = new Stack();
		stack.push(Time.valueOf("01:02:03"));
		map.put("stack", stack);
		map.put("hashSet", new HashSet(Arrays.asList("s1", "s2")));
		map.put("treeSet", new TreeSet(Arrays.asList(3, 4)));
		map.put("listOfLists", new ArrayList(Arrays.asList(new ArrayList(Arrays.asList("x")))));
		// Lists with nulls at both ends and in between, empty strings beside null, and a list
		// holding only null check that null and "" stay distinct.
		map.put("nulls", new ArrayList(Arrays.asList(null, 1, null, 2, null)));
		map.put("nullsAndBlanks", new LinkedList(Arrays.asList("", null, "")));
		map.put("onlyNull", new Vector(Arrays.asList((Object) null)));
		map.put("key: {a}, [b] = c", "v");

		Map back = MapJsonSerializer.deserialize(MapJsonSerializer.serialize(map));
		assertEquals(map, back);
		// equals alone would accept an ArrayList coming back in place of a LinkedList, or a
		// HashMap for a Hashtable, so the class of each non-null value is compared too.
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			if (value != null) {
				assertEquals(key.toString(), value.getClass(), back.get(key).getClass());
			}
		}

		// Arrays are checked on their own because Map.equals compares arrays by identity.
		Map arrays = MapJsonSerializer.deserialize(MapJsonSerializer.serialize(
				map("strings", new String[] { "x", "y=z" }, "bytes", new byte[] { 0, 1, -1 })));
		assertArrayEquals(new String[] { "x", "y=z" }, (String[]) arrays.get("strings"));
		assertArrayEquals(new byte[] { 0, 1, -1 }, (byte[]) arrays.get("bytes"));
	}

	@Test
	public void onlyJdkObjectsAreRead() {
		// The shared check is given a function that round-trips a map through JSON.
		MapXmlSerializerTest.assertOnlyJdkObjectsAreRead(m -> MapJsonSerializer.deserialize(MapJsonSerializer.serialize(m)));
	}

	@Test
	public void mainPrintsTheDemoMap() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// main prints to System.out, which is captured here and restored in finally.
		System.setOut(new PrintStream(buffer, true));
		try {
			MapJsonSerializer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		// Only fixed fragments of main's output are looked for, not the whole text.
		assertTrue(printed, printed.contains("c:AL=[HM:{}]"));
		assertTrue(printed, printed.contains("Map Struct:"));
		assertTrue(printed, printed.contains("+----\"a\" = ddd"));
	}
}
