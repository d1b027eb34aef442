/*
 * Frames messages as an 8-byte ASCII decimal length header, zero-padded on the left, followed by
 * exactly that many payload bytes. send writes the header and then the body. receive reads 8
 * header bytes, parses the length and reads exactly that many bytes.
 */
package com.renrarix.common.map.client;

import com.renrarix.common.util.CodeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Map通讯协议
 *
 */
public class MapProtocol {

	private static final int READ_CHUNK_SIZE = 8192;

	/**
	 * 发送数据
	 * @param out
	 * @param bytes 数据内容
	 * @throws IOException 
	 */
	public static void send(OutputStream out, byte[] bytes)
			throws IOException {
		// For a 345-byte body the header is the 8 bytes "00000345".
		byte[] lenBytes = intToAsc(bytes.length);
		out.write(lenBytes,0,lenBytes.length);
		out.write(bytes,0,bytes.length);
	}

	/**
	 * 接收数据
	 * @param in
	 * @return 数据内容
	 * @throws IOException 
	 */
	public static byte[] receive(InputStream in) throws IOException{
		byte[] lenBytes = null;
		byte[] bytes = null;
		int len = 0;
		// The header is always 8 bytes; a header that does not parse as a number raises
		// NumberFormatException from ascToInt.
		lenBytes = read(in, 8);
		len = ascToInt(lenBytes);
		bytes = read(in, len);
		return bytes;
	}
	
	/**
	 * 读取数据
	 * @param in
	 * @param len 读取长度
	 * @return 数据
	 * @throws IOException 
	 */
	private static byte[] read(InputStream in, int len) throws IOException{
		if(len<0){
			throw new IOException("Invalid message length: "+len);
		}
		// The buffer starts at no more than 8192 bytes and doubles, capped at len, as data
		// arrives. For len 20000 it grows 8192, 16384, 20000, so a large claimed length is not
		// allocated until the bytes arrive. The long cast keeps the doubling from overflowing int.
		byte[] bytes = new byte[Math.min(len, READ_CHUNK_SIZE)];
		int hasRead = 0;
		int rc;
		while(hasRead<len){
			if(hasRead==bytes.length){
				bytes = Arrays.copyOf(bytes, (int)Math.min((long)bytes.length*2, len));
			}
			rc=in.read(bytes,hasRead,bytes.length-hasRead);
			// read returns -1 when the peer has closed the stream before len bytes arrived; the
			// message includes what was read so far.
			if(rc<=0){
				throw new IOException("Read Socket Failed! " +
						"The Connection maybe closed by remote side! " +
						"rc="+rc+", hasRead="+hasRead+", needRead="+len +
						", hasReadMessage["+System.getProperty("line.separator")+
						CodeUtil.Bytes2FormattedText(bytes,0,hasRead)+System.getProperty("line.separator")+
						"]");
			}
			hasRead+=rc;
		}
		// The last growth is capped at len, so the returned array is exactly len bytes, and empty
		// when len is 0.
		return bytes;
	}
	
	/**
	 * 将字节数组转换成整数
	 * @param bytes 字节数组
	 * @return 整数
	 */
	private static int ascToInt(byte[] bytes){
		// trim lets a header padded with spaces parse as well as a zero-padded one.
		String s = new String(bytes).trim();
		int i = Integer.parseInt(s);
		return i;
	}
	
	/**
	 * 将整数转换成字节数组(报文内容长度标识域只有8byte)
	 * @param i 整数
	 * @return 字节数组
	 */

	private static byte[] intToAsc(int i){
		String s = String.valueOf(i);
		int hasLen=s.length();
		int needLen=8;
		// Eight digits allow body lengths up to 99999999; zeros are prepended until the string is
		// 8 characters long.
		int appendLen=needLen-hasLen;
		StringBuffer sb=new StringBuffer();
		for(int j=0;j<appendLen;j++){
			sb.append('0');
		}
		sb.append(s);
		return sb.toString().getBytes();
	}
}
