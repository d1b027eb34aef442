/*
 * Converts a Map to a compact text form and back: each entry is written as key:type=value inside
 * braces, collections as [type:v1,v2] inside brackets, and nested maps and collections recurse.
 * serialize walks the map through mapToString, collectionToString and valueToString, using getType
 * and the shared classTypeMap to pick each type code, and formatString backslash-escapes delimiter
 * characters. deserialize goes the other way: parseMap and parseCollection call each other
 * recursively and pull tokens from getNextToken, which removes the escapes. getValue and
 * getBlankValue turn scalar text back into objects. Every method is static and the only shared
 * state is classTypeMap, which is filled once by the static block and then only read.
 */
package com.renrarix.common.map.serializer;

import com.renrarix.common.multilang.MultiLanguageResourceBundle;
import com.renrarix.common.util.CodeUtil;
import com.renrarix.common.util.ExceptionUtil;
import com.renrarix.common.util.MapUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/*********************************************************************************************
 * 
 * 提供将map转为字符串，以及还原为map的功能
 * 
 *******************************************************************************************/
public class MapJsonSerializer {
	
	/**
	 * The eight delimiter characters below are the only characters formatString escapes and the
	 * only ones getNextToken treats as token boundaries.
	 */
	private static final char		MAP_BEGIN				= '{';				// Map类型的开头 |

	private static final char		MAP_END					= '}';				// Map类型的结尾 | 
	
	private static final char		COLLECTION_BEGIN		= '[';				// 集合类型的开头 |
	
	private static final char		COLLECTION_END			= ']';				// 集合类型的结尾 |
	
	private static final char		TYPE_SEPARATOR			= ':';				// 类型声明分隔符 |

	private static final char		ENTRY_SEPARATOR			= ',';				// 元素分割符 |
	
	private static final char		EQUAL					= '=';				// 等号 |
	
	/**
	 * A backslash makes the following delimiter literal, and two backslashes in a row stand for
	 * one backslash.
	 */
	private static final char		TRANS_CHAR				= '\\';				// 转义符 |
	
	/**
	 * The String twins of the delimiter characters exist because getNextToken hands back tokens as
	 * Strings, so the parsers compare with equals against these.
	 */
	private static final String 	MAP_BEGIN_STR			= "{";
	
	private static final String 	MAP_END_STR				= "}";
	
	private static final String 	COLLECTION_BEGIN_STR	= "[";
	
	private static final String 	COLLECTION_END_STR		= "]";
	
	private static final String 	TYPE_SEPARATOR_STR		= ":";
	
	private static final String 	ENTRY_SEPARATOR_STR		= ",";
	
	private static final String 	EQUAL_STR				= "=";
	
	/**
	 * An empty map is written as exactly these two characters, and parseMap detects it by looking
	 * at the character right after the opening brace.
	 */
	private static final String 	BLANK_MAP				= MAP_BEGIN_STR + MAP_END_STR;
	
  /**
   * Type codes are written between ':' and '=' and are case-sensitive, so "S" is String but "s" is
   * Short, and "D" is BigDecimal but "d" is Double.
   */
  private static final String   TYP_STRING        = "S";        // String类型
  
  private static final String   TYP_DOUBLE        = "d";        // Double类型
  
  private static final String   TYP_LONG          = "l";        // Long类型
  
  private static final String   TYP_FLOAT         = "f";        // Float类型
  
  private static final String   TYP_INT           = "i";        // Int 类型
  
  private static final String   TYP_SHORT         = "s";        // Short 类型
  
  private static final String   TYP_BYTE          = "b";        // Byte 类型
  
  private static final String   TYP_BYTE_ARRAY    = "B";        // Byte数组类型
  
  private static final String   TYP_BOOLEAN       = "o";        // Boolean类型
    
  private static final String   TYP_MAP           = "M";        // Map类型
  
  private static final String   TYP_LIST          = "L";        // List 类型
  
  private static final String   TYP_BIG_DECIMAL   = "D";        // BigDecimal类型
  
  private static final String   TYP_TIMESTAMP     = "T";        // Timestamp类型
  
  private static final String   TYP_STRING_ARRAY  = "SS";        // String数组类型
  
  private static final String   TYP_LOCALE        = "LC";        // Locale类型
  
  private static final String   TYP_DATE_SQL      = "dt";      // Date类型
  
  private static final String   TYP_TIME          = "tm";       //Time
  
  /**
   * java.util.Date is written as epoch milliseconds and read back with Long.parseLong.
   */
  private static final String   TYP_DATE          = "ud";
  
  private static final String   TYP_HASH_MAP      = "HM";        // HashMap类型
  
  private static final String   TYP_PROPERTIES    = "P";        // Property类型
  
  private static final String   TYP_HASH_TABLE    = "HT";       // Hashtable类型
  
  private static final String   TYP_TREE_MAP      = "TM";        // TreeMap类型
  
  private static final String   TYP_ARRAY_LIST    = "AL";        // ArrayList类型
  
  private static final String   TYP_LINKED_LIST   = "LL";        // LinkedList类型
  
  private static final String   TYP_STACK         = "SK";        //  Stack类型
  
  private static final String   TYP_VECTOR        = "VC";        // Vector类型
  
  /**
   * Set, Map, List and Object codes are not in classTypeMap: getType assigns them only when the
   * exact class has no entry.
   */
  private static final String   TYP_SET           = "ST";        // Set类型
  
  private static final String   TYP_TREE_SET      = "TS";        // TreeSet类型
  
  private static final String   TYP_HASH_SET      = "HS";        // HashSet类型
  
