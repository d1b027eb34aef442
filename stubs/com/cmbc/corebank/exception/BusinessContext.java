/*
 * Stand-in (stubs/) for the bank framework's BusinessContext, which cannot be had here: the
 * per-thread record of one business transaction and of the socket calls made within it.
 */
package com.cmbc.corebank.exception;

import com.cmbc.corebank.exception.socket.SocketCall;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BusinessContext {

	private static final ThreadLocal<BusinessContext> CURRENT = new ThreadLocal<BusinessContext>();

	private final String transactionId = UUID.randomUUID().toString();

	private final List<Object> records = new ArrayList<Object>();

	/**
	 * @return this thread's context, made on first use
	 */
	public static BusinessContext currentContext() {
		BusinessContext context = CURRENT.get();
		if (null == context) {
			context = new BusinessContext();
			CURRENT.set(context);
		}
		return context;
	}

	/**
	 * Records a new socket call to ip:port in this context.
	 */
	public SocketCall push(String ip, int port) {
		SocketCall call = new SocketCall(transactionId, ip, port);
		records.add(call);
		return call;
	}

	/**
	 * Records a failure in this context.
	 */
	public void push(Exception e) {
		records.add(e);
	}
}
