/*
 * Stand-in for the game's native library (its C++ engine and renderer), which is not rebuilt
 * here: a Robolectric shadow of RendererWrapper whose native methods only record each call, its
 * name and its arguments, in order. Tests read and clear the record; some calls come from the GL
 * thread.
 */
package com.belbenex.atmosphere;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RendererWrapper.class)
public class ShadowRendererWrapper {

	/** Each call as its name followed by its arguments. */
	public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

	private static void record(Object... call) {
		calls.add(call);
	}

	@Implementation
	protected void nativeCreate(MainView mainView) {
		record("nativeCreate", mainView);
	}

	@Implementation
	protected void nativeDestroy() {
		record("nativeDestroy");
	}

	@Implementation
	protected void nativeStart() {
		record("nativeStart");
	}

	@Implementation
	protected void nativeStop() {
		record("nativeStop");
	}

	@Implementation
	protected void nativeGLContextCreated() {
		record("nativeGLContextCreated");
	}

	@Implementation
	protected void nativeResize(int w, int h) {
		record("nativeResize", w, h);
	}

	@Implementation
	protected void nativeRender(MainView mainView) {
		record("nativeRender", mainView);
	}

	@Implementation
	protected void nativeOnUserLoggedIn(boolean successfulLogin, String fbId, MainView mainView) {
		record("nativeOnUserLoggedIn", successfulLogin, fbId, mainView);
	}

	@Implementation
	protected void nativeOnBackPressed() {
		record("nativeOnBackPressed");
	}

	@Implementation
	protected void pushTouchDownEvent(float x, float y) {
		record("pushTouchDownEvent", x, y);
	}

	@Implementation
	protected void pushTouchMoveEvent(float x, float y) {
		record("pushTouchMoveEvent", x, y);
	}

	@Implementation
	protected void pushTouchUpEvent(float x, float y) {
		record("pushTouchUpEvent", x, y);
	}

	@Implementation
	protected void pushAccelerometerEvent(float x, float y, float z) {
		record("pushAccelerometerEvent", x, y, z);
	}
}
