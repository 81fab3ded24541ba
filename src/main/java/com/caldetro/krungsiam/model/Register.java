/*
 * Holds the register answer: a result flag, the unique id and the message, all fixed by the
 * constructor.
 */
package com.caldetro.krungsiam.model;

/**
 * The answer of WSRegister: whether the id was registered, and the server's message.
 */
public class Register {
	private boolean result;
	private String uniqueID;
	private String registerMessage;

	public Register(boolean result, String uniqueID, String registerMessage) {
		this.result = result;
		this.uniqueID = uniqueID;
		this.registerMessage = registerMessage;
	}
}
