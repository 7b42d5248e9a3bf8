/*
 * Starts a MainActivity and calls, one at a time, the MainView methods the native engine relies
 * on, then checks each effect through Robolectric shadows, shared preferences or the shadow's call
 * record. setUp resets the static state every test depends on: the call record, the Facebook
 * class's dialog and Graph answers, and an accelerometer on the sensor service. Private fields are
 * read by name through ReflectionHelpers. touch, anglesAfter and loginResult build inputs and
 * collect the engine calls they cause.
 */
package com.belbenex.atmosphere;

import static com.belbenex.atmosphere.MainActivityTest.awaitCall;
import static com.belbenex.atmosphere.MainActivityTest.callNames;
import static com.belbenex.atmosphere.MainActivityTest.startedView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs the native engine calls MainView for, on a started MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

	private Context context;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowRendererWrapper.calls.clear();
		// These answers are static and persist between tests; null makes every dialog cancel, and
		// removing "me" makes Graph requests throw IOException, so each test sees only the answers
		// it sets.
		Facebook.setDialogAnswer(null);
		Facebook.setGraphAnswer("me", null);
		context = RuntimeEnvironment.getApplication();
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before startedView runs, so it already exists when the activity
		// starts.
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	private static RendererWrapper renderer(MainView view) {
		// The name must match MainView's private field; getField fails at run time if the field is
		// renamed.
		return ReflectionHelpers.getField(view, "mRenderer");
	}

	private static MotionEvent touch(int action, float... xy) {
		// Coordinates come in x, y pairs, one pair per pointer; an odd trailing value is dropped
		// by the integer division.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int p = 0; p < properties.length; p++) {
			properties[p] = new MotionEvent.PointerProperties();
			properties[p].id = p;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = xy[2 * p];
			coords[p].y = xy[2 * p + 1];
		}
		// Pointer ids equal their indexes, precisions are 1 and every other field is 0.
		return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The angles the next frame pushes after the device reports that gravity. */
	private float[] anglesAfter(MainView view, float x, float y, float z) {
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
		renderer(view).onDrawFrame(null);
		// Takes the last accelerometer push, the one from the frame just drawn, since earlier
		// frames left theirs in the record.
		Object[] call = ShadowRendererWrapper.calls.get(callNames().lastIndexOf("pushAccelerometerEvent"));
		return new float[] {(Float) call[1], (Float) call[2], (Float) call[3]};
	}

	@Test
	public void touchesReachTheEngineInOrderBeforeTheFrame() {
		MainView view = startedView();
		// Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
		// below refer to the second pointer.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		// Clearing here shows the touches were held back: none of the expected pushes exists until
		// onDrawFrame runs.
		ShadowRendererWrapper.calls.clear();

		renderer(view).onDrawFrame(null);
		// A move pushes one event per pointer, the second pointer lifts first, and with no sensor
		// event yet the accelerometer push is all zeros.
		Object[][] expected = {{"pushTouchDownEvent", 10f, 20f}, {"pushTouchDownEvent", 30f, 40f},
				{"pushTouchMoveEvent", 11f, 21f}, {"pushTouchMoveEvent", 31f, 41f},
				{"pushTouchUpEvent", 31f, 41f}, {"pushTouchUpEvent", 11f, 21f},
				{"pushAccelerometerEvent", 0f, 0f, 0f}, {"nativeRender", view}};
		assertArrayEquals(expected, ShadowRendererWrapper.calls.toArray());
	}

	@Test
	public void glSurfaceReachesTheEngine() {
		RendererWrapper renderer = renderer(startedView());
		ShadowRendererWrapper.calls.clear();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 640, 480);
		assertArrayEquals(new Object[][] {{"nativeGLContextCreated"}, {"nativeResize", 640, 480}},
				ShadowRendererWrapper.calls.toArray());
	}

	@Test
	public void tiltGivesTheScreensAngles() {
		MainView view = startedView();
		// The expected first angles match atan2(z, -y) in degrees, taken into 0 to 360: (0, 5, 0)
		// gives 180, and (0, 0, -9.81) gives -90, shown as 270.
		assertArrayEquals(new float[] {90, 0, 0}, anglesAfter(view, 0, 0, 9.81f), 0.01f);
		assertEquals(270, anglesAfter(view, 0, 0, -9.81f)[0], 0.01f);
		assertArrayEquals(new float[] {180, 0, 0}, anglesAfter(view, 0, 5, 0), 0.01f);
		assertArrayEquals(new float[] {0, 0, 0}, anglesAfter(view, 0, -5, 0), 0.01f);
	}

	@Test
	public void tiltOnARotatedDisplayUsesTheScreensAxes() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// For screen gravity (-4, 3, 5), 120.96 equals atan2(5, -3) in degrees and 38.66 equals
		// atan(4 / 5).
		shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// Screen x is -device y and screen y is device x.
		assertArrayEquals(new float[] {120.96f, 38.66f, 0}, anglesAfter(startedView(), 3, 4, 5), 0.01f);
	}

	@Test
	public void resourcePackIsCopiedOut() throws Exception {
		MainView view = startedView();
		try (InputStream asset = context.getAssets().open("resources.zip")) {
			// A byte-for-byte comparison, so a truncated copy fails.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(view.getResourcePackPath()).toPath()));
		}
	}

	@Test
	public void vibrateReachesTheVibrator() {
		startedView().vibrate(120);
		assertEquals(120, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void preferencesPersistInGeneral() {
		MainView view = startedView();
		// Unset keys read as false, 0, 0 and the empty string.
		assertFalse(view.prefsHasBeenSet("b"));
		assertFalse(view.prefsGetBoolean("b"));
		assertEquals(0, view.prefsGetInt("i"));
		assertEquals(0, view.prefsGetLong("l"));
		assertEquals(0, view.prefsGetFloat("f"), 0);
		assertEquals("", view.prefsGetString("s"));

		view.prefsSetBoolean("b", true);
		view.prefsSetInt("i", 7);
		// 1 << 40 is outside int range, so a long narrowed anywhere would not match.
		view.prefsSetLong("l", 1L << 40);
		view.prefsSetFloat("f", 2.5f);
		view.prefsSetString("s", "text");
		assertTrue(view.prefsHasBeenSet("b"));
		// List equality also compares boxed types, so a getter of the wrong kind fails even at an
		// equal value.
		List<Object> values = Arrays.asList(true, 7, 1L << 40, 2.5f, "text");
		assertEquals(values, Arrays.asList(view.prefsGetBoolean("b"), view.prefsGetInt("i"), view.prefsGetLong("l"),
				view.prefsGetFloat("f"), view.prefsGetString("s")));

		// Reading the "General" file directly shows the setters write there under the same keys.
		SharedPreferences general = context.getSharedPreferences("General", Context.MODE_PRIVATE);
		assertEquals(values, Arrays.asList(general.getBoolean("b", false), general.getInt("i", 0),
				general.getLong("l", 0), general.getFloat("f", 0), general.getString("s", "")));
	}

	@Test
	public void audioPlaysEffectsAndMusic() {
		MainView view = startedView();
		// Compared as sets, so the order of the space-separated names is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("capture", "crash", "damage_ship", "ding", "explode_ship",
				"flag_dropoff", "flag_pickup", "hit_indicator", "laser", "music", "music_loop", "ship_docking")),
				new HashSet<String>(Arrays.asList(view.getAudioResourceNamesString().split(" "))));

		view.playAudio("laser", false, 0, 1, 1, 1);
		view.playAudio("no_such_sound", false, 0, 1, 1, 1);
		// Runs whatever playAudio posted to the main looper; the unknown name must not have
		// thrown.
		shadowOf(Looper.getMainLooper()).idle();
		SoundPool soundPool = ReflectionHelpers.getField(view, "mSoundPool");
		assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.laser));

		MediaPlayer intro = ReflectionHelpers.getField(view, "mMediaPlayerIntro");
		MediaPlayer loop = ReflectionHelpers.getField(view, "mMediaPlayerLoop");
		view.playAudio("music", false, 0, 1, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(intro.isPlaying());
		assertFalse(loop.isPlaying());
		shadowOf(intro).invokeCompletionListener();
		// The loop starts only once the intro reports completion.
		assertTrue(loop.isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		view.pauseMusic();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loop.isPlaying());
		// pauseMusic stops the loop and rewinds both players to 0.
		assertEquals(0, loop.getCurrentPosition());
		assertEquals(0, intro.getCurrentPosition());

		view.onStop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(intro).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(loop).getState());
		assertNull(ReflectionHelpers.getField(view, "mSoundPool"));
	}

	private Object[] loginResult(MainView view) throws InterruptedException {
		// Clearing first lets awaitCall find only this login's call, not one left by an earlier
		// round in the same test.
		ShadowRendererWrapper.calls.clear();
		view.fbLogin();
		shadowOf(Looper.getMainLooper()).idle();
		return awaitCall("nativeOnUserLoggedIn");
	}

	@Test
	public void facebookLoginStoresTheSessionAndTellsTheEngine() throws InterruptedException {
		MainView view = startedView();
		assertFalse(view.fbAlreadyLoggedIn());
		Bundle values = new Bundle();
		values.putString("access_token", "token");
		values.putString("expires_in", "3600");
		Facebook.setDialogAnswer(values);
		Facebook.setGraphAnswer("me", "{\"id\":\"1234\"}");

		long before = System.currentTimeMillis();
		assertArrayEquals(new Object[] {"nativeOnUserLoggedIn", true, "1234", view}, loginResult(view));
		assertEquals("token", view.prefsGetString("fb_access_token"));
		long expires = view.prefsGetLong("fb_access_expires");
		// expires_in "3600" becomes now + 3,600,000 ms, so the stored expiry must fall between the
		// start and end times plus that amount.
		assertTrue(expires >= before + 3600 * 1000 && expires <= System.currentTimeMillis() + 3600 * 1000);
		assertEquals("1234", view.prefsGetString("fb_id"));
	}

	@Test
	public void storedFacebookSessionLogsInWithoutTheDialog() throws InterruptedException {
		MainView view = startedView();
		view.prefsSetString("fb_access_token", "token");
		view.prefsSetLong("fb_access_expires", System.currentTimeMillis() + 60000);
		// A FacebookError answer would report failure, so success shows the stored, unexpired
		// session was used without the dialog.
		Facebook.setDialogAnswer(new FacebookError("the dialog must not open"));
		Facebook.setGraphAnswer("me", "{\"id\":\"1234\"}");

		assertTrue(view.fbAlreadyLoggedIn());
		assertArrayEquals(new Object[] {"nativeOnUserLoggedIn", true, "1234", view}, loginResult(view));
	}

	@Test
	public void failedFacebookLoginsReportNoUser() throws InterruptedException {
		MainView view = startedView();
		Bundle values = new Bundle();
		values.putString("access_token", "token");
		values.putString("expires_in", "0");
		// Cancel, dialog error, Facebook error, then a Graph request with no network, then one that
		// answers what is not JSON, on the session the completed dialog stored.
		Object[] answers = {null, new DialogError("dialog"), new FacebookError("facebook"), values, null};
		// expires_in "0" makes setAccessExpiresIn store 0, which isSessionValid treats as never
		// expiring, so the last round needs no dialog.
		String[] graphAnswers = {null, null, null, null, "<html>"};
		for (int i = 0; i < answers.length; i++) {
			Facebook.setDialogAnswer(answers[i]);
			Facebook.setGraphAnswer("me", graphAnswers[i]);
			// Every failure reports false with the id "0".
			assertArrayEquals("answer " + i, new Object[] {"nativeOnUserLoggedIn", false, "0", view}, loginResult(view));
		}
		// The never-expiring token still counts as logged in, but no Graph request succeeded, so
		// no id was stored.
		assertTrue(view.fbAlreadyLoggedIn());
		assertFalse(view.prefsHasBeenSet("fb_id"));
	}
}
