/*
 * Tests MapClient and CopyOfMapClient against a one-shot server on a loopback port. The clients
 * send a Map framed by MapProtocol, and the server reads it as XML. serve starts a thread that
 * accepts one connection, reads one framed request into received, and hands the socket to a
 * Handler that echoes, stays silent or replies with garbage. Failures are checked by exception
 * type and by message text taken from the resource bundle.
 */
package com.renrarix.common.map.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cmbc.corebank.exception.BusinessContext;
import com.renrarix.common.map.serializer.MapXmlSerializer;
import com.renrarix.common.multilang.MultiLanguageResourceBundle;
import com.renrarix.common.net.exception.ConnectException;
import com.renrarix.common.net.exception.ReceiveException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MapClientTest {

	private static final String HOST = "127.0.0.1";

	/** What the test server does with one connection and the request body it read. */
	interface Handler {
		void handle(Socket socket, byte[] request) throws IOException;
	}

	/**
	 * Filled by the server thread and read by lastRequest. A blocking queue lets the test thread
	 * wait for those bytes.
	 */
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

	/** Accepts one connection on an ephemeral loopback port, then stops; returns the port. */
	private int serve(final Handler handler) throws IOException {
		received.clear();
		// Port 0 asks for any free port, with a backlog of 1. The accept timeout keeps the thread
		// from waiting forever if no client connects.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST));
		server.setSoTimeout(5000);
		new Thread(() -> {
			// try-with-resources closes both the connection and the server after one exchange.
			// This is how a silent handler makes the client see the end of the stream.
			try (ServerSocket s = server; Socket socket = s.accept()) {
				socket.setSoTimeout(5000);
				byte[] request = MapProtocol.receive(socket.getInputStream());
				received.add(request);
				handler.handle(socket, request);
			} catch (IOException e) {
				// Errors in this thread cannot fail the test directly. They are printed, and the
				// client side's assertions fail instead.
				e.printStackTrace();
			}
		}).start();
		return server.getLocalPort();
	}

	private static Handler reply(final String charset) {
		return (socket, request) -> {
			// Echoes name and EXTERNALSERIALNUM back, encoding the reply in the same charset used
			// to decode the request.
			Map in = MapXmlSerializer.deserialize(new String(request, charset));
			Map out = new HashMap();
			out.put("echo", in.get("name"));
			out.put("serial", in.get("EXTERNALSERIALNUM"));
			MapProtocol.send(socket.getOutputStream(), MapXmlSerializer.serialize(out).getBytes(charset));
		};
	}

	private Map request(String name) {
		Map map = new HashMap();
		map.put("name", name);
		return map;
	}

	private Map lastRequest(String charset) throws Exception {
		// Waits up to five seconds. If nothing arrives, poll returns null and new String throws,
		// which fails the test.
		return MapXmlSerializer.deserialize(new String(received.poll(5, TimeUnit.SECONDS), charset));
	}

	/**
	 * Binds a server and closes it at once, giving a port nothing listens on, for connect
	 * failures.
	 */
	private static int closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			return s.getLocalPort();
		}
	}

	private static String message(String key) {
		return MultiLanguageResourceBundle.getInstance().getString(key);
	}

	@Test
	public void sendReturnsTheReplyWithTheTransactionIdAsSerialNumber() throws Exception {
		Map ping = request("ping");
		Map reply = new MapClient(HOST, serve(reply("UTF-8")), 5000).send(ping);
		// The serial in the reply must equal the transaction id read from the current
		// BusinessContext.
		String transactionId = BusinessContext.currentContext().push(HOST, 0).getTransactionId();
		assertEquals("ping", reply.get("echo"));
		assertEquals(transactionId, reply.get("serial"));
		// the reserved key is taken out of the caller's map again, so the map can be sent again
		assertEquals(request("ping"), ping);
		assertEquals("ping", new MapClient(HOST, serve(reply("UTF-8")), 5000).send(ping).get("echo"));
	}

	@Test
	public void oneWaySendWritesAndReturnsNull() throws Exception {
		// The handler never replies. With the one-way flag the client returns null without reading
		// a reply.
		assertNull(new MapClient(HOST, serve((s, r) -> { }), 5000).send(request("one-way"), true));
		assertEquals("one-way", lastRequest("UTF-8").get("name"));
	}

	@Test
	public void sendWithACharsetEncodesAndDecodesInIt() throws Exception {
		// DEBUG is static, so it is switched back off in finally.
		MapClient.setDEBUG(true);
		try {
			// Both sides use UTF-16, so the Chinese text must survive the round trip intact.
			Map reply = new MapClient(HOST, serve(reply("UTF-16")), 5000).send(request("中文"), false, "UTF-16");
			assertEquals("中文", reply.get("echo"));
		} finally {
			MapClient.setDEBUG(false);
		}
	}

	@Test
	public void sendFailuresAreReported() throws Exception {
		MapClient client = new MapClient(HOST, closedPort(), 5000);
		Map reserved = request("x");
		reserved.put("EXTERNALSERIALNUM", "1");
		try {
			// The port is closed, yet the error is the keyword message rather than a
			// ConnectException. This shows a map already holding the reserved key is refused
			// before any connection is tried.
			client.send(reserved);
			fail();
		} catch (RuntimeException e) {
			assertEquals("EXTERNALSERIALNUM is keyword!", e.getMessage());
		}
		try {
			client.send(request("x"));
			fail();
		} catch (ConnectException e) {
			assertEquals(message("MapClient.connect"), e.getMessage());
		}
		try {
			// The silent handler closes the socket without replying, so reading the reply fails.
			new MapClient(HOST, serve((s, r) -> { }), 5000).send(request("x"));
			fail();
		} catch (ReceiveException e) {
			assertEquals(message("MapClient.receive"), e.getMessage());
		}
		try {
			// The body is framed correctly but is not XML, so it fails in deserialization, and the
			// client's message embeds the cause's own message.
			new MapClient(HOST, serve((s, r) -> MapProtocol.send(s.getOutputStream(), "not xml".getBytes())), 5000)
					.send(request("x"));
			fail();
		} catch (ReceiveException e) {
			assertEquals(MultiLanguageResourceBundle.getInstance().getString("MapClient.deserializeResponse.error",
					new String[] { e.getCause().getMessage() }), e.getMessage());
		}
	}

	@Test
	public void copyOfMapClientExchangesMaps() throws Exception {
		Map reply = new CopyOfMapClient(HOST, serve(reply("UTF-8")), 5000).send(request("copy"));
		assertEquals("copy", reply.get("echo"));
		assertNull(new CopyOfMapClient(HOST, serve((s, r) -> { }), 5000).send(request("copy-one-way"), true));
		assertEquals("copy-one-way", lastRequest("UTF-8").get("name"));
		try {
			new CopyOfMapClient(HOST, closedPort(), 5000).send(request("x"));
			fail();
		} catch (ConnectException e) {
			assertEquals(message("MapClient.connect"), e.getMessage());
		}
	}

	@Test
	public void protocolFramesLongBodiesAndReportsEarlyClose() throws Exception {
		byte[] body = new byte[20000];
		Arrays.fill(body, (byte) 'x');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MapProtocol.send(out, body);
		// The frame header is the body length as eight decimal digits, here 00020000 for 20000
		// bytes.
		assertEquals("00020000", new String(out.toByteArray(), 0, 8));
		assertArrayEquals(body, MapProtocol.receive(new ByteArrayInputStream(out.toByteArray())));

		try {
			// The header claims 20 bytes but only 5 follow. The error must report both counts and
			// a hex and text dump of what was read.
			MapProtocol.receive(new ByteArrayInputStream("00000020hello".getBytes()));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("hasRead=5, needRead=20"));
			assertTrue(e.getMessage(), e.getMessage().contains("68 65 6C 6C 6F"));
			assertTrue(e.getMessage(), e.getMessage().contains("hello"));
		}
	}
}
