/*
 * Converts a Map, including nested maps, lists, sets and leaf values, into an XML string and
 * rebuilds an equivalent Map from that string. On the write side, serialize wraps mapToString in a
 * map-message root element. mapToString, listToString and setToString tag each value with a short
 * type code from getType and take its text from getObjectString, which recurses back into them for
 * nested containers. Other Serializable values become hex-encoded Java serialization bytes. On the
 * read side, deserialize runs XMLParser, a SAX handler that tracks open containers and pending
 * entries on stacks. The type codes written must match the ones accepted by isMap, isList, isSet,
 * the create methods and getValue.
 */
package com.renrarix.common.map.serializer;

import com.bosent.base.util.Debug;
import com.bosent.base.util.ObjectInputStream;
import com.bosent.entity.GenericDelegator;
import com.bosent.entity.GenericEntity;
import com.bosent.entity.GenericPK;
import com.bosent.entity.GenericValue;
import com.renrarix.common.multilang.MultiLanguageResourceBundle;
import com.renrarix.common.util.CodeUtil;
import com.renrarix.common.util.ExceptionUtil;
import com.renrarix.common.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import javolution.util.FastList;
import javolution.util.FastMap;
import javolution.util.FastSet;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * xml serializer for javaBean,collection,map
 */
public class MapXmlSerializer {
  /**
   * The parser acts only on M, e, L, l, S and s elements, so this root name is written but never
   * checked when reading.
   */
  public static final String ROOT = "map-message";
  /**
   * Keyed by exact runtime class, because getType looks up obj.getClass(), so a subclass of a
   * listed class is not found here and falls through to the interface checks. The codes live only
   * in t attributes, so codes such as "l" (Long) and "s" (Short) never clash with the element
   * names l and s.
   */
  private static Map<Class, String> classTypeMap = new HashMap<Class, String>(64);

  /**
   * Log tag passed to Debug when getBytes, parseLocale or getObject log a problem.
   */
  public static final String module = MapXmlSerializer.class.getName();

  private static final String splitmark = "@#@";

  /**
   * A value of type "O" is read only when every class in it is the JDK's own, unless the JVM has a
   * serial filter of its own (jdk.serialFilter), which then decides.
   */
  static final ObjectInputFilter JDK_CLASSES_ONLY = ObjectInputFilter.Config.createFilter("java.**;!*");

  static {
    // Each code both marks the value's class in the XML and tells the reader which concrete class
    // to rebuild.
    classTypeMap.put(String.class, "S");
    classTypeMap.put(Double.class, "d");
    classTypeMap.put(Long.class, "l");
    classTypeMap.put(Float.class, "f");
    classTypeMap.put(Integer.class, "i");
    classTypeMap.put(Short.class, "s");
    classTypeMap.put(Byte.class, "b");
    classTypeMap.put(byte[].class, "B");
    classTypeMap.put(Boolean.class, "o");
    classTypeMap.put(BigDecimal.class, "D");
    classTypeMap.put(String[].class, "SS");
    classTypeMap.put(Locale.class, "LC");

    // Timestamp and java.util.Date are written as epoch milliseconds, and java.sql.Date and Time
    // as their toString text.
    classTypeMap.put(Timestamp.class, "T");
    classTypeMap.put(Date.class, "dt");
    classTypeMap.put(Time.class, "tm");
    classTypeMap.put(java.util.Date.class, "ud");

    // GenericPK and GenericValue also get an e attribute holding the entity name, which createMap
    // needs to rebuild them.
    classTypeMap.put(HashMap.class, "HM");
    classTypeMap.put(GenericPK.class, "PK");
    classTypeMap.put(GenericValue.class, "V");
    classTypeMap.put(Properties.class, "P");
    classTypeMap.put(Hashtable.class, "HT");
    classTypeMap.put(TreeMap.class, "TM");
    classTypeMap.put(FastMap.class, "FM");

    classTypeMap.put(ArrayList.class, "AL");
    classTypeMap.put(LinkedList.class, "LL");
    classTypeMap.put(Stack.class, "SK");
    classTypeMap.put(Vector.class, "VC");
    classTypeMap.put(FastList.class, "FL");

    classTypeMap.put(TreeSet.class, "TS");
    classTypeMap.put(HashSet.class, "HS");
    classTypeMap.put(FastSet.class, "FS");
  }

