/*
 * Checks that MapXmlSerializer turns a map into an XML string and back without losing values or
 * concrete types. The inputs are scalars, strings and keys with XML special characters, nested map
 * kinds, list and set kinds, and byte and String arrays. The tests also check that serialized
 * objects are read back only when their classes are the JDK's own. They check that entity values
 * return as GenericValue or GenericPK only when a delegator is passed. The helpers scalars and map
 * build every input, and assertOnlyJdkObjectsAreRead takes the round trip as a function so any
 * serializer can be run through it.
 */
package com.renrarix.common.map.serializer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bosent.entity.GenericDelegator;
import com.bosent.entity.GenericEntity;
import com.bosent.entity.GenericPK;
import com.bosent.entity.GenericValue;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.function.Function;

import javolution.util.FastList;
import javolution.util.FastMap;
import javolution.util.FastSet;

import org.junit.Test;

public class MapXmlSerializerTest {

	@Test
	public void everyNamedTypeRoundTrips() {
		// The String value holds all five characters XML escapes (&, <, >, " and '), so any of
		// them left unescaped would break parsing or change the value.
		Map map = scalars("a & b < c > d \" e ' f");
		map.put("strings", new String[] { "x", "<y & 'z'>" });
		// A key made of quotes and markup checks that keys are escaped as well as values.
		map.put("key \"<&>\"", "v");

		Map nested = new HashMap();
		nested.put("treeMap", new TreeMap(map("k", "v")));
		nested.put("hashtable", new Hashtable(map("k", 1)));
		Properties properties = new Properties();
		properties.setProperty("p", "q");
		nested.put("properties", properties);
		FastMap fastMap = new FastMap();
		fastMap.put("f", 2L);
		nested.put("fastMap", fastMap);
		map.put("nested", nested);

		// The list mixes null, an empty string, an Integer and a nested map, so element order,
		// null and mixed element types must all survive.
		map.put("arrayList", new ArrayList(Arrays.asList("a", null, "", 1, map("in", "list"))));
		map.put("linkedList", new LinkedList(Arrays.asList(1, 2)));
		map.put("vector", new Vector(Arrays.asList("v")));
		Stack stack = new Stack();
		stack.push(3.0d);
		map.put("stack", stack);
		FastList fastList = new FastList();
		fastList.add("fl");
		map.put("fastList", fastList);
		map.put("hashSet", new HashSet(Arrays.asList("s1", 2)));
		map.put("treeSet", new TreeSet(Arrays.asList("t1", "t2")));
		FastSet fastSet = new FastSet();
		fastSet.add("fs");
		map.put("fastSet", fastSet);

		Map back = MapXmlSerializer.deserialize(MapXmlSerializer.serialize(map));

		// Arrays compare by identity in equals, so the String arrays are compared element by
		// element and removed from both maps first; left in, assertEquals(map, back) would fail.
		assertArrayEquals((String[]) map.remove("strings"), (String[]) back.remove("strings"));
		assertEquals(map, back);
		// Map equality ignores concrete classes (a TreeMap equals a HashMap with the same
		// entries), so each non-null value's class is compared too; "none" is skipped because null
		// has no class.
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			if (value != null) {
				assertEquals(key.toString(), value.getClass(), back.get(key).getClass());
			}
		}
		// The nested maps get the same class check, since the loop above only compares the outer
		// "nested" value as a HashMap.
		for (Object key : nested.keySet()) {
			assertEquals(nested.get(key).getClass(), ((Map) back.get("nested")).get(key).getClass());
		}

		// Empty byte and String arrays must come back as empty arrays of the same component type,
		// not as null or another type.
		Map bytes = MapXmlSerializer.deserialize(MapXmlSerializer.serialize(
				map("bytes", new byte[] { 0, 1, -1, 127 }, "empty", new byte[0], "noStrings", new String[0])));
		assertArrayEquals(new byte[] { 0, 1, -1, 127 }, (byte[]) bytes.get("bytes"));
		assertArrayEquals(new byte[0], (byte[]) bytes.get("empty"));
		assertArrayEquals(new String[0], (String[]) bytes.get("noStrings"));
	}

	/**
	 * A Serializable class outside the JDK, used as the object a reader has to refuse.
	 */
	static class NotTheJdks implements Serializable {
	}

	/** A serialized object is read back only when its classes are the JDK's own. */
	static void assertOnlyJdkObjectsAreRead(Function<Map, Map> roundTrip) {
		// BigInteger is a JDK class, so it comes back equal. NotTheJdks must make the round trip
		// throw a RuntimeException whose cause is InvalidClassException.
		assertEquals(new BigInteger("123"), roundTrip.apply(map("o", new BigInteger("123"))).get("o"));
		try {
			roundTrip.apply(map("o", new NotTheJdks()));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof InvalidClassException);
		}
	}

	@Test
	public void onlyJdkObjectsAreRead() {
		assertOnlyJdkObjectsAreRead(m -> MapXmlSerializer.deserialize(MapXmlSerializer.serialize(m)));
	}

	@Test
	public void entitiesComeBackThroughTheDelegator() {
		// The same XML is read twice: with the delegator, entities come back typed with their
		// entity names; without it, they come back as plain HashMaps with their fields kept.
		GenericDelegator delegator = new GenericDelegator();
		GenericValue value = GenericValue.create(delegator.getModelEntity("Party"));
		value.put("partyId", "P1");
		GenericPK pk = GenericPK.create(delegator.getModelEntity("PartyRole"));
		pk.put("roleTypeId", "R1");
		String xml = MapXmlSerializer.serialize(map("value", value, "pk", pk));

		Map back = MapXmlSerializer.deserialize(xml, delegator);
		assertTrue(back.get("value") instanceof GenericValue);
		assertEquals("Party", ((GenericEntity) back.get("value")).getEntityName());
		assertEquals("P1", ((Map) back.get("value")).get("partyId"));
		assertTrue(back.get("pk") instanceof GenericPK);
		assertEquals("PartyRole", ((GenericEntity) back.get("pk")).getEntityName());

		Map plain = MapXmlSerializer.deserialize(xml);
		assertEquals(HashMap.class, plain.get("value").getClass());
		assertEquals("R1", ((Map) plain.get("pk")).get("roleTypeId"));
	}

	/** One value of each scalar type both serializers name, with str as the String value. */
	static Map scalars(String str) {
		// The Timestamp and Date carry non-zero milliseconds, so truncation to seconds would show.
		// The UUID is random, so equality is checked against whatever value this run made.
		return map("str", str, "blank", "", "none", null, "double", 1.5d, "long", 123456789012L, "float", 2.5f,
				"int", 42, "short", (short) 7, "byte", (byte) -3, "bool", Boolean.TRUE,
				"decimal", new BigDecimal("12345.678"), "locale", Locale.CHINA, "timestamp", new Timestamp(1700000000123L),
				"sqlDate", java.sql.Date.valueOf("2024-01-31"), "time", Time.valueOf("12:34:56"),
				"date", new java.util.Date(1700000000456L), "object", UUID.randomUUID());
	}

	/**
	 * Arguments are taken as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
	 * and a repeated key keeps its last value.
	 */
	static Map map(Object... keyValues) {
		Map map = new HashMap();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}
}
