/*
 * A checked Throwable subclass whose only member is its serial version.
 */
package com.evneto.android.auth;

public class AuthRequiredException extends Throwable {

	private static final long serialVersionUID = 1L;
}