  /**
   * Only static methods are offered, so no instances are made.
   */
  private MapXmlSerializer() {
  }

  /**
   * @param xml The xml for the Map.
   * @return The extracted map
   */
  public static Map deserialize(String xml) {
    // With no delegator, PK and V maps come back as plain HashMaps.
    return deserialize(xml, null);
  }

  /**
   * @param xml       The xml for the Map.
   * @param delegator The delegator
   * @return The extracted map
   */
  public static Map deserialize(String xml, GenericDelegator delegator) {
    // Null or empty input is rejected before any parser is built.
    if(xml == null || xml.length() == 0)
      throw new IllegalArgumentException("no bytes for deserialize");
    try {
      // All parsing happens inside the constructor, so the result is ready as soon as it returns.
      XMLParser handler = new XMLParser(xml, delegator);
      return handler.getParseredMap();
    } catch(Exception ex) {
      // Any parser, format or conversion failure is passed to ExceptionUtil.throwActualException.
      // The null below is returned only if that call returns normally.
      ExceptionUtil.throwActualException(ex);
    }
    return null;
  }

  /**
   * @param map The map.
   * @return The String of xml
   */
  public static String serialize(Map map) {
    // A null map is rejected with a localized message built from the "parameter.null" resource
    // key.
    if(map == null) {
      throw new IllegalArgumentException(MultiLanguageResourceBundle.getInstance().getString("parameter.null", new String[]{"map"}));
    }
    StringBuffer buff = new StringBuffer(1024 * 10);
    buff.append("<");
    buff.append(ROOT);
    buff.append(">");
    buff.append(mapToString(map));
    buff.append("</");
    buff.append(ROOT);
    buff.append(">");
    return buff.toString();
  }

  /**
   * Tries the exact-class table first, then Map, List, Set and Serializable, in that order.
   * Because of this order, a Serializable map that is not in the table is written as a generic "M"
   * container rather than as a blob. For example, a LinkedHashMap gets "M" and is read back as a
   * HashMap. A value that is none of these is rejected.
   */
  private static String getType(Object obj) {
    String type = classTypeMap.get(obj.getClass());
    if(type == null) {
      if(obj instanceof Map) {
        return "M";
      }
      if(obj instanceof List) {
        return "L";
      }
      if(obj instanceof Set) {
        return "ST";
      }
      if(obj instanceof Serializable) {
        return "O";
      }
      throw new IllegalArgumentException("unsupport type : " + obj.getClass());
    }
    return type;
  }


