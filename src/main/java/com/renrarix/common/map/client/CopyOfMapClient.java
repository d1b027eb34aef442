/*
 * Sends a Map to a server over a plain TCP socket and returns the server's reply as a Map. Every
 * public send overload ends in send(map, oneWay, charset), which serializes the map to XML text,
 * encodes it to bytes, passes them to sendRequest, then decodes and deserializes the reply.
 * sendRequest opens a new socket for each call, writes one message and optionally reads one
 * through MapProtocol, and closes everything before returning. ip and port must be set, by
 * constructor or setters, before sending; DEBUG is static, so switching it affects every instance.
 */
package com.renrarix.common.map.client;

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
import java.util.Map;

import org.apache.log4j.Logger;

public class CopyOfMapClient {

    // 服务器地址
    private String ip = null;
    // 服务器端口
    private int port;
    // 通信超时时间
    private int timeout = 30000;
    // 日志
    private Logger logger = null;

    // 调试开关
    private static boolean DEBUG = false;

    // 发送阶段枚举
    private static final int STEP_CONN = 1;
    private static final int STEP_SEND = 2;
    private static final int STEP_RECV = 3;

    /**
     * Leaves ip null and port 0, so setIp and setPort must be called before send; timeout keeps
     * its 30000 ms default.
     */
    public CopyOfMapClient() {
    }

    /**
     * 构造函数
     * @param ip 服务器地址
     * @param port 服务器端口
     * @param timeout 通信超时时间
     */
    public CopyOfMapClient(String ip, int port, int timeout) {
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Map send(Map map) {
        return this.send(map, false, null);
    }

    public Map send(Map map, boolean oneWay) {
        return this.send(map, oneWay, null);
    }

    /**
     * Stores timeout on the instance before sending, so it also applies to every later send on
     * this client, not only this one.
     */
    public Map send(Map map, boolean oneWay, String charset, int timeout) {
        this.timeout = timeout;
        return this.send(map, oneWay, charset);
    }

    public Map send(Map map, boolean oneWay, int timeout) {
        return this.send(map, oneWay, null, timeout);
    }

    /**
     * Throws IllegalArgumentException for a null map. Serialization or encoding failures become
     * SendException, socket errors from sendRequest pass through unwrapped, and failures decoding
     * or parsing the reply become ReceiveException. Returns null when oneWay is true, because no
     * reply is read.
     */
    public Map send(Map map, boolean oneWay, String charset) {
        if (null == map) {
            throw new IllegalArgumentException("map is null");
        }
        // 报文序列化 map->xml->byte[]
        byte[] xmlBytes = null;
        try {
            // map->xml
            String xmlString = MapXmlSerializer.serialize(map);
            if (DEBUG) {
                this.log("request Map:\n" + StringUtil.formatXmlString(xmlString));
            }
            // xml->byte[]
            if (charset != null) {
                try {
                    xmlBytes = xmlString.getBytes(charset);
                } catch (UnsupportedEncodingException ex) {
                    ExceptionUtil.throwActualException(ex);
                }
            } else {
                xmlBytes = xmlString.getBytes();
            }
        } catch (Exception ex) {
            // Any failure while preparing the request, including an unsupported charset, gets the
            // localized prepare-request message with the cause's text.
            throw new SendException(MultiLanguageResourceBundle.getInstance()
                    .getString("MapClient.prepareSendRequest.error",
                            new String[] { ex.getMessage() }), ex);
        }

        // 通信
        byte[] receivedData = sendRequest(xmlBytes, oneWay);

        // 报文解析 byte[]->map
        try {
            String xmlString = null;
            // A one-way call never reads a reply, so receivedData is null here and must not be
            // decoded.
            if (oneWay) {
				return null;
			} else {
                if (charset != null) {
                    try {
                        xmlString = new String(receivedData, charset);
                    } catch (UnsupportedEncodingException ex) {
                        ExceptionUtil.throwActualException(ex);
                    }
                } else {
                	xmlString = new String(receivedData);
				}
                if (DEBUG) {
                    this.log("response Map:\n" + StringUtil.formatXmlString(xmlString));
                }
                // byte[]->map
				return MapXmlSerializer.deserialize(xmlString);
			}
        } catch (Exception ex) {
            throw new ReceiveException(MultiLanguageResourceBundle.getInstance()
                    .getString("MapClient.deserializeResponse.error",
                            new String[] { ex.getMessage() }), ex);
        }
    }

    // 发送xml数据包，接收xml结果数组
    private byte[] sendRequest(byte[] xmlRequest, boolean oneWay) {
        Socket socket = null;
        byte[] receivedData = null;

        //发送阶段标志
        int step = 0;

        // 通信过程
        InputStream is = null;
        OutputStream os = null;

        long t1 = 0;
        long t2 = 0;
        if (this.DEBUG) {
            t1 = System.currentTimeMillis();
        }

        try {
            // step is raised just before each phase, so the catch below can tell a failed connect
            // from a failed send or receive.
            step = STEP_CONN;
            socket = new Socket(this.ip, this.port);
            step = STEP_SEND;
            // A failure in setSoTimeout counts as a send error. A timeout of zero or less is
            // replaced by 30000 ms, because zero would make reads wait forever.
            socket.setSoTimeout(timeout > 0 ? timeout : 30000);
            is = socket.getInputStream();
            os = socket.getOutputStream();

            MapProtocol.send(os, xmlRequest);
            // Raised only after MapProtocol.send returns, so a read that times out
            // (SocketTimeoutException is an IOException) becomes ReceiveException.
            step = STEP_RECV;
            if (!oneWay) {
				receivedData = MapProtocol.receive(is);
			}
        } catch (IOException ex) {
            if (this.DEBUG) {
                this.log("communicate failed!", ex);
            }
            if (STEP_CONN == step) {
                throw new ConnectException(MultiLanguageResourceBundle.getInstance().getString("MapClient.connect"), ex);
            } else if (STEP_SEND == step) {
                throw new SendException(MultiLanguageResourceBundle.getInstance().getString("MapClient.send"), ex);
            } else if (STEP_RECV == step) {
                throw new ReceiveException(MultiLanguageResourceBundle.getInstance().getString("MapClient.receive"), ex);
            }
        }  finally {
            if (this.DEBUG) {
                t2 = System.currentTimeMillis();
                this.log("communicate spend " + (t2-t1) + "ms.");
            }
            // The streams and then the socket are closed whether or not the exchange succeeded.
            // Close failures are only printed, so an exception thrown above still propagates.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return receivedData;
    }

    private void log(String info) {
        this.log(info, null);
    }

    /**
     * Writes nothing unless DEBUG is on. Logs at info level when a logger is set, otherwise prints
     * to standard output.
     */
    private void log(String info, Throwable ex) {
        if (!this.DEBUG) {
			return;
		}
        if (this.logger != null) {
            if (ex != null) {
                this.logger.info(info, ex);
            } else {
                this.logger.info(info);
            }
        } else {
            System.out.println(info);
            if (ex != null) {
                ex.printStackTrace(System.out);
            }
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public static boolean isDEBUG() {
        return DEBUG;
    }

    /**
     * Static switch shared by every instance; when on, the request and response XML and the
     * round-trip time are logged.
     */
    public static void setDEBUG(boolean debug) {
        DEBUG = debug;
    }
}
