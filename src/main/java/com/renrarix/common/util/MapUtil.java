/*
 * Reads and writes nested maps through dotted path expressions, turns a map into an array or list
 * of its values in key order, and prints a nested map as an indented tree. getValue and setValue
 * both first rewrite a leading bracket element with formatFirstPathElement. They then split at the
 * first dot and recurse on the rest of the path, one map level per call. Because the rewrite runs
 * again at each level, a bracket anywhere in the path is handled in turn. The public printMap
 * overloads check their arguments and hand off to a private recursive printMap, which uses
 * printLayer for tree indentation.
 */
package com.renrarix.common.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map的相关工具类。
 */
public class MapUtil {

    /**
     * 根据表达式取出具体的对象项。 <br>
     * 
     * <pre>
     * 		$.getValue($form, "item1.item2.xyz") --> $form["item1"]["item2"]["xyz"];
     * 		$.getValue($form, "item1[item2]") --> $form["item1"]["item2"];
     * </pre>
     * 
     * @param map
     * @param pathKey - 表达式
     * @return Object 对应的值
     * @throws IllegalArgumentException - 如果参数为null，或表达式格式有错误。
     */
    public static Object getValue(Map map, String pathKey) {
        if (null == map) {
            throw new IllegalArgumentException("input map is null!");
        }
        if (null == pathKey) {
            throw new IllegalArgumentException("input pathKey is null!");
        }

        // For example, "item1[item2].xyz" becomes "item1.item2.xyz" before the split below.
        pathKey = formatFirstPathElement(pathKey);

        int index = pathKey.indexOf(".");
        if (-1 == index) {
            return map.get(pathKey);
        }
        else {
            // A missing or non-Map value at an intermediate level ends the lookup with null rather
            // than an exception, however many levels remain.
            Object value = map.get(pathKey.substring(0, index));
            if (null == value || false == (value instanceof Map)) {
                return null; // 如果value为null的话，无论下面多少级都为null；
            }

            // 需要递归取值。
            return getValue((Map) value, pathKey.substring(index + 1));
        }
    }

    /**
     * 为Map根据表达式赋指定的值。<br>
     * <br>
     * 举例 :<br>
     * 
     * <pre>
     * 		$.setValue($formMap, "item1.item2", "ddddd") --> $formMap["item1"]["item2"]="ddddd";
     * 再举一个例子：<br>
     * 有一个实例mmm，
     * 		mmm = {item1={item2={}}}
     * 通过 $.setValue(mmm, "item1.item2.xyz", "ddddd")；
     * 则 mmm ==> {item1={item2={xyz="ddddd"}}}
     * 再举一个例子：<br>
     * 有一个实例mmm，
     * 		mmm = {}
     * 通过 $.setValue(mmm, "item1.item2.xyz", "ddddd")；
     * 则 mmm ==> {item1={item2={xyz="ddddd"}}}
     * 
     * </pre>
     * 
     * @param pathKey - 不能为null。 e.g. user.name or user[name]
     * @throws IllegalArgumentException - 如果map或pathKey为null，或pathKey的格式非法。
     */
    public static void setValue(Map map, String pathKey, Object value) {
        if (null == map) {
            throw new IllegalArgumentException("input map is null!");
        }
        if (null == pathKey) {
            throw new IllegalArgumentException("input pathKey is null!");
        }

        pathKey = formatFirstPathElement(pathKey);

        int index = pathKey.indexOf(".");
        if (-1 == index) {
            map.put(pathKey, value);
        }
        else {
            String firstKey = pathKey.substring(0, index);
            Object k = map.get(firstKey);

            // A non-Map value already stored under firstKey is replaced by the new HashMap, so the
            // old value is lost.
            if (null == k || false == (k instanceof Map)) {
                // 需要创建一个新的中间层，添加到map中去。
                k = new HashMap();
                map.put(firstKey, k);
            }

            // Tracing "a.b[c]": this level uses key "a", then the recursive call rewrites "b[c]"
            // to "b.c" and continues one level down.
            setValue((Map) k, pathKey.substring(index + 1), value);
        }
    }

