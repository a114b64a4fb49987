/*
 * Checked exception for session-key problems; the no-argument form supplies a generic message.
 */
package com.garnozo.flamingo.session;

@SuppressWarnings("serial")
public class SessionKeyException extends Exception {
	public SessionKeyException() {
		super("Invalid session key");
	}

	public SessionKeyException(String msg) {
		super(msg);
	}
	
	public SessionKeyException(String msg, Throwable t) {
		super(msg, t);
	}
}
