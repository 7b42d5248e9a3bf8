/*
 * Stand-in for the Facebook sign-in service's Android SDK, which is not rebuilt here: its login
 * dialog and Graph requests reach only Facebook's servers. It keeps the session (token and expiry)
 * for real; the dialog and the Graph answer only what a test's own call set beforehand.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Facebook {

	private static volatile Object dialogAnswer;
	private static final Map<String, String> graphAnswers = new ConcurrentHashMap<String, String>();

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	/**
	 * Sets what the next dialogs answer: a Bundle of login values, a FacebookError or a
	 * DialogError. With null they are cancelled.
	 */
	public static void setDialogAnswer(Object answer) {
		dialogAnswer = answer;
	}

	/** Sets the body that request answers for graphPath; with null the request fails. */
	public static void setGraphAnswer(String graphPath, String body) {
		if (body == null) {
			graphAnswers.remove(graphPath);
		} else {
			graphAnswers.put(graphPath, body);
		}
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/** Absolute time in milliseconds; 0 never expires. */
	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** Seconds from now, as the login dialog returns them; "0" never expires. */
	public void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null) {
			long seconds = Long.parseLong(expiresIn);
			setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
		}
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Object answer = dialogAnswer;
		if (answer instanceof Bundle) {
			listener.onComplete((Bundle) answer);
		} else if (answer instanceof FacebookError) {
			listener.onFacebookError((FacebookError) answer);
		} else if (answer instanceof DialogError) {
			listener.onError((DialogError) answer);
		} else {
			listener.onCancel();
		}
	}

	public String request(String graphPath) throws IOException {
		String body = graphAnswers.get(graphPath);
		if (body == null) {
			throw new IOException("No network to reach the Graph path " + graphPath);
		}
		return body;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