    /**
     * Map to Array。
     * 
     * @param map
     * @return Object[] - 按key的自然顺序排序后的值。
     */
    public static Object[] toArray(Map map) {
        if (null == map) {
            throw new IllegalArgumentException("input map is null!");
        }

        // Arrays.sort uses natural ordering, so keys must be non-null and mutually Comparable, or
        // the sort throws.
        Object[] keys = map.keySet().toArray();
        Arrays.sort(keys);
        Object[] values = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = map.get(keys[i]);
        }
        return values;
    }

    /**
     * Map to List。
     * 
     * @param map
     * @return List - 按key的自然顺序排序后的值。
     */
    public static List toList(Map map) {
        // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(toArray(map));
    }

    /**
     * 用来处理pathKey中第一个pathElement为item1[item2]形式的情况。<br>
     * 将这样的pathElement替换成正确的pathKey。<br>
     * <br>
     * 处理规则：<br>
     * 1. 如果不是以item1[item2]这样的形式，则返回原值； e.g. item1.item2或item1<br>
     * <br>
     * 替换的方法为：<br>
     * item1[item2]替换成item1.item2<br>
     * 
     * @param pathKey
     * @return 相当pathKey；
     * @throws IllegalArgumentException 如果格式有问题
     */
    private static String formatFirstPathElement(String pathKey) {
        // 1. 考察第一个以"."形式分割的元素；
        String pathElement = pathKey;
        // Only the segment before the first dot is examined, so "a[b.c]" yields the element "a[b",
        // which fails the closing-bracket check and throws.
        int index = pathKey.indexOf(".");
        if (-1 != index) {
            pathElement = pathKey.substring(0, index);
        }

        // 2. 判断其是否需要重新组装。
        int startIndex = pathElement.indexOf("[");
        if (-1 != startIndex) {
            // a. 获取这层map的pathElement;
            int endIndex = pathElement.length() - 1;
            // The bracket must close the element; "a[b]c" is rejected.
            if (']' != pathElement.charAt(endIndex)) {
                throw new IllegalArgumentException("pathElement format is wrong : " + pathElement);
            }

            // Rejects "a[]", where nothing lies between the brackets.
            if (endIndex == (startIndex + 1)) {
                throw new IllegalArgumentException(
                        "pathElement format is wrong! embed path in [] is null : " + pathElement);
            }

            String embedPathKey = pathElement.substring(startIndex + 1, endIndex).trim();
            // Rejects brackets that hold only whitespace, such as "a[ ]".
            if (0 == embedPathKey.length()) {
                throw new IllegalArgumentException(
                        "pathElement format is wrong! embed path in [] is null : " + pathElement);
            }

            String innerPathKey = pathElement.substring(0, startIndex).trim();

            StringBuffer sb = new StringBuffer();
            // With an empty prefix, as in "[x].y", the result is "x.y" with no leading dot.
            if (0 != innerPathKey.length()) {
                sb.append(innerPathKey);
                sb.append(".");
            }
            sb.append(embedPathKey);

            // The remainder is appended with its leading dot: "a[b].c" gives "a.b" plus ".c".
            if (-1 != index) {
                sb.append(pathKey.substring(index));
            }

            pathKey = sb.toString();
        }

        return pathKey;
    }

    /**
     * 打印一个Map的结构到System.out，如果Map中又有Map，将递归打印。
     * 
     * @param map - 待打印的Map数据
     * @throws IllegalArgumentException 如果指定的Map为Null
     */
    public static void printMap(Map map) {
        if (null == map) {
            throw new IllegalArgumentException("input map is null!");
        }

        printMap(map, System.out);
    }

    /**
     * 打印一个Map的结构到指定的流，如果Map中又有Map，将递归打印。
     * 
     * @param map - 待打印的Map数据
     * @param out - 输出流
     * @throws IllegalArgumentException 如果指定的Map或out为Null
     */
    public static void printMap(Map map, OutputStream out) {
        if (null == map) {
            throw new IllegalArgumentException("input map is null!");
        }
        if (null == out) {
            throw new IllegalArgumentException("input out is null!");
        }

        PrintStream ps = new PrintStream(out);
        ps.println("Map Struct:");
        // Layer 1 gives top-level entries one indentation step under the header line.
        printMap(map, ps, 1);
    }

    private static void printMap(Map map, PrintStream ps, int layer) {
        Object key = null;
        Object value = null;

        Set set = map.entrySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            key = entry.getKey();
            value = entry.getValue();

            printLayer(layer, ps);
            ps.print("\"" + key + "\" = ");
            // A null value prints the key with an empty right-hand side and is not recursed into.
            if (null == value) {
                ps.println();
                continue;
            }

            if (value instanceof Map) {
                // A nested map is marked "[Map]", and its entries follow one layer deeper.
                ps.println("[Map]");
                printMap((Map) value, ps, layer + 1);
            }
            else {
                ps.println(value.toString());
            }
        }
    }

    private static void printLayer(int layer, PrintStream ps) {
        // Layer 0 prints no prefix; the recursion starts at 1, so this only matters for direct
        // callers passing 0.
        if (0 == layer) {
            return;
        }

        // Each layer adds four spaces. Layer 2, for instance, prints eight spaces and "|" on one
        // line, then eight spaces and "+----" directly before the key.
        for (int i = 0; i < layer; i++) {
            ps.print("    ");
        }
        ps.println("|");
        for (int i = 0; i < layer; i++) {
            ps.print("    ");
        }
        ps.print("+----");
    }

}
