/*
 * Collects bytes in an array that grows on demand: each append first calls ensureCapacity and then
 * copies in, count marks how much of buf holds data, getByteAt and setByteAt only reach indexes
 * below count, and toBytes returns a copy trimmed to count.
 */
package com.renrarix.common.util;

import java.util.Arrays;

/**
 * 可自动扩容的字节缓冲区。
 */
public class ByteBuffer {

	private byte[] buf;

	private int count = 0;

	public ByteBuffer(int initialCapacity) {
		buf = new byte[initialCapacity];
	}

	public void append(byte b) {
		ensureCapacity(count + 1);
		buf[count++] = b;
	}

	public void append(byte[] bytes) {
		append(bytes, 0, bytes.length);
	}

	public void append(byte[] bytes, int offset, int length) {
		ensureCapacity(count + length);
		System.arraycopy(bytes, offset, buf, count, length);
		count += length;
	}

	public int size() {
		return count;
	}

	public byte getByteAt(int index) {
		checkIndex(index);
		return buf[index];
	}

	public void setByteAt(int index, byte b) {
		checkIndex(index);
		buf[index] = b;
	}

	/**
	 * @return 已写入数据的副本
	 */
	public byte[] toBytes() {
		return Arrays.copyOf(buf, count);
	}

	private void ensureCapacity(int minCapacity) {
		if (minCapacity > buf.length) {
			// Grows to at least double the current length, or straight to the needed size if that
			// is larger. For example, a full 8-byte buffer grows to 16 when given one more byte,
			// and to 28 when given 20 more bytes at once.
			buf = Arrays.copyOf(buf, Math.max(minCapacity, buf.length * 2));
		}
	}

	private void checkIndex(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException("index: " + index + ", size: " + count);
		}
	}
}
