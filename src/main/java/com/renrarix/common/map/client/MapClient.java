/*
 * Sends a Map to a remote service over a fresh TCP socket and returns the reply as a Map. The
 * public send overloads all funnel into the five-argument send, which adds a serial number to the
 * map, serializes it to XML and encodes it. sendRequest then frames the bytes with MapProtocol,
 * reads and decodes the reply, and the outer send deserializes it. When call recording is on, the
 * BusinessContext and its SocketCall are held in fields so both methods can log timings, request
 * and response text, and exceptions. Failures are reported as ConnectException, SendException or
 * ReceiveException depending on the stage reached.
 */
package com.renrarix.common.map.client;

import com.cmbc.corebank.exception.BusinessContext;
import com.cmbc.corebank.exception.socket.SocketCall;
import com.renrarix.common.map.serializer.MapXmlSerializer;
import com.renrarix.common.multilang.MultiLanguageResourceBundle;
import com.renrarix.common.net.exception.ConnectException;
import com.renrarix.common.net.exception.ReceiveException;
import com.renrarix.common.net.exception.SendException;
import com.renrarix.common.util.ExceptionUtil;
import com.renrarix.common.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Map客户端
 * 
 * 
 */
public class MapClient {
	private String ip = null;

	private int port;

	private int timeout = 30000;

	private Logger logger = null;

	/**
	 * Static, so one setting turns debug logging and timing on or off for every client in the JVM.
	 */
	private static boolean DEBUG = false;

	/**
	 * The three-argument send passes this value as recordCall, so it decides whether calls are
	 * recorded in the BusinessContext.
	 */
	private boolean useException = true;
	
	private BusinessContext context;
	
	private SocketCall call;

	private static final String EXTERNALSERIALNUM = "EXTERNALSERIALNUM";
	
	/**
	 * Values for the step variable in sendRequest, used to choose which exception type wraps an
	 * IOException.
	 */
	private static final int STEP_CONN=1;
	private static final int STEP_SEND=2;
	private static final int STEP_RECV=3;

	/**
	 * 构造方法
	 */
	public MapClient() {
	}

	/**
	 * 构造方法
	 * 
	 * @param ip
	 * @param port
	 * @param timeout
	 */
	public MapClient(String ip, int port, int timeout) {
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
	}

	/**
	 * @return Returns the ip.
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @param ip
	 *            The ip to set.
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @return Returns the port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            The port to set.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return Returns the timeout.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout
	 *            The timeout to set (ms). A value of 0 or less uses 30000 ms.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public boolean isUseException() {
		return useException;
	}

	public void setUseException(boolean useException) {
		this.useException = useException;
	}

	/**
	 * 发送Map
	 * 
	 * @param map
	 * @return
	 */
	public Map send(Map map) {
		return send(map, false);
	}

	/**
	 * 发送Map
	 * 
	 * @param map
	 * @param noResponse
	 *            是否不需返回Servicer的返回
	 * @return
	 */
	public Map send(Map map, boolean noResponse) {
		return send(map, noResponse, null);
	}

	/**
	 * The timeout is written to the field rather than passed along, so later calls on this client
	 * keep using it.
	 */
	public Map send(Map map, boolean noResponse, String charset, int timeout) {
		this.timeout = timeout;
		return send(map, noResponse, charset);
	}

	public Map send(Map map, boolean noResponse, int timeout) {
		return send(map, noResponse, null, timeout);
	}

	/**
	 * 发送Map
	 * 
	 * @param map
	 * @param noResponse
	 *            是否不需返回Servicer的返回
	 * @param charset
	 *            字符集
	 * @return
	 */
	public Map send(Map map, boolean noResponse, String charset) {
		// serialNum is null here, so a recorded call uses the SocketCall's transaction id as the
		// serial number, and an unrecorded call stores null under the key.
		return send(map, noResponse, charset, null ,useException);
	}
	/**
	 * The key EXTERNALSERIALNUM is reserved for the serial number: it is put into the map for the
	 * request and taken out again, so the same map can be sent again. When recordCall is true, the
	 * context and call are stored in fields, so one client must not be shared across threads.
	 */
	public Map send(Map map, boolean noResponse, String charset, String serialNum,boolean recordCall) {
		if (null == map) {
			throw new IllegalArgumentException("map is null");
		}
		// A caller's own value under this key would be overwritten and then removed by the finally
		// block below, so it is refused up front.
		if(map.containsKey(EXTERNALSERIALNUM)){
			throw new RuntimeException(EXTERNALSERIALNUM+" is keyword!");
		}
		if(recordCall){
			// These must be set before the try block, because both the catch blocks and
			// sendRequest use call and context.
			context = BusinessContext.currentContext();
			call = context.push(ip, port);
		}
		String request=null;
		byte[] bytes=null;
		try{
			if(null==serialNum && recordCall){
				map.put(EXTERNALSERIALNUM,call.getTransactionId());
			}else{
				map.put(EXTERNALSERIALNUM,serialNum);
			}
			request = MapXmlSerializer.serialize(map);
			if (DEBUG) {
				log("request Map:\n" + StringUtil.formatXmlString(request));
			}
			if (null != charset) {
				try {
					bytes = request.getBytes(charset);
				} catch (UnsupportedEncodingException e) {
					ExceptionUtil.throwActualException(e);
				}
			}else{
				// With no charset the platform default is used, so both ends must share that
				// default.
				bytes = request.getBytes();
			}
		}catch(Exception e){
			if(recordCall){
				if(null!=request){
					call.setRequestChars(request);
				}
				context.push(e);
			}
			throw new SendException(MultiLanguageResourceBundle.getInstance().getString(
					"MapClient.prepareSendRequest.error", new String[] { e.getMessage() }), e);
		}finally{
			// Runs on success and failure alike, so the caller's map never keeps the serial
			// number.
			map.remove(EXTERNALSERIALNUM);
		}
		// Called outside the try, so connect, send and receive exceptions from sendRequest reach
		// the caller unchanged instead of being rewrapped.
		String response=sendRequest(request, bytes, charset, noResponse,recordCall);
		try {
			// With noResponse set, sendRequest never reads, response stays null, and null is
			// returned.
			if (noResponse) {
				return null;
			}
			if (DEBUG) {
				log("response Map:\n" + StringUtil.formatXmlString(response));
			}
			return MapXmlSerializer.deserialize(response);
		} catch (Exception e) {
			if(recordCall){
				if(null!=request){//在记录前设置，避免解析异常导致没有request发送
					call.setRequestChars(request);
				}
				if(null!=response){
					call.setResponseChars(response);
				}
				context.push(e);
			}
			throw new ReceiveException(MultiLanguageResourceBundle.getInstance().getString(
					"MapClient.deserializeResponse.error", new String[] { e.getMessage() }), e);
		}
	}

