package com.garnozo.flamingo.session;

/**
 * Exception indicating a URL is not well-formed.
 */
@SuppressWarnings("serial")
public final class MalformedUrlException extends Exception {
	/**
	 * Thrown by LaunchUrl when the URL does not match its expected shape.
	 */
	public MalformedUrlException(String reason) {
		super(reason);
	}
}
