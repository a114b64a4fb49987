/*
 * SessionKeyException subtype for client-signature problems, with a default message when none is
 * given.
 */
package com.garnozo.flamingo.session;

@SuppressWarnings("serial")
public final class SignatureMismatchException extends SessionKeyException {
	public SignatureMismatchException() {
		super("Key's client signature doesn't match key contents");
	}

	public SignatureMismatchException(String msg) {
		super(msg);
	}
}
