/*
 * Drives MainActivity through its Robolectric lifecycle and checks which native engine calls each
 * step records, along with the wake lock, the back key and finishing. The shadow's call record is
 * static, so setUp clears it before every test. viewOf and startedView fetch the shown MainView,
 * and callNames and awaitCall read the record; MainViewTest reuses all three.
 */
package com.belbenex.atmosphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.PowerManager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Starts MainActivity as the device would, with the native engine's stand-in recording its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		// Stands for the device's media decoders, which MediaPlayer.create needs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The record outlives each test, so without clearing, an earlier test's calls would shift
		// the lists and indexes asserted here.
		ShadowRendererWrapper.calls.clear();
	}

	/** The view that MainActivity sets as its content. */
	static MainView viewOf(Activity activity) {
		// The content frame's first child is taken to be the MainView; any other view there makes
		// the cast throw ClassCastException.
		return (MainView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The view of a MainActivity taken through create, start and resume. */
	static MainView startedView() {
		return viewOf(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	static List<String> callNames() {
		List<String> names = new ArrayList<String>();
		// Iterating a Collections.synchronizedList requires holding its lock, or an add from the
		// GL thread mid-loop can throw ConcurrentModificationException.
		synchronized (ShadowRendererWrapper.calls) {
			for (Object[] call : ShadowRendererWrapper.calls) {
				names.add((String) call[0]);
			}
		}
		return names;
	}

	/** Waits for the last call of that name, which may come from the GL thread. */
	static Object[] awaitCall(String name) throws InterruptedException {
		// 500 tries with 10 ms sleeps give a call about five seconds to arrive.
		for (int tries = 0; tries < 500; tries++) {
			int last = callNames().lastIndexOf(name);
			if (last >= 0) {
				return ShadowRendererWrapper.calls.get(last);
			}
			Thread.sleep(10);
		}
		throw new AssertionError(name + " never reached the engine");
	}

	@Test
	public void lifecycleReachesTheEngine() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainView view = viewOf(controller.get());
		assertEquals(Arrays.asList("nativeCreate"), callNames());
		// After create alone, the engine is handed the very view set as content.
		assertSame(view, ShadowRendererWrapper.calls.get(0)[1]);

		controller.start().resume();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		assertEquals(Arrays.asList("nativeCreate", "nativeStart"), callNames());

		controller.pause().stop();
		assertFalse(wakeLock.isHeld());
		controller.destroy();
		// The whole sequence is compared at once, so any extra or repeated engine call in the
		// lifecycle fails the test.
		assertEquals(Arrays.asList("nativeCreate", "nativeStart", "nativeStop", "nativeDestroy"), callNames());
	}

	@Test
	public void backPressGoesToTheEngineAndKeepsTheActivity() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onBackPressed();
		// The back press may reach the engine from the GL thread, so the test waits; the activity
		// must not start finishing.
		awaitCall("nativeOnBackPressed");
		assertFalse(activity.isFinishing());
	}

	@Test
	public void finishActivityExits() {
		MainView view = startedView();
		view.finishActivity();
		// The view's context is the activity itself.
		assertTrue(((Activity) view.getContext()).isFinishing());
	}
}
