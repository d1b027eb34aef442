/*
 * Stand-in (stubs/) for the bank framework's SocketCall, which cannot be had here: the record of
 * one socket call made within a BusinessContext.
 */
package com.cmbc.corebank.exception.socket;

import java.util.Date;

public class SocketCall {

	private final String transactionId;
	private final String ip;
	private final int port;
	private Date startTime;
	private Date endTime;
	private String requestChars;
	private String responseChars;

	public SocketCall(String transactionId, String ip, int port) {
		this.transactionId = transactionId;
		this.ip = ip;
		this.port = port;
	}

	/**
	 * @return the id of the transaction this call belongs to
	 */
	public String getTransactionId() {
		return transactionId;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setRequestChars(String requestChars) {
		this.requestChars = requestChars;
	}

	public void setResponseChars(String responseChars) {
		this.responseChars = responseChars;
	}
}