  /**
   * Produces the text content for a non-null value. Callers write null and "" without content, so
   * those cases rarely reach here. The instanceof order matters for dates: Timestamp,
   * java.sql.Date and Time all extend java.util.Date, so they must be tested before the
   * java.util.Date branch.
   */
  private static String getObjectString(Object o) {
    String strValue = null;
    if(o instanceof String) {
      // Non-empty strings are escaped through StringUtil.formatXmlValue so they can sit inside
      // element content.
      if("".equals(o))
        strValue = (String) o;
      else
        strValue = StringUtil.formatXmlValue((String) o);
    } else if(o instanceof Double) {
      strValue = o.toString();
    } else if(o instanceof Long) {
      strValue = o.toString();
    } else if(o instanceof Float) {
      strValue = o.toString();
    } else if(o instanceof Integer) {
      strValue = o.toString();
    } else if(o instanceof Short) {
      strValue = o.toString();
    } else if(o instanceof Byte) {
      strValue = o.toString();
    } else if(o instanceof byte[]) {
      // A byte array is written as hex text. getValue turns missing content back into an empty
      // array.
      strValue = new String(CodeUtil.BytetoHex((byte[]) o));
    } else if(o instanceof Boolean) {
      strValue = o.toString();
    } else if(o instanceof BigDecimal) {
      strValue = o.toString();
    } else if(o instanceof Locale) {
      strValue = o.toString();
    } else if(o instanceof String[]) {
      StringBuffer buff = new StringBuffer(1024);
      String[] arr = (String[]) o;
      // The counter is advanced inside the body so the separator is written only between elements,
      // giving "a@#@b" for {"a","b"}. String.valueOf turns a null element into the text "null",
      // which is read back as that string.
      for(int i = 0; i < arr.length; ) {
        buff.append(StringUtil.formatXmlValue(String.valueOf(arr[i])));
        i++;
        if(i < arr.length)
          buff.append(splitmark);
      }
      strValue = buff.toString();
    } else if(o instanceof Timestamp) {
      // Written as milliseconds so getValue can rebuild it with new
      // Timestamp(Long.parseLong(...)).
      strValue = Long.toString(((Timestamp) o).getTime());
    } else if(o instanceof Date) {
      // java.sql.Date.toString gives yyyy-mm-dd and Time.toString gives hh:mm:ss, which are the
      // forms the valueOf calls in getValue parse.
      strValue = o.toString();
    } else if(o instanceof Time) {
      strValue = o.toString();
    } else if(o instanceof java.util.Date) {
      strValue = Long.toString(((java.util.Date) o).getTime());
    } else if(o instanceof Map) {
      // Nested containers are written inline as child elements, not as escaped text. The parser's
      // stacks unwind this nesting.
      strValue = mapToString((Map) o);
    } else if(o instanceof List) {
      strValue = listToString((List) o);
    } else if(o instanceof Set) {
      strValue = setToString((Set) o);
    } else if(o instanceof Serializable) {
      // getBytes logs and returns null on an IOException, so the check below turns that failure
      // into an exception.
      byte[] objBytes = getBytes(o);
      if(objBytes == null) {
        throw new IllegalArgumentException("Cannot serialize value of class " + o.getClass().getName());
      }
      strValue = new String(CodeUtil.BytetoHex(objBytes));
    } else {
      throw new IllegalArgumentException("unsupport type " + o.getClass());
    }

    return strValue;
  }

  /**
   * Writes <M t="code">, then one e element per entry, then </M>. For example, a HashMap {"a"=1}
   * becomes <M t="HM"><e k="a" t="i">1</e></M>.
   */
  private static String mapToString(Map map) {
    StringBuffer buff = new StringBuffer(1024 * 10);
    buff.append("<M t=\"");
    String mapType = getType(map);
    buff.append(mapType);
    // Only entity maps carry the e attribute. createMap uses it with the delegator to rebuild the
    // entity.
    if("PK".equals(mapType) || "V".equals(mapType)) {
      GenericEntity entity = (GenericEntity) map;
      buff.append("\" e=\"");
      buff.append(entity.getEntityName());
    }
    buff.append("\">");
    Map.Entry<String, Object> en = null;
    String key = null;
    Object o = null;
    String type = null;
    // Keys are typed as String through the generic cast, so a non-String key fails on the implicit
    // cast when it is read from the entry.
    Iterator it = map.entrySet().iterator();
    while(it.hasNext()) {
      en = (Map.Entry<String, Object>) it.next();
      key = en.getKey();
      o = en.getValue();
      // A null value is written with no t attribute. The reader sees a null type and stores null.
      if(o == null) {
        buff.append("<e k=\"");
        buff.append(StringUtil.formatXmlValue(String.valueOf(key)));
        buff.append("\"/>");
        continue;
      }
      type = getType(o);
      buff.append("<e k=\"");
      buff.append(StringUtil.formatXmlValue(String.valueOf(key)));
      buff.append("\" t=\"");
      buff.append(type);
      // An empty string is marked b="1" and written with no content. Without the marker, empty
      // content would leave elementValue null, and the reader could not tell it apart from null.
      if("".equals(o)) {
        buff.append("\" b=\"1\"/>");
        continue;
      }
      // Blob values also record their class name in a c attribute. getValue rebuilds the object
      // from the bytes alone.
      if("O".equals(type)) {
        buff.append("\" c=\"");
        buff.append(o.getClass().getName());
      }
      buff.append("\">");
      buff.append(getObjectString(o));
      buff.append("</e>");
    }
    buff.append("</M>");
    return buff.toString();
  }