  /**
   * Values written with this code are Java-serialized bytes in hexadecimal form, produced by
   * getBytes and read back by getObject.
   */
  private static final String   TYP_OBJECT        = "O";

	
	/**
	 * The lookup uses the exact runtime class, so a subclass such as LinkedHashMap misses here,
	 * falls through to getType's instanceof checks, gets "M", and comes back as a HashMap.
	 */
	private static Map<Class, String>	classTypeMap				//将Class与标示对应起来
	= new HashMap<Class, String>(64);

	/** 存放每种类的类类型声明 **/
	static {
		classTypeMap.put(String.class, TYP_STRING);
		classTypeMap.put(Double.class, TYP_DOUBLE);
		classTypeMap.put(Long.class, TYP_LONG);
		classTypeMap.put(Float.class, TYP_FLOAT);
		classTypeMap.put(Integer.class, TYP_INT);
		classTypeMap.put(Short.class, TYP_SHORT);
		classTypeMap.put(Byte.class, TYP_BYTE);
		classTypeMap.put(byte[].class, TYP_BYTE_ARRAY);
		classTypeMap.put(Boolean.class, TYP_BOOLEAN);
		classTypeMap.put(BigDecimal.class, TYP_BIG_DECIMAL);
		classTypeMap.put(String[].class, TYP_STRING_ARRAY);
		classTypeMap.put(Locale.class, TYP_LOCALE);
		// Timestamp, java.sql.Date and java.sql.Time each get their own code even though all three
		// extend java.util.Date, because the lookup is by exact class.
		classTypeMap.put(Timestamp.class, TYP_TIMESTAMP);			//java.sql.Timestamp
		classTypeMap.put(java.sql.Date.class, TYP_DATE_SQL);		//java.sql.Date
		classTypeMap.put(java.sql.Time.class, TYP_TIME);			//java.sql.Time
		classTypeMap.put(java.util.Date.class, TYP_DATE);
		classTypeMap.put(HashMap.class, TYP_HASH_MAP);
		classTypeMap.put(Properties.class, TYP_PROPERTIES);
		classTypeMap.put(Hashtable.class, TYP_HASH_TABLE);
		classTypeMap.put(TreeMap.class, TYP_TREE_MAP);
		classTypeMap.put(ArrayList.class, TYP_ARRAY_LIST);
		classTypeMap.put(LinkedList.class, TYP_LINKED_LIST);
		classTypeMap.put(Stack.class, TYP_STACK);
		classTypeMap.put(Vector.class, TYP_VECTOR);
		classTypeMap.put(TreeSet.class, TYP_TREE_SET);
		classTypeMap.put(HashSet.class, TYP_HASH_SET);
	}
	
	
	//! 反序列化 !//
	
	/**
	 * 将序列化后的map字符串反序列化为map
	 * @param message java.lang.String
	 * @return java.util.Map
	 */
	static public Map deserialize(String message) {
		
		// An empty message is rejected here too, so callers get the same IllegalArgumentException
		// as from parseMap.
		if (null == message || message.length() == 0) {
			throw new IllegalArgumentException("message is null");
		}
		
		// The top level always comes back as a HashMap, whatever map class was serialized. The
		// message must begin directly with '{', because no whitespace is skipped.
		Map map = new HashMap();
		parseMap(message, 0, map);

		return map;
	}
	
