package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

/**
 * The SASL authentication failure of aSmack's bundled Apache Harmony SASL (not on Maven Central):
 * only what the app uses, a message constructor; FileUtil and WebSmsClient throw it for a wrong
 * user or password, LoginFragment tests for it.
 */
public class AuthenticationException extends IOException {

	public AuthenticationException(String detail) {
		super(detail);
	}
}