  /**
   * Same layout as mapToString, but with l elements and no keys. Element order follows the list's
   * iteration order.
   */
  private static String listToString(List list) {
    StringBuffer buff = new StringBuffer(1024 * 10);
    buff.append("<L t=\"");
    buff.append(getType(list));
    buff.append("\">");
    String type = null;
    for(Object o : list) {
      if(o == null) {
        buff.append("<l/>");
        continue;
      }
      type = getType(o);
      buff.append("<l t=\"");
      buff.append(type);
      if("".equals(o)) {
        buff.append("\" b=\"1\"/>");
        continue;
      }
      if("O".equals(type)) {
        buff.append("\" c=\"");
        buff.append(o.getClass().getName());
      }
      buff.append("\">");
      buff.append(getObjectString(o));
      buff.append("</l>");
    }
    buff.append("</L>");
    return buff.toString();
  }

  /**
   * Same layout with s elements. Element order follows the set's iteration, and a TreeSet re-sorts
   * by natural order when it is rebuilt.
   */
  private static String setToString(Set set) {
    StringBuffer buff = new StringBuffer(1024 * 10);
    buff.append("<S t=\"");
    buff.append(getType(set));
    buff.append("\">");
    String type = null;
    for(Object o : set) {
      if(o == null) {
        buff.append("<s/>");
        continue;
      }
      type = getType(o);
      buff.append("<s t=\"");
      buff.append(type);
      if("".equals(o)) {
        buff.append("\" b=\"1\"/>");
        continue;
      }
      if("O".equals(type)) {
        buff.append("\" c=\"");
        buff.append(o.getClass().getName());
      }
      buff.append("\">");
      buff.append(getObjectString(o));
      buff.append("</s>");
    }
    buff.append("</S>");
    return buff.toString();
  }

  /**
   * @param obj The obj.
   * @return byte[]
   */
  public static byte[] getBytes(Object obj) {
    ByteArrayOutputStream bos = null;
    ObjectOutputStream oos = null;
    byte[] data = null;
    try {
      bos = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(bos);
      oos.writeObject(obj);
      data = bos.toByteArray();
    } catch(IOException e) {
      Debug.logError(e, module);
    } finally {
      try {
        if(oos != null) {
          oos.flush();
          oos.close();
        }
        if(bos != null)
          bos.close();
      } catch(IOException e1) {
        Debug.logError(e1, module);
      }
    }
    return data;
  }

  /**
   * Holds the attributes of an open e, l or s element until its end tag, when the value is stored.
   * The blank flag records b="1".
   */
  private static class E {
    private String key;
    private String type;
    private boolean blank = false;

    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public boolean isBlank() {
      return blank;
    }

    public void setBlank(boolean blank) {
      this.blank = blank;
    }
  }

  /**
   * Every M, L and S start tag pushes its new container onto both the Self and the Other stack of
   * its kind. The Self stack's top is the container that entries are currently added to, and a
   * container's own end tag pops it from Self. The enclosing e, l or s end tag then pops it from
   * Other and adds it to the parent. This works because any container nested deeper has already
   * been taken off Other by its own entry, so Other's top is the one just closed.
   */
  private static class XMLParser extends DefaultHandler {
    private Map parseredMap;
    private Stack mapStackForOther = new Stack();
    private Stack mapStackForSelf = new Stack();
    private Stack listStackForOther = new Stack();
    private Stack listStackForSelf = new Stack();
    private Stack setStackForOther = new Stack();
    private Stack setStackForSelf = new Stack();
    private Stack entryStack = new Stack();
    private Stack elementStack = new Stack();
    private Stack setElementStack = new Stack();
    /**
     * Collects the text of the current element. It is reset at every start and end tag, so a leaf
     * value's text holds only its own content.
     */
    private String elementValue = null;
    private GenericDelegator delegator = null;

    public Map getParseredMap() {
      return parseredMap;
    }

    public XMLParser(String xml, GenericDelegator delegate) throws ParserConfigurationException, SAXException, IOException {
      this.delegator = delegate;
      SAXParserFactoryImpl saxParserFactory = new SAXParserFactoryImpl();
      // serialize() never writes a DOCTYPE; rejecting it blocks external entities
      saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // Parsing reads from a StringReader, so no byte encoding is involved. Callbacks run before
      // the constructor returns.
      SAXParser saxParser = saxParserFactory.newSAXParser();
      InputSource source = new InputSource();
      source.setCharacterStream(new StringReader(xml));
      saxParser.parse(source, this);
    }