	//! 解析一个子Map，结束于"}"字符串所在的下一个索引 
	//! 每次读取一对键值对或者一个子Map
	/**
	 * @param message java.lang.String
	 * @param startIndex int
	 * @param map1 java.util.Map
	 * @return int
	 */
	private static int parseMap(String message, int startIndex, Map map1) {
		
		if (null == message || 0 == message.length()) {
			throw new IllegalArgumentException("message is null");
		}
		
		if (null == map1) {
			throw new IllegalArgumentException("map is null");
		}
		
		// The startIndex must point inside the message, so a nested value that ends the text early
		// fails here and not with an index error deeper in.
		if (startIndex >= message.length()) {
			throw new IllegalArgumentException("message length is " + message.length()
							+ ", but startIndex is " + startIndex + "! message:" + message);
		}
		
		String[] arrayToken = new String[1];
		// The first token must be the opening brace, and endIndex then points one past it.
		int endIndex = getNextToken(message, startIndex, arrayToken);

		if (!MAP_BEGIN_STR.equals(arrayToken[0])) {
			throw new RuntimeException("message[" + endIndex + "] is'nt a Map! message:" + message);
		}

		//! 这个Map一个元素都没有 |
		if (MAP_END_STR.equals(String.valueOf(message.charAt(endIndex)))) {
			// The map has no entries: step past the closing brace so the caller resumes right
			// after it.
			endIndex++;
			
			return endIndex;
		}

		// The loop reads one key:type=value entry per pass and stops once the separator token
		// after a value is '}'. Each pass starts at the ',' or '{' left in endIndex.
		String key = null;
		String type = null;
		Object value = null;
		Map map2 = null;
		Collection list = null;

		// 开始按element遍历字符 |
		while (!MAP_END_STR.equals(arrayToken[0])) {
			value = null;
			
			//! 此时tmpIndex指向Key |
			int tmpIndex = endIndex;
			// A key is any run of non-delimiter text. A null key was written as the text "null",
			// so it comes back as the String "null".
			tmpIndex = getNextToken(message, endIndex, arrayToken);
			key = arrayToken[0];

			tmpIndex = getNextToken(message, tmpIndex, arrayToken);
			if (!TYPE_SEPARATOR_STR.equals(arrayToken[0])) {
				throw new RuntimeException("message[" + tmpIndex + "] is'nt a type separator["
								+ TYPE_SEPARATOR_STR + "]! message:" + message);
			}

			tmpIndex = getNextToken(message, tmpIndex, arrayToken);
			
			// A null value is written as "key:=", with no type code, so an '=' straight after the
			// ':' means null and no type token follows.
			if (EQUAL_STR.equals(arrayToken[0])) {
				type = null;
			} else {
				type = arrayToken[0];
			}
			
			//! 值为null时没有类型，等号已经读过，这一步不需要执行 |
			if (null != type) {
				// Only a typed entry still has its '=' ahead. For a null entry arrayToken already
				// holds that '=', so the check below passes.
				tmpIndex = getNextToken(message, tmpIndex, arrayToken);
			}
			
			if (!EQUAL_STR.equals(arrayToken[0])) {
				throw new RuntimeException("message[" + tmpIndex + "] is'nt a equal symbol["
								+ EQUAL_STR + "]! message:" + message);
			}

			//! 为空值时，置为true |
			boolean blanket = false;
			
			//! 接下来再读就都是value了，value可能是上面多种类型的其中一种 |
			//	HM HashMap |
			//	M Map |
			//	TM TreeMap |
			//	AL ArrayList |
			//	L List |
			//	LL LinkedList |
			//	ST Set |
			//	HS HashSet |
			//	TS TreeSet |
			//	SS String[] |
			//	VC Vector |
			//	SK Stack |
			//	P Properties |
			//	HT HashTable
			if (type != null) {
				//! 子Map有下列的type为HashMap |
				//	HM HashMap |
				//	M Map |
				if (TYP_HASH_MAP.equals(type) || TYP_MAP.equals(type)) {
					// Map codes recurse into parseMap at the '{' after '='. The returned index
					// points past the nested '}', so the separator read below is the next token.
					value = new HashMap();
					map2 = (Map) value;
					
					//! 循环递归 |
					tmpIndex = parseMap(message, tmpIndex, map2);
				} else if (TYP_TREE_MAP.equals(type)) {
					//! 子Map有下列的type为TreeMap |
					//	TM TreeMap |
					
					value = new TreeMap();
					map2 = (Map) value;
					
					//! 循环递归 |
					tmpIndex = parseMap(message, tmpIndex, map2);
				} else if (TYP_HASH_TABLE.equals(type)) {
					//! 子Map有下列的type为HashTable |
					//	HT HashTable |
					
					value = new Hashtable();
					map2 = (Map) value;
					
					//! 循环递归 |
					tmpIndex = parseMap(message, tmpIndex, map2);
				} else if (TYP_PROPERTIES.equals(type)) {
					//! 子Map有下列的type为Properties |
					//	P Properties |
					
					value = new Properties();
					map2 = (Map) value;
					
					//! 循环递归 |
					tmpIndex = parseMap(message, tmpIndex, map2);
				} else if (TYP_ARRAY_LIST.equals(type) || TYP_LIST.equals(type)) {
					//! 子Map有下列的type为ArrayList |
					//	AL ArrayList |
					//	L List |
					value = new ArrayList();
					// List and set codes recurse into parseCollection, which returns the index
					// just past the matching ']'.
					list = (List) value;
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list);
				} else if (TYP_LINKED_LIST.equals(type)) {
					//! 子Map有下列的type为LinkedList |
					//	LL LinkedList |
					
					value = new LinkedList();
					list = (List) value;
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list);
				} else if (TYP_HASH_SET.equals(type) || TYP_SET.equals(type)) {
					//! 子Map有下列的type为HashSet |
					//	HS HashSet |
					
					value = new HashSet();
					list = (Collection) value;
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list);
				} else if (TYP_TREE_SET.equals(type)) {
					//! 子Map有下列的type为TreeSet |
					//	TS TreeSet |
					
					value = new TreeSet();
					list = (Collection) value;
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list);
				} else if (TYP_VECTOR.equals(type)) {
					//! 子Map有下列的type为Vector |
					//	VC Vector |
					
					value = new Vector();
					list = (List) value;
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list);
				} else if (TYP_STACK.equals(type)) {
					//! 子Map有下列的type为Stack |
					//	SK Stack |
					
					value = new Stack();
					list = (List) value;
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list);
				} else if (TYP_STRING_ARRAY.equals(type)) {
					//! 子Map有下列的type为String[] |
					//	SS String[] |
					list = new ArrayList();
					// A String[] is parsed as a list first, because its length is unknown until
					// ']', and then copied into an array of that size. Every element must be a
					// String or toArray throws ArrayStoreException.
					tmpIndex = parseCollection(message, tmpIndex, list);
					value = new String[list.size()];
					list.toArray(((String[]) value));
				} else {
					// Scalars take one token. If that token is itself ',' or '}', the value text
					// was empty. tmpIndex - 2 is the character before that delimiter, and a
					// backslash there means the delimiter was escaped content. For example,
					// "k:S=\,}" yields the value "," and not an empty string.
					tmpIndex = getNextToken(message, tmpIndex, arrayToken);
					//! 如果value为空（分隔符前面不是转义符），就取该类型的空值 |
					if ((ENTRY_SEPARATOR_STR.equals(arrayToken[0]) || MAP_END_STR.equals(arrayToken[0]))
									&& TRANS_CHAR != message.charAt(tmpIndex - 2)) {
						// Only S and B (and SS) have an empty value. Any other type with empty
						// text makes getBlankValue throw.
						value = getBlankValue(type);
						blanket = true;
					} else {
						value = getValue(type, arrayToken[0]);
					}
				}
			}
			
			//! 空值时分隔符已经读过，否则要再读一次 |
			if (!blanket) {
				// Nested values and non-empty scalars leave the trailing separator unread. The
				// blank case above already consumed it.
				tmpIndex = getNextToken(message, tmpIndex, arrayToken);
			}
			
			// Map entries may end only with ',' (another entry follows) or '}' (this map is done,
			// which also ends the while loop).
			if (!ENTRY_SEPARATOR_STR.equals(arrayToken[0]) && !MAP_END_STR.equals(arrayToken[0])) {
				throw new RuntimeException("message[" + tmpIndex + "] is'nt a end symbol, '"
								+ ENTRY_SEPARATOR_STR + "' or '" + MAP_END_STR + "'! message:" + message);
			}
			
			//! 到此，get到一个完整的键值对 |
			map1.put(key, value);

			// Later entries with the same key replace earlier ones through put.
			endIndex = tmpIndex;
		}

		// This is the index just past this map's '}', which lets a parent map or list carry on
		// from there.
		return endIndex;
	}
	
	//! 解析一个子List，结束于"]"字符串所在的下一个索引 |
	//! 每次读取一个子Map/List，或者一个元素（类型为普通类型） |
	/**
	 * @param message java.lang.String
	 * @param startIndex int
	 * @param list java.util.Collection
	 * @return int
	 */
	private static int parseCollection(String message, int startIndex, Collection list) {
		
		// A collection is written as '[' + type code + ':' + elements + ']', and all elements
		// share that one type code.
		if (startIndex >= message.length()) {
			throw new IllegalArgumentException("message length is " + message.length()
							+ ", but startIndex is " + startIndex + "! message:" + message);
		}
		
		String[] arrayToken = new String[1];
		Object value = null;
		int tmpIndex = startIndex;
		// The first token must be '['. The token after it is either ']' for an empty collection,
		// or the element type code.
		tmpIndex = getNextToken(message, tmpIndex, arrayToken);

		if (!COLLECTION_BEGIN_STR.equals(arrayToken[0])) {
			
			throw new RuntimeException("message[" + tmpIndex + "] is'nt a List! message:" + message);
		}

		tmpIndex = getNextToken(message, tmpIndex, arrayToken);
		if (COLLECTION_END_STR.equals(arrayToken[0])) {
			// An empty collection "[]" has no type code, and the returned index is just past the
			// ']'.
			return tmpIndex;
		}

		String type = arrayToken[0];
		
		tmpIndex = getNextToken(message, tmpIndex, arrayToken);
		
		// After this check arrayToken holds ":", which is not ']', so the element loop always runs
		// at least once.
		if (!TYPE_SEPARATOR_STR.equals(arrayToken[0])) {
			throw new RuntimeException("message[" + tmpIndex + "] is'nt a type separator["
							+ TYPE_SEPARATOR_STR + "]! message:" + message);
		}

		Map map = null;
		Collection list1 = null;

		// 开始按元素遍历字符 |
		while (!COLLECTION_END_STR.equals(arrayToken[0])) {
			
			boolean blanket = false;
			value = null;

			//! 不转义的"="是null元素 |
			if (EQUAL == message.charAt(tmpIndex)) {
				// An element that begins with an unescaped '=' is null. An empty String is instead
				// an empty run between separators, so the two never mix.
				tmpIndex++;
			} else if (type != null) {
				//! 子List有下列的type为HashMap |
				//	HM HashMap |
				//	M Map |
				if (TYP_HASH_MAP.equals(type) || TYP_MAP.equals(type)) {
					value = new HashMap();
					map = (Map) value;
					
					//! 循环递归 |
					tmpIndex = parseMap(message, tmpIndex, map);
				} else if (TYP_TREE_MAP.equals(type)) {
					//! 子List有下列的type为TreeMap |
					//	TM TreeMap |
					
					value = new TreeMap();
					map = (Map) value;
					
					//! 循环递归 |
					tmpIndex = parseMap(message, tmpIndex, map);
				} else if (TYP_HASH_TABLE.equals(type)) {
					//! 子List有下列的type为HashTable |
					//	HT HashTable |
					
					value = new Hashtable();
					map = (Map) value;
					
					//! 循环递归 |
					tmpIndex = parseMap(message, tmpIndex, map);
				} else if (TYP_PROPERTIES.equals(type)) {
					//! 子List有下列的type为Properties |
					//	P Properties |
					
					value = new Properties();
					map = (Map) value;
					
					//! 循环递归 |
					tmpIndex = parseMap(message, tmpIndex, map);
				} else if (TYP_ARRAY_LIST.equals(type) || TYP_LIST.equals(type)) {
					//! 子List有下列的type为ArrayList |
					//	AL ArrayList |
					//	L List |
					
					value = new ArrayList();
					list1 = (List) value;
					
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list1);
				} else if (TYP_LINKED_LIST.equals(type)) {
					//! 子List有下列的type为LinkedList |
					//	LL LinkedList |
					
					value = new LinkedList();
					list1 = (List) value;
					
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list1);
				} else if (TYP_HASH_SET.equals(type) || TYP_SET.equals(type)) {
					//! 子List有下列的type为HashSet |
					//	HS HashSet |
					
					value = new HashSet();
					list1 = (Collection) value;
					
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list1);
				} else if (TYP_TREE_SET.equals(type)) {
					//! 子List有下列的type为TreeSet |
					//	TS TreeSet |
					
					value = new TreeSet();
					list1 = (Collection) value;
					
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list1);
				} else if (TYP_VECTOR.equals(type)) {
					//! 子List有下列的type为Vector |
					//	VC Vector |
					
					value = new Vector();
					list1 = (List) value;
					
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list1);
				} else if (TYP_STACK.equals(type)) {
					//! 子List有下列的type为Stack |
					//	SK Stack |
					
					value = new Stack();
					list1 = (List) value;
					
					//! 循环递归 |
					tmpIndex = parseCollection(message, tmpIndex, list1);
				} else if (TYP_STRING_ARRAY.equals(type)) {
					//! 子List有下列的type为String[] |
					//	SS String[] |
					
					list1 = new ArrayList();
					// String[] elements are parsed as a list and then copied into an array of the
					// same size, as in parseMap.
					tmpIndex = parseCollection(message, tmpIndex, list1);
					value = new String[list1.size()];
					list1.toArray((String[]) value);
				} else {
					//! 到了这句说明类型不是：上面的集合，那么当前类型值仅仅是普通类型的值 |
					tmpIndex = getNextToken(message, tmpIndex, arrayToken);
					
					//! 判空 |
					//! 读到的是分隔符，且分隔符前面不是转义符，证明是空值 |
					if ((ENTRY_SEPARATOR_STR.equals(arrayToken[0]) || COLLECTION_END_STR.equals(arrayToken[0]))
									&& TRANS_CHAR != message.charAt(tmpIndex - 2)) {
						// This is the same empty-value test as in parseMap, but the closing
						// delimiter here is ']'. tmpIndex - 2 is the character just before the ','
						// or ']' token.
						value = getBlankValue(type);
						
						//! 分隔符已经读过 |
						blanket = true;
					} else {
						//! 非空 |
						value = getValue(type, arrayToken[0]);
					}
				}
			}
			
			//! 分隔符还没读过 |
			if (!blanket) {
				// Null elements and nested values have not yet read the token that ends them, so
				// it is read here.
				tmpIndex = getNextToken(message, tmpIndex, arrayToken);
			}
			
			// '}' is also accepted as an element terminator, but only ']' ends the loop.
			if (!ENTRY_SEPARATOR_STR.equals(arrayToken[0]) && !MAP_END_STR.equals(arrayToken[0])
							&& !COLLECTION_END_STR.equals(arrayToken[0])) {
				throw new RuntimeException("message[" + tmpIndex + "] is'nt a end symbol, '"
								+ ENTRY_SEPARATOR_STR + "' or '" + MAP_END_STR + "' or '"
								+ COLLECTION_END_STR + "'! message:" + message);
			}
			
			//! 到此，get到一个元素 |
			list.add(value);
		}

		// This is the index just past the ']', and the caller reads its own separator from there.
		return tmpIndex;
	}
	/**
	 * @param message java.lang.String
	 * @param startIndex int
	 * @return void
	 */
	public static void printToken(String message, int startIndex) {
		
		// Each getNextToken call moves forward at least one character whenever the index is inside
		// the message, so the loop stops at the end of the text.
		int tmpIndex = startIndex;
		
		String[] arrayToken = new String[1];
		
		while (tmpIndex < message.length()) {
			tmpIndex = getNextToken(message, tmpIndex, arrayToken);
			System.out.println(arrayToken[0]);
		}
	}

	/**
	 * 从索引startIndex开始，从message读取一个token到arrayToken[0]，
	 * 返回endIndex(下一个token要从这个标号读起) |
	 * 每次执行的时候，肯定是从一个字符串中提取一个有头有尾的符号！
	 * 比如"：" ","这样的，或者以某一个分隔符开始到下一个分隔符之前结束 |
	 * @param message message字符串
	 * @param startIndex 初始索引
	 * @param arrayToken 空字符串，用以存储get到的token |
	 * @return int 下一个token要从这个标号读起
	 */
	private static int getNextToken(String message, int startIndex, String[] arrayToken) {
		
		// preChar holds '\\' only while an escape is pending, and it is reset to ' ' after "\\\\"
		// so that a third backslash starts a new escape.
		char preChar = ' ';					// 上一次获得的字符 |
		
		//! 记录字符串头 |
		int head = startIndex;
		
		int endIndex = startIndex;
		
		// The token text is built with the escape backslashes removed.
		StringBuffer subStr = new StringBuffer(32);
		
		while (endIndex < message.length()) {
			char currentChar = message.charAt(endIndex);
			
			//! 是“{”|“[” |
			//! 由于这两个特殊符号是在map/List里开头才有的，因此不允许其他地方有，否则将认为是一个不完整的数据 |
			if (currentChar == MAP_BEGIN || currentChar == COLLECTION_BEGIN) {
				// An unescaped '{' or '[' is allowed only as a one-character token of its own.
				// Anywhere inside a token it throws, unless it is escaped.
				if (endIndex == head) {
					subStr.append(currentChar);
					endIndex++;
					break;
				} else {
					if (preChar == TRANS_CHAR) {
						subStr.append(currentChar);
						preChar = currentChar;
					} else {
						throw new RuntimeException("wrong token at[" + head + "-" + endIndex + "]: '"
										+ currentChar + "'?" + message.substring(head, endIndex + 1));
					}
				}
			} else if (currentChar == TYPE_SEPARATOR || currentChar == EQUAL
							|| currentChar == ENTRY_SEPARATOR || currentChar == COLLECTION_END
							|| currentChar == MAP_END) {
				//! 是“]”，“,”，“=”，“:”，“}” |
				
				//! 由于参照上面的处理方式：碰到“{”|“[”这两个字符时，会自动将其转义 |
				//! 那么这里，也要对这5个字符，同样处理！！！！！！！ |
				if (endIndex == head) {
					// A delimiter at the start is a one-character token, and the returned index is
					// one past it.
					subStr.append(currentChar);
					endIndex++;
					break;
				} else {
					if (preChar == TRANS_CHAR) {
						subStr.append(currentChar);
						preChar = currentChar;
					} else {
						// An unescaped delimiter after some text ends the token without consuming
						// the delimiter, so the next call returns it as its own token. For
						// example, "ab\\,c," gives "ab,c", and the index stays on the final ','.
						break;
					}
				}
			} else if (currentChar == TRANS_CHAR) {
				//! 是“\”字符，转义之!!!！！ |
				
				//! 将\\还原为\ |
				if (preChar == TRANS_CHAR) {
					// Two backslashes give one literal backslash in the token.
					subStr.append(currentChar);
					preChar = ' ';
				} else {
					// A lone backslash is dropped and marks the next character as literal. Before
					// a plain character it simply disappears.
					preChar = currentChar;
				}
			} else {
				//! 普通字符 |
				subStr.append(currentChar);
				preChar = currentChar;
			}
			
			endIndex++;
		}
		
		// Reaching the end of the message returns whatever text has built up, possibly empty,
		// along with message.length().
		arrayToken[0] = subStr.toString();
		return endIndex;
	}

	//! 序列化 |
	
	/**
	 * 将map转为MapJsonSerializer格式字符串
	 * @param map java.util.Map
	 * @return java.lang.String
	 */
	static public String serialize(Map map) {
		
		//! parameter should not be null |
		if (null == map) {
			// A null map is rejected with a localized message taken from
			// MultiLanguageResourceBundle.
			throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString(
							"parameter.null", new String[] { "map" }));
		}
		
		// One buffer is shared by the whole recursive walk, and every helper appends to it in
		// place.
		StringBuffer xml = new StringBuffer(2048);
		
		mapToString(map, xml);
		
		return xml.toString();
	}
	
	/**
	 * @param map java.util.Map
	 * @param xml java.lang.StringBuffer
	 * @return java.lang.String
	 */
	private static String mapToString(Map map, StringBuffer xml) {
		
		// An empty map writes "{}" and skips the entry loop.
		if (map.size() == 0) {
			xml.append(BLANK_MAP);
			return BLANK_MAP;
		}
		
		xml.append(MAP_BEGIN);
		
		String key = null;
		Object value = null;
		String type = null;
		int count = 0;
		
		// count tracks position because the entry iterator is not exposed. A ',' is written after
		// every entry except the last, where count equals map.size().
		for (Map.Entry entry : ((Set<Map.Entry>) map.entrySet())) {
			count++;
			
			//! null得支持 |
			key = (String) entry.getKey();
			// Keys are cast to String, so a non-String key fails with ClassCastException.
			value = entry.getValue();
			
			//! null的情况挑出来出来处理 |
			if (null == value) {
				// A null value writes "key:=" with no type code. For example, "b" mapped to null
				// gives "b:=".
				formatString(String.valueOf(key), xml);
				xml.append(TYPE_SEPARATOR).append(EQUAL);
				
				if (count < map.size()) {
					xml.append(ENTRY_SEPARATOR);
				}
				
				continue;
			}
			// getType throws for a value that is neither in classTypeMap nor a Set, Map, List or
			// Serializable, so such a value stops the whole serialization.
			type = getType(value);
			
			formatString(String.valueOf(key), xml);
			xml.append(TYPE_SEPARATOR).append(type).append(EQUAL);
			
			valueToString(value, xml);
			
			if (count < map.size()) {
				xml.append(ENTRY_SEPARATOR);
			}
		}
		
		xml.append(MAP_END);
		
		// The result is the whole shared buffer so far, not just this map. The callers shown here
		// ignore it.
		return xml.toString();
	}
	
	/**
	 * @param collection java.util.Collection
	 * @param xml java.lang.StringBuffer
	 * @return void
	 */
	private static void collectionToString(Collection collection, StringBuffer xml) {
		
		// An empty collection writes "[]" without a type code, which parseCollection accepts.
		if (collection.size() == 0) {
			xml.append(COLLECTION_BEGIN).append(COLLECTION_END);
			return;
		}
		
		//! 取第一个非空的元素 |
		Object value = null;
		// The element type code comes from the first non-null element, and all other elements are
		// written assuming that type. With no non-null element the code is "S".
		for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
			value = iterator.next();
			if (null != value)
				break;
		}
		
		//! 如果全为空，按String类型写出各个null |
		String type = null == value ? TYP_STRING : getType(value);
		
		// For example, a list of "x", null and "" becomes "[S:x,=,]".
		xml.append(COLLECTION_BEGIN + type + TYPE_SEPARATOR);
		
		for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
			value = iterator.next();
			//! null写为一个不转义的"="，与空字符串区分 |
			if (null == value) {
				// A null element is written as a bare, unescaped '='.
				xml.append(EQUAL);
				if (iterator.hasNext()) {
					xml.append(ENTRY_SEPARATOR);
				}
				
				continue;
			}
			
			valueToString(value, xml);
			
			if (iterator.hasNext()) {
				xml.append(ENTRY_SEPARATOR);
			}
		}
		
		xml.append(COLLECTION_END);
	}

	/**
	 * @param value java.lang.Object
	 * @param xml java.lang.StringBuffer
	 * @return void
	 */
	private static void valueToString(Object value, StringBuffer xml) {
		// Strings are escaped, and so is any other text that can contain delimiter characters.
		// Numbers and booleans cannot, so they are appended as they are.
		if (value instanceof String) {
			formatString((String) value, xml);
			return;
		}
		
		if (value instanceof Double) {
			xml.append(Double.toString(((Double) value).doubleValue()));
		} else if (value instanceof Long) {
			xml.append(Long.toString(((Long) value).longValue()));
		} else if (value instanceof Float) {
			xml.append(Float.toString(((Float) value).floatValue()));
		} else if (value instanceof Integer) {
			xml.append(Integer.toString(((Integer) value).intValue()));
		} else if (value instanceof Short) {
			xml.append(Short.toString(((Short) value).shortValue()));
		} else if (value instanceof Byte) {
			xml.append(Byte.toString(((Byte) value).byteValue()));
		} else if (value instanceof Boolean) {
			xml.append(Boolean.toString(((Boolean) value).booleanValue()));
		} else if (value instanceof String[]) {
			collectionToString(Arrays.asList((String[]) value), xml);
		} else if (value instanceof Locale) {
			xml.append(value.toString());
		} else if (value instanceof Date) {
			// Date here is java.sql.Date, which writes yyyy-mm-dd. getValue reads that back with
			// java.sql.Date.valueOf. It must be tested before java.util.Date, which it extends.
			xml.append(value.toString());
		} else if (value instanceof Time) {
			// The text of a Time is hh:mm:ss, and its ':' characters would read as type
			// separators, so the text goes through formatString.
			formatString(value.toString(), xml);
		} else if (value instanceof java.util.Date) {
			// A java.util.Date, and a Timestamp too (which extends it), is written here as epoch
			// milliseconds. The "T" parser reads that with Long.parseLong.
			xml.append(Long.toString(((java.util.Date) value).getTime()));
		} else if (value instanceof BigDecimal) {
			xml.append(value.toString());
		} else if (value instanceof byte[]) {
			// Byte arrays are written as hexadecimal text from CodeUtil, and getValue decodes them
			// with CodeUtil.HextoByte.
			xml.append(new String(CodeUtil.BytetoHex((byte[]) value)));
		} else if (value instanceof Map) {
			mapToString((Map) value, xml);
		} else if (value instanceof Collection) {
			collectionToString((Collection) value, xml);
		} else if (value instanceof Timestamp) {
			xml.append(((Timestamp) value).getTime());
		} else if (value instanceof Serializable) {
			
			//! 其他对象按Java序列化后的十六进制输出 |
			byte[] bs = getBytes(value);
			
			// getBytes returns null only if ExceptionUtil.throwActualException returns without
			// throwing. That case is turned into an IllegalArgumentException naming the class.
			if (null == bs) {
				throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance()
								.getString("MapXmlSerializer.serialize.class.canNotSerialize",
								new String[] { value.getClass().getName() }));
			}
			
			xml.append(new String(CodeUtil.BytetoHex(bs)));
		} else {
			// A non-Serializable value appends its toString, although getType has already thrown
			// for such a value when it is reached through mapToString or collectionToString.
			xml.append(value);
		}
	}
	
	/**
	 * 对字符串转义
	 * @param string java.lang.String
	 * @param sb java.lang.StringBuffer
	 * @return void
	 */
	private static void formatString(String string, StringBuffer sb) {

		int i = 0;
		while (i < string.length()) {
			char c = string.charAt(i);
			// Each delimiter character, and the backslash itself, gets a backslash in front. For
			// example, "a:b" is written as "a\\:b", which getNextToken turns back into "a:b".
			switch (c) {
			case MAP_BEGIN:
			case MAP_END:
			case ENTRY_SEPARATOR:
			case COLLECTION_BEGIN:
			case COLLECTION_END:
			case TYPE_SEPARATOR:
			case TRANS_CHAR:
			case EQUAL:
				sb.append(TRANS_CHAR);
				break;
			}
			sb.append(c);
			
			i++;
		}
	}

	/**
	 * data type transform methods
	 * @param value java.lang.Object
	 * @return java.lang.String
	 */

	private static String getType(Object value) {
		// The exact class is looked up first. The instanceof checks below cover subclasses and
		// other implementations.
		String type = classTypeMap.get(value.getClass());
		if (null == type) {
			//! 兼容下面的集合类型
			//! 特殊 |
			if (value instanceof Set) {
				// Set is checked before Map and List. "ST", "M" and "L" read back as HashSet,
				// HashMap and ArrayList.
				type = TYP_SET;
			} else if (value instanceof Map) {
				type = TYP_MAP;
			} else if (value instanceof List) {
				type = TYP_LIST;
			} else if (value instanceof Serializable) {
				//! 这几种组合结构不包含在classType中 |
				type = TYP_OBJECT;
			} else {
				//! 返回类型本地化！ |
				String errMsg = MultiLanguageResourceBundle.getInstance().getString(
								"type.unsupport", new String[] { value.getClass()+"" });
				// Classes that are not supported fail with a localized "type.unsupport" message.
				throw new IllegalArgumentException(errMsg);
			}
		}
		return type;
	}
	
	/**
	 * @param type java.lang.String
	 * @param strValue java.lang.String
	 * @return java.lang.Object
	 */
	private static Object getValue(String type, String strValue) {

		// Each code maps to a parser. Malformed number text throws NumberFormatException from the
		// wrapper valueOf methods.
		if (TYP_STRING.equals(type)) {
			return strValue;
		} else if (TYP_INT.equals(type)) {
			return Integer.valueOf(strValue);
		} else if (TYP_LONG.equals(type)) {
			return Long.valueOf(strValue);
		} else if (TYP_BIG_DECIMAL.equals(type)) {
			return new BigDecimal(strValue);
		} else if (TYP_TIMESTAMP.equals(type)) {
			// A Timestamp is rebuilt from epoch milliseconds, the form valueToString writes for
			// every java.util.Date subclass that reaches its java.util.Date branch.
			return new Timestamp(Long.parseLong(strValue));
		} else if (TYP_DOUBLE.equals(type)) {
			return Double.valueOf(strValue);
		} else if (TYP_FLOAT.equals(type)) {
			return Float.valueOf(strValue);
		} else if (TYP_SHORT.equals(type)) {
			return Short.valueOf(strValue);
		} else if (TYP_BYTE.equals(type)) {
			return Byte.valueOf(strValue);
		} else if (TYP_BYTE_ARRAY.equals(type)) {
			return CodeUtil.HextoByte(strValue);
		} else if (TYP_BOOLEAN.equals(type)) {
			return Boolean.valueOf(strValue);
		} else if (TYP_LOCALE.equals(type)) {
			return parseLocale(strValue);
		} else if (TYP_DATE.equals(type)) {
			return new java.util.Date(Long.parseLong(strValue));
		} else if (TYP_DATE_SQL.equals(type)) {
			// These expect the text from java.sql.Date.toString (yyyy-mm-dd) and
			// java.sql.Time.toString (hh:mm:ss).
			return java.sql.Date.valueOf(strValue);
		} else if (TYP_TIME.equals(type)) {
			return java.sql.Time.valueOf(strValue);
		} else if (TYP_OBJECT.equals(type)) {
			// Hexadecimal text is decoded to bytes and then read back as a Java object.
			return getObject(CodeUtil.HextoByte(strValue));
		} else {
			// Collection codes never reach this method, because parseMap and parseCollection
			// handle them first. Any other code that is not listed throws.
			throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString("type.unsupport", new String[]{type}));
		}
	}
	
	/**
	 * @param type java.lang.String
	 * @return java.lang.Object
	 */
	private static Object getBlankValue(String type) {
		// An empty String becomes "", an empty byte array becomes length zero, and an empty string
		// array becomes length zero.
		if (TYP_STRING.equals(type)) {
			return "";
		} else if (TYP_BYTE_ARRAY.equals(type)) {
			return new byte[0];
		} else if (TYP_STRING_ARRAY.equals(type)) {
			return new String[0];
		} else {
			throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString("type.unsupport", new String[]{type}));
		}
	}

	/**
	 * @param localeStr java.lang.String
	 * @return java.util.Locale
	 */
	private static Locale parseLocale(String localeStr) {
		// The method reads Locale.toString output by position: the language is characters 0–1, the
		// country is characters 3–4, and the variant starts at 6.
		if (localeStr == null || localeStr.length() == 0)
			return null;
		Locale locale = null;
		if (localeStr.length() == 2)
		{
			locale = new Locale(localeStr);
		} else if (localeStr.length() == 5)
		{
			// For example, "en_US" (length 5) gives language "en" and country "US".
			String language = localeStr.substring(0, 2);
			String country = localeStr.substring(3, 5);
			
			locale = new Locale(language, country);
		} else if (localeStr.length() > 6)
		{
			String language = localeStr.substring(0, 2);
			String country = localeStr.substring(3, 5);
			String variant = localeStr.substring(6);
			
			locale = new Locale(language, country, variant);
		} else {
			// Lengths 3, 4 and 6 fit none of the layouts above and throw with a localized message.
			throw new RuntimeException(MultiLanguageResourceBundle.getInstance().getString("MapXmlSerializer.serialize.locale.wrong",new String[]{localeStr}));
		}
		
		return locale;
	}
	
	/**
	 * @param buf byte[]
	 * @return java.lang.Object
	 */
	private static Object getObject(byte[] buf) {
		
		ByteArrayInputStream bis = null;
		ObjectInputStream ois = null;
		Object object = null;
		
		try {
			bis = new ByteArrayInputStream(buf);
			ois = new ObjectInputStream(bis);
			// When no filter is already in effect on the stream, the filter held in
			// MapXmlSerializer.JDK_CLASSES_ONLY is installed before readObject runs.
			if (null == ois.getObjectInputFilter()) {
				ois.setObjectInputFilter(MapXmlSerializer.JDK_CLASSES_ONLY);
			}
			object = ois.readObject();
		} catch (Exception e) {
			// Every failure is passed to ExceptionUtil.throwActualException, and object stays null
			// if that call returns.
			ExceptionUtil.throwActualException(e);
		} finally {
			// Both streams are closed even after a failure. Close errors are only printed.
			if (null != ois) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != bis) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return object;
	}

	/**
	 * @param object java.lang.Object
	 * @return byte[]
	 */
	private static byte[] getBytes(Object object) {
		
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		byte[] buf = null;
		
		try {
			bos = new ByteArrayOutputStream();
			// The whole object graph is written through Java serialization into an in-memory
			// buffer.
			oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			buf = bos.toByteArray();
		} catch (IOException e) {
			ExceptionUtil.throwActualException(e);
		} finally {
			if (null != oos) {
				try {
					// Flush and close errors are printed and do not replace the bytes already
					// captured.
					oos.flush();
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// null here means the write failed and ExceptionUtil.throwActualException did not throw.
		return buf;
	}
	
	public static void main(String[] args) {
		// This demonstrates a round trip: two String entries plus a list holding one empty map. It
		// prints a form like "{a:S=ddd,b:S=dsd,c:AL=[HM:{}]}" in HashMap iteration order, then
		// parses it back and prints the resulting map.
		Map m = new HashMap();
		m.put("a", "ddd");
		m.put("b", "dsd");
		
		Map map = new HashMap();
		List l = new ArrayList();
		l.add(map);
		
		m.put("c", l);
		String str = serialize(m);
		System.out.println(str);
		
		m = deserialize(str);
		MapUtil.printMap(m);
	}
}
