/*
 * Small string helpers: today's date as yyyyMMdd, escaping of the five XML special characters, and
 * re-indenting XML text by passing it through an identity JAXP Transformer.
 */
package com.renrarix.common.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * 字符串相关的工具类。
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return 当天日期, yyyyMMdd
	 */
	public static String getDateString() {
		// The date comes from the default time zone. A new SimpleDateFormat is made on each call,
		// because one instance is not thread-safe to share.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/**
	 * 转义xml元素值中的特殊字符(& < > " ')。
	 */
	public static String formatXmlValue(String value) {
		StringBuffer sb = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Escaping happens in one pass over the raw text, so input that already holds &amp;
			// comes out as &amp;amp;.
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 将xml缩进排版，便于阅读。
	 */
	public static String formatXmlString(String xml) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This namespaced key sets the number of spaces per level, here 2, on transformers
			// that honour it; INDENT alone only turns on line breaks.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter writer = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// The return after this call is needed for the method to compile, because the compiler
			// cannot tell whether the call returns.
			ExceptionUtil.throwActualException(e);
			return null;
		}
	}
}