    /**
     * SAX may deliver one text node across several calls, so the chunks are concatenated.
     */
    public void characters(char[] ch, int start, int length) {
      if(elementValue == null) {
        elementValue = new String(ch, start, length);
      } else {
        elementValue = elementValue + new String(ch, start, length);
      }
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
      elementValue = null;
      String elementName = qName;
      if("M".equals(elementName)) {
        String type = attrs.getValue("t");
        String entityName = attrs.getValue("e");
        Map map = createMap(type, entityName);
        mapStackForOther.push(map);
        mapStackForSelf.push(map);
      } else if("e".equals(elementName)) {
        String entryKey = attrs.getValue("k");
        // An entry without a non-empty k attribute is rejected.
        if(entryKey == null || entryKey.length() < 1)
          throw new IllegalArgumentException("key not set!");
        String entryType = attrs.getValue("t");
        E e = new E();
        e.setKey(entryKey);
        e.setType(entryType);
        // Clearing the type sends a blank entry down endElement's null-type branch, where blank
        // selects "" over null.
        if("1".equals(attrs.getValue("b"))) {
          e.setBlank(true);
          e.setType(null);
        } else
          e.setBlank(false);
        entryStack.push(e);
      } else if("L".equals(elementName)) {
        String type = attrs.getValue("t");
        List list = createList(type);
        listStackForOther.push(list);
        listStackForSelf.push(list);
      } else if("l".equals(elementName)) {
        String elementType = attrs.getValue("t");
        E e = new E();
        e.setType(elementType);
        // For list and set elements the type is kept, but endElement checks isBlank before looking
        // at the type.
        if("1".equals(attrs.getValue("b")))
          e.setBlank(true);
        else
          e.setBlank(false);
        elementStack.push(e);
      } else if("S".equals(elementName)) {
        String type = attrs.getValue("t");
        Set set = createSet(type);
        setStackForOther.push(set);
        setStackForSelf.push(set);
      } else if("s".equals(elementName)) {
        String elementType = attrs.getValue("t");
        E e = new E();
        e.setType(elementType);
        if("1".equals(attrs.getValue("b")))
          e.setBlank(true);
        else
          e.setBlank(false);
        setElementStack.push(e);
      }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      String elementName = qName;
      if("e".equals(elementName)) {
        // lastElement reads the map being filled without popping it, because more entries may
        // follow.
        Map map = (Map) mapStackForSelf.lastElement();
        E e = (E) entryStack.pop();
        String entryKey = e.getKey();
        String entryType = e.getType();
        if(entryType == null) {
          if(e.isBlank())
            map.put(entryKey, "");
          else
            map.put(entryKey, null);
        } else if(isMap(entryType)) {
          map.put(entryKey, mapStackForOther.pop());
        } else if(isList(entryType)) {
          map.put(entryKey, listStackForOther.pop());
        } else if(isSet(entryType)) {
          map.put(entryKey, setStackForOther.pop());
        } else {
          // Leaf values are converted from the collected text. elementValue is null when the
          // element had no content.
          map.put(entryKey, this.getValue(entryType, elementValue));
        }
        entryKey = null;
        entryType = null;
      } else if("l".equals(elementName)) {
        List list = (List) listStackForSelf.lastElement();
        E e = (E) elementStack.pop();
        String elementType = e.getType();
        if(elementType == null || e.isBlank()) {
          if(e.isBlank())
            list.add("");
          else
            list.add(null);
        } else if(isMap(elementType)) {
          list.add(mapStackForOther.pop());
        } else if(isList(elementType)) {
          list.add(listStackForOther.pop());
        } else if(isSet(elementType)) {
          list.add(setStackForOther.pop());
        } else {
          list.add(this.getValue(elementType, elementValue));
        }
        elementType = null;
      } else if("s".equals(elementName)) {
        Set set = (Set) setStackForSelf.lastElement();
        E e = (E) setElementStack.pop();
        String elementType = e.getType();
        if(elementType == null || e.isBlank()) {
          if(e.isBlank())
            set.add("");
          else
            set.add(null);
        } else if(isMap(elementType)) {
          set.add(mapStackForOther.pop());
        } else if(isList(elementType)) {
          set.add(listStackForOther.pop());
        } else if(isSet(elementType)) {
          set.add(setStackForOther.pop());
        } else {
          set.add(this.getValue(elementType, elementValue));
        }
        elementType = null;
      } else if("S".equals(elementName)) {
        // Popping from Self ends additions to this set. It stays on setStackForOther until the
        // enclosing entry takes it.
        setStackForSelf.pop();
      } else if("L".equals(elementName)) {
        listStackForSelf.pop();
      } else if("M".equals(elementName)) {
        // Each closing M overwrites the result. The root M closes last, so the final value is the
        // outermost map.
        parseredMap = (Map) mapStackForSelf.pop();
      }
      elementValue = null;
    }

