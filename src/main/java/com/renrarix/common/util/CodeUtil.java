/*
 * Converts between raw bytes and their text form of two hex characters per byte, and renders bytes
 * as a hex dump. BytetoHex and HextoByte are other names for BCDtoASC and ASCtoBCD.
 */
package com.renrarix.common.util;

/**
 * 编码转换工具类(十六进制、BCD码)。
 */
public class CodeUtil {

	private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

	private CodeUtil() {
	}

	/**
	 * 字节数组转为十六进制字符(每字节两个ASCII字符)。
	 */
	public static byte[] BytetoHex(byte[] bytes) {
		return BCDtoASC(bytes, 0, bytes.length);
	}

	/**
	 * 十六进制字符串(大小写均可)还原为字节数组。
	 */
	public static byte[] HextoByte(String hex) {
		return ASCtoBCD(hex);
	}

	public static byte[] ASCtoBCD(String asc) {
		return ASCtoBCD(asc.getBytes());
	}

	/**
	 * ASCII数字压缩为BCD码，每字节两位；长度为奇数时左补'0'。
	 */
	public static byte[] ASCtoBCD(byte[] asc) {
		int pad = asc.length % 2;
		byte[] bcd = new byte[(asc.length + pad) / 2];
		for (int i = 0; i < bcd.length; i++) {
			// hi is the index of the high digit of output byte i. When the input length is odd,
			// the first byte's high digit is a '0' at index -1 that is never read. Example: "123"
			// gives pad 1, so i=0 combines 0 and '1' into 0x01, and i=1 combines '2' and '3' into
			// 0x23.
			int hi = 2 * i - pad;
			int high = hi < 0 ? 0 : Character.digit((char) asc[hi], 16);
			int low = Character.digit((char) asc[hi + 1], 16);
			bcd[i] = (byte) ((high << 4) | low);
		}
		return bcd;
	}

	public static byte[] BCDtoASC(byte[] bcd) {
		return BCDtoASC(bcd, 0, bcd.length);
	}

	/**
	 * BCD码展开为ASCII字符，每字节两位。
	 */
	public static byte[] BCDtoASC(byte[] bcd, int offset, int length) {
		byte[] asc = new byte[length * 2];
		for (int i = 0; i < length; i++) {
			// The mask after the shift drops the sign extension of negative bytes, so 0xAB (-85 as
			// a byte) gives 'A' then 'B'.
			asc[2 * i] = HEX_DIGITS[(bcd[offset + i] >> 4) & 0x0F];
			asc[2 * i + 1] = HEX_DIGITS[bcd[offset + i] & 0x0F];
		}
		return asc;
	}

	/**
	 * 字节数据的可读格式: 每行16字节，左为十六进制，右为可打印字符。
	 */
	public static String Bytes2FormattedText(byte[] bytes, int offset, int length) {
		String lineSeparator = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer(length * 4 + 16);
		// Each pass writes one row of 16 bytes, labelled by its position counted from offset (for
		// example 00000010: for the second row). A short last row is padded with spaces so its
		// text column lines up. Only bytes 0x20 to 0x7E show as themselves; all others show as
		// '.'.
		for (int line = 0; line < length; line += 16) {
			StringBuffer text = new StringBuffer(16);
			sb.append(String.format("%08X: ", line));
			for (int i = line; i < line + 16; i++) {
				if (i < length) {
					byte b = bytes[offset + i];
					sb.append(String.format("%02X ", b & 0xFF));
					text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(text);
			// A separator is written only between rows, so the result never ends in a line break.
			if (line + 16 < length) {
				sb.append(lineSeparator);
			}
		}
		return sb.toString();
	}
}
