/*
 * Stand-in for the Facebook SDK's error from the sign-in service (see Facebook.java).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