    /**
     * Accepts the exact-class map codes plus the generic "M" that getType gives to other maps.
     */
    public boolean isMap(String type) {
      if("HM".equals(type) || "PK".equals(type) || "V".equals(type) || "FM".equals(type)
              || "HT".equals(type) || "P".equals(type) || "TM".equals(type) || "M".equals(type)) {
        return true;
      }
      return false;
    }

    /**
     * PK and V need both the delegator and the entity name from the e attribute. Without a
     * delegator they fall back to a HashMap that holds the same entries. An unknown code is
     * rejected.
     */
    public Map createMap(String type, String entityName) {
      Map map = null;
      if("HM".equals(type)) {
        map = new HashMap(32);
      } else if("PK".equals(type)) {
        if(delegator != null)
          map = GenericPK.create(delegator.getModelEntity(entityName));
        else
          map = new HashMap(32);
      } else if("V".equals(type)) {
        if(delegator != null)
          map = GenericValue.create(delegator.getModelEntity(entityName));
        else
          map = new HashMap(32);
      } else if("FM".equals(type)) {
        map = FastMap.newInstance();
      } else if("P".equals(type)) {
        map = new Properties();
      } else if("HT".equals(type)) {
        map = new Hashtable();
      } else if("TM".equals(type)) {
        map = new TreeMap();
      } else if("M".equals(type)) {
        map = new HashMap(32);
      } else
        throw new IllegalArgumentException("error Map type for '" + type + "'");
      return map;
    }

    /**
     * Accepts the exact-class set codes plus the generic "ST".
     */
    public boolean isSet(String type) {
      if("HS".equals(type) || "FS".equals(type) || "TS".equals(type) || "ST".equals(type))
        return true;
      return false;
    }

    public Set createSet(String type) {
      Set set = null;
      if("HS".equals(type)) {
        set = new HashSet(32);
      } else if("FS".equals(type)) {
        set = FastSet.newInstance();
      } else if("TS".equals(type)) {
        set = new TreeSet();
      } else if("ST".equals(type)) {
        set = new HashSet(32);
      } else
        throw new IllegalArgumentException("error Set type for '" + type + "'");
      return set;
    }

    /**
     * Accepts the exact-class list codes plus the generic "L".
     */
    public boolean isList(String type) {
      if("AL".equals(type) || "FL".equals(type) || "LL".equals(type) || "SK".equals(type) || "VC".equals(type) || "L".equals(type))
        return true;
      return false;
    }

    public List createList(String type) {
      List list = null;
      if("AL".equals(type)) {
        list = new ArrayList(32);
      } else if("FL".equals(type)) {
        list = FastList.newInstance();
      } else if("LL".equals(type)) {
        list = new LinkedList();
      } else if("SK".equals(type)) {
        list = new Stack();
      } else if("VC".equals(type)) {
        list = new Vector(32);
      } else if("L".equals(type)) {
        list = new ArrayList(32);
      } else
        throw new IllegalArgumentException("error List type for '" + type + "'");
      return list;

    }