	/**
	 * 发送请求
	 * 
	 * @param request
	 * @param noResponse
	 *            是否不需返回Servicer的返回
	 * @return 返回Servicer的返回报文
	 */
	private String sendRequest(String request, byte[] bytes, String charset, boolean noResponse,boolean recordCall) {
		Socket socket = null;
		InputStream in = null;
		OutputStream out = null;
		// step is advanced before each stage. For example, a read timeout occurs after step
		// becomes STEP_RECV and is reported as a ReceiveException, while a refused connection
		// leaves step at STEP_CONN and becomes a ConnectException.
		int step=0;
		long start = 0;
		if (DEBUG) {
			start = System.currentTimeMillis();
		}
		String response=null;
		try {
			step=STEP_CONN;
			if(recordCall){
				call.setStartTime(new Date());
			}
			// A new connection is opened for every request, and this constructor connects with no
			// explicit connect timeout; the socket timeout below limits blocking reads only.
			socket = new Socket(ip, port);
			step=STEP_SEND;
			// Setting the timeout and opening the streams happen under STEP_SEND, so failures
			// there are reported as send errors.
			socket.setSoTimeout(timeout <= 0 ? 30 * 1000 : timeout);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			MapProtocol.send(out, bytes);
			step=STEP_RECV;
			if (!noResponse) {
				byte[] res_bytes=MapProtocol.receive(in);
				if (null != charset) {
					try {
						response = new String(res_bytes,charset);
					} catch (UnsupportedEncodingException e) {
						ExceptionUtil.throwActualException(e);
					}
				}else{
					response = new String(res_bytes);
				}

			}
			// End time is recorded here only on success; the catch block records it on failure.
			if(recordCall){
				call.setEndTime(new Date());
			}
		} catch (IOException e) {
			if (DEBUG) {
				log("communicate failed!", e);
			}
			if(recordCall){
				call.setEndTime(new Date());
				if(null!=request){
					call.setRequestChars(request);
				}
				if(null!=response){
					call.setResponseChars(response);
				}
				context.push(e);
			}
			if(STEP_CONN==step){
				throw new ConnectException(MultiLanguageResourceBundle
						.getInstance().getString("MapClient.connect"), e);
			}else if(STEP_SEND==step){
				throw new SendException(MultiLanguageResourceBundle
						.getInstance().getString("MapClient.send"), e);
			}else if(STEP_RECV==step){
				throw new ReceiveException(MultiLanguageResourceBundle
						.getInstance().getString("MapClient.receive"), e);
			}
		} finally {
			if (DEBUG) {
				long end = System.currentTimeMillis();
				log("communicate spend " + (end - start) + "ms.");
			}
			// Each close has its own try so a failure closing one stream does not stop the socket
			// from being closed.
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != socket) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}

	/**
	 * 打印日志信息
	 * 
	 * @param message
	 */
	private void log(String message) {
		log(message, null);
	}

	/**
	 * 打印日志信息
	 * 
	 * @param message
	 * @param e
	 */
	private void log(String message, Throwable e) {
		// Debug output goes to the logger if one is set, otherwise to standard output.
		if (!DEBUG) {
			return;
		}
		if (null != logger) {
			if (null != e) {
				logger.info(message, e);
			} else {
				logger.info(message);
			}
		} else {
			System.out.println(message);
			if (null != e) {
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * @return Returns the logger.
	 */
	public Logger getLogger() {
		return logger;
	}

	/**
	 * @param logger
	 *            The logger to set.
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @return Returns the dEBUG.
	 */
	public static boolean isDEBUG() {
		return DEBUG;
	}

	/**
	 * @param debug
	 *            The dEBUG to set.
	 */
	public static void setDEBUG(boolean debug) {
		DEBUG = debug;
	}

}
