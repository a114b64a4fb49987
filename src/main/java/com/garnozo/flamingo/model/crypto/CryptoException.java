package com.garnozo.flamingo.model.crypto;

/**
 * A failure to read a policy's protected content; Session.create declares it and LaunchTask
 * reports it.
 */
@SuppressWarnings("serial")
public final class CryptoException extends Exception {
}