    /**
     * Dispatches on the type code and parses the text with the matching valueOf or constructor, so
     * malformed text throws from that parser. Here "l" means Long and "s" means Short, unrelated
     * to the element names.
     */
    public Object getValue(String type, String str) {
      if("S".equals(type)) {
        return str;
      }
      if("d".equals(type)) {
        return Double.valueOf(str);
      }
      if("l".equals(type)) {
        return Long.valueOf(str);
      }
      if("f".equals(type)) {
        return Float.valueOf(str);
      }
      if("i".equals(type)) {
        return Integer.valueOf(str);
      }
      if("s".equals(type)) {
        return Short.valueOf(str);
      }
      if("b".equals(type)) {
        return Byte.valueOf(str);
      }
      if("B".equals(type)) {
        // an empty byte array is written without any text content
        if(str == null) {
          return new byte[0];
        } else {
          return CodeUtil.HextoByte(str);
        }
      }
      if("o".equals(type)) {
        return Boolean.valueOf(str);
      }
      if("D".equals(type)) {
        return new BigDecimal(str);
      }
      if("LC".equals(type)) {
        return parseLocale(str);
      }
      if("SS".equals(type)) {
        // an empty String array is written without any text content, like an empty byte array
        return str == null ? new String[0] : str.split(splitmark, -1);
      }
      if("T".equals(type)) {
        // The text is the millisecond count written by getObjectString.
        return new Timestamp(Long.parseLong(str));
      }
      if("ud".equals(type)) {
        return new java.util.Date(Long.parseLong(str));
      }
      if("dt".equals(type)) {
        return Date.valueOf(str);
      }
      if("tm".equals(type)) {
        return Time.valueOf(str);
      }
      if("O".equals(type)) {
        // Blob text is decoded from hex and read back through getObject, under its class filter.
        byte[] data = CodeUtil.HextoByte(str);
        return getObject(data);
      }
      throw new IllegalArgumentException("error type for '" + type + "'");
    }
  }

  /**
   * Accepts forms by length: 2 means a language only ("en"). 5 means language and country
   * ("en_US"), where the character at index 2 is skipped. More than 6 adds a variant from index 6
   * on ("en_US_POSIX" gives en, US, POSIX). Null, empty and lengths 1, 3, 4 and 6 give null, and
   * lengths 1, 3, 4 and 6 are also logged.
   */
  public static Locale parseLocale(String localeString) {
    if(localeString == null)
      return null;
    if(localeString.length() == 0)
      return null;
    Locale locale = null;
    if(localeString.length() == 2) {
      locale = new Locale(localeString);
    } else if(localeString.length() == 5) {
      String language = localeString.substring(0, 2);
      String country = localeString.substring(3, 5);
      locale = new Locale(language, country);
    } else if(localeString.length() > 6) {
      String language = localeString.substring(0, 2);
      String country = localeString.substring(3, 5);
      String extension = localeString.substring(6);
      locale = new Locale(language, country, extension);
    } else {
      Debug.logWarning("Do not know what to do with the localeString [" + localeString + "], should be length 2, 5, or greater than 6, returning null", module);
    }
    return locale;
  }

  /**
   * Reads one object from the bytes using the thread's context class loader.
   * ClassNotFoundException and IOException go to ExceptionUtil.throwActualException. Closing
   * happens in the finally block.
   */
  public static Object getObject(byte[] bytes) {
    ByteArrayInputStream bis = null;
    ObjectInputStream ois = null;
    Object obj = null;
    try {
      bis = new ByteArrayInputStream(bytes);
      ois = new ObjectInputStream(bis, Thread.currentThread().getContextClassLoader());
      // JDK_CLASSES_ONLY is installed only when the stream has no filter yet, so a filter that is
      // already configured stays in effect.
      if(ois.getObjectInputFilter() == null)
        ois.setObjectInputFilter(JDK_CLASSES_ONLY);
      obj = ois.readObject();
    } catch(ClassNotFoundException e) {
      ExceptionUtil.throwActualException(e);
    } catch(IOException e) {
      ExceptionUtil.throwActualException(e);
    } finally {
      try {
        if(ois != null)
          ois.close();
        if(bis != null)
          bis.close();
      } catch(IOException e1) {
        Debug.logError(e1, module);
      }
    }
    return obj;
  }
}
