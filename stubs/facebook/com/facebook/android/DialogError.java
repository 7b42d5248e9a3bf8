/*
 * Stand-in for the Facebook SDK's error of the login dialog (see Facebook.java).
 */
package com.facebook.android;

public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}
