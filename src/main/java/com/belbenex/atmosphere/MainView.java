/*
 * Connects Android services to a native game engine. It owns the GL surface and its renderer,
 * feeds touch events and accelerometer tilt angles to the renderer, and gives the engine sound
 * playback, vibration, key-value preferences, an unpacked resource archive and a Facebook login.
 * Work goes one of two ways: audio and login dialogs are posted to a Handler bound to the thread
 * that built the view, and results for the engine go through queueEvent onto the rendering thread.
 * The activity calls onCreate, then onStart, which sets up the audio the playback methods use.
 */
package com.belbenex.atmosphere;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainView extends GLSurfaceView implements SensorEventListener{
	
	private static final String PREFS_NAME = "General";
	/**
	 * At most three SoundPool streams play at once.
	 */
	private static final int MAX_SOUNDPOOL_STREAMS = 3;
	/**
	 * Used as both the asset name and the name of the private copy; getResourcePackPath builds the
	 * full path from it.
	 */
	private static final String RESOURCE_PACK_NAME = "resources.zip";
	
	private Context mContext;
	private Activity mMainActivity;
	private SensorManager mSensorManager; 
	private SoundPool mSoundPool;
	private MediaPlayer mMediaPlayerIntro;
	private MediaPlayer mMediaPlayerLoop;
	/**
	 * Maps each raw resource name to a SoundPool sound ID. The exceptions are music and
	 * music_loop, which map to their raw resource IDs and play through the two MediaPlayers.
	 */
	private HashMap<String, Integer> mSoundMap;
    /**
     * Display rotation is read once, in the constructor. onSensorChanged uses it to map device
     * axes onto screen axes, so a later rotation change is not seen.
     */
    private int rotation;
    private Vibrator mVibrator;
    
    private SharedPreferences mPrefs;
	private SharedPreferences.Editor mPrefsEditor;
    
    private RendererWrapper mRenderer;

	/**
	 * FB stuff.
	 */
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
	/**
	 * Accelerometer stuff.
	 */
	private float[] gravityVector = new float[3];
	
	/**
	 * Handler for UI thread operations
	 */
	private Handler runOnUIThread = new Handler();

	/**
	 * Constructor which provides the GLSurfaceView with a base context
	 * @param context Hosting activity
	 */
	public MainView(Activity context) {
		// The resource archive is copied before setRenderer starts the rendering thread, so the
		// copy is finished before that thread exists.
		super(context);
		mContext = context;
		mMainActivity = context;

		// Get an instance of the SensorManager
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		// A missing sensor service or accelerometer is only logged, and construction goes on.
		if(mSensorManager == null){
			Log.d(MainActivity.logName, "SensorManager is null in MainView");
		}else{
			Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(accelerometer == null){
				Log.d(MainActivity.logName, "Unable to get Accelerometer from SensorManager"); 
			}
		}
		
        // Get the screen orientation    
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        rotation = display.getRotation();
        
        // Get an instance of the Vibrator
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        
        // Get an instance of the SharedPreferences
		mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// One editor is shared by all the setters below, and each setter commits at once.
		mPrefsEditor = mPrefs.edit();
        
        // Allow this view to be interactive.
        setFocusable(true);
        setLongClickable(false);
        
        // Unpack the resources file to local storage
        unpackResourcePack();
		
		// Create our Renderer Wrapper object that will handle the GL portions
        mRenderer = new RendererWrapper();
        setRenderer(mRenderer);
	}
	
	public void onCreate(){
		// Hands this view to the renderer, which passes it to native code and keeps it for the
		// per-frame and login calls.
		mRenderer.onCreate(this);
	}
	
	public void onDestroy(){
		mRenderer.onDestroy();
	}
	
	public void onStart(){
		// Accelerometer updates run at game rate from here until onStop. Audio is rebuilt on every
		// start and released on every stop.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		mRenderer.onStart();
		audioInit();
	}
	
	public void onStop(){
		// Reverse of onStart: audio is released first and the sensor is unregistered last.
		audioDestroy();
		mRenderer.onStop();
		mSensorManager.unregisterListener(this);
	}
	
	/**
	 * Touch events
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event is copied because the framework may recycle the one it passed once this
		// returns. The renderer drains the queue on the rendering thread. Returning true claims
		// the whole gesture, so move and up events keep arriving.
		mRenderer.touchEvents.add(MotionEvent.obtain(event));
		return true;
	}
	
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Turns raw acceleration into two tilt angles in degrees, after swapping or negating x and y
	 * for the fixed display rotation. Flat and face-up in portrait, values (0, 0, 9.8) give rx =
	 * atan(0/9.8) + 90 = 90 and ry = 0. Face-down, (0, 0, -9.8) gives 90 + 180 = 270. Held upright
	 * with z exactly 0 and y = 9.8, the zero-z branch avoids the division and gives rx = 180, ry =
	 * 0.
	 */
	public void onSensorChanged(SensorEvent event) {
		
		if (rotation == Surface.ROTATION_0) {
			// Portrait mode
			gravityVector[0] = event.values[0];
			gravityVector[1] = event.values[1];
		} else if (rotation == Surface.ROTATION_90) {
			// Landscape mode  (device rotated clockwise)
			gravityVector[0] = -event.values[1];
			gravityVector[1] = event.values[0];
		} else if (rotation == Surface.ROTATION_180) {
			// Portrait (device inverted)
			gravityVector[0] = -event.values[0];
			gravityVector[1] = -event.values[1];
		} else if (rotation == Surface.ROTATION_270) {
			// Landscape mode  (device rotated counterclockwise)
			gravityVector[0] = event.values[1];
			gravityVector[1] = -event.values[0];
		}
			
		gravityVector[2] = event.values[2];
		
		float rx, ry, rz;
		
		// When z changes sign the atan result jumps, and the extra 180 keeps rx continuous. With y
		// = 9.8, z = 0.1 gives about 89.4 + 90 = 179.4, and z = -0.1 gives -89.4 + 90 + 180 =
		// 180.6, on either side of the zero-z branch's 180.
		if(gravityVector[2] != 0){
			rx = (float)Math.toDegrees((Math.atan(gravityVector[1] / gravityVector[2]))) ;
	    	ry = (float)Math.toDegrees((Math.atan(-gravityVector[0] / gravityVector[2]))) ;
	    	rx = rx + 90.0f;
	    	if (gravityVector[2] < 0) {
        		rx += 180.0f;
        	}
		}else{
			rx = 0.0f;
			ry = 0.0f;
			if (gravityVector[1] > 0) {
        		rx += 180.0f;
        	}
		}
    	// Rotation about the screen normal is not derived and is always sent as 0.
    	rz = 0.0f;
    	
    	// The renderer stores these under a lock, and the next frame reads them.
    	mRenderer.setAccelerometerValues(rx, ry, rz);
	}
	
	/**
	 * Copies the packaged archive from the APK assets into app-private storage, replacing any
	 * earlier copy, each time the view is built.
	 */
	private void unpackResourcePack(){
		// We take the resources.zip file out of the APK and put it in local storage 
		AssetManager assets = mContext.getAssets();
		InputStream input = null;
		FileOutputStream output = null;
		try {
		    input = assets.open(RESOURCE_PACK_NAME);
		    output = mContext.openFileOutput(RESOURCE_PACK_NAME, Context.MODE_PRIVATE);
		     
		    byte[] buf = new byte[1024];
		    int len;
		    // read returns -1 at end of stream and never returns 0 for a non-empty buffer, so the
		    // loop copies every byte.
		    while ((len = input.read(buf)) > 0){
		        output.write(buf, 0, len);
		    }
		} catch (IOException e) {
		    // A failed copy stops the view here, so the renderer never starts on an absent or
		    // partial file.
		    Log.e(MainActivity.logName, "ERROR: " + e.getMessage());
		    throw new RuntimeException("Could not unpack " + RESOURCE_PACK_NAME, e);
		} finally {
		    // The streams are closed whether or not the copy failed. An error while closing is
		    // ignored.
		    try {
		        if (output != null) output.close();
		        if (input != null) input.close();
		    } catch (IOException e) {
		       // Nothing to do
		    }
		}
	}
	
	/**
	 * Absolute path of the copy that unpackResourcePack wrote with openFileOutput into the app's
	 * files directory.
	 */
	public String getResourcePackPath(){
		return mContext.getFilesDir().getAbsolutePath() + File.separator + RESOURCE_PACK_NAME;
	}
	
	public void vibrate(int milliseconds){
		mVibrator.vibrate(milliseconds);
	}
	
	/**
	 * Tells a stored value apart from the getters' defaults for missing keys: false, 0 or the
	 * empty string.
	 */
	public boolean prefsHasBeenSet(String key){
		return mPrefs.contains(key);
	}
	public boolean prefsGetBoolean(String key){
		return mPrefs.getBoolean(key, false);
	}
	public int prefsGetInt(String key){
		return mPrefs.getInt(key, 0);
	}
	public long prefsGetLong(String key){
		return mPrefs.getLong(key, 0);
	}
	public float prefsGetFloat(String key){
		return mPrefs.getFloat(key, 0);
	}
	public String prefsGetString(String key){
		return mPrefs.getString(key, "");
	}
	/**
	 * Each setter commits synchronously, so the value is written before the call returns.
	 */
	public void prefsSetBoolean(String key, boolean value){
		mPrefsEditor.putBoolean(key, value);
		mPrefsEditor.commit();
	}
	public void prefsSetInt(String key, int value){
		mPrefsEditor.putInt(key, value);
		mPrefsEditor.commit();
	}
	public void prefsSetLong(String key, long value){
		mPrefsEditor.putLong(key, value);
		mPrefsEditor.commit();
	}
	public void prefsSetFloat(String key, float value){
		mPrefsEditor.putFloat(key, value);
		mPrefsEditor.commit();
	}
	public void prefsSetString(String key, String value){
		mPrefsEditor.putString(key, value);
		mPrefsEditor.commit();
	}
	
	/**
	 * Restores a saved token and expiry into the session, skipping the empty-string and zero
	 * defaults that mean nothing was saved. It then returns whether the session is valid.
	 */
	public boolean fbAlreadyLoggedIn(){
		String access_token = prefsGetString("fb_access_token");
		long expires = prefsGetLong("fb_access_expires");
		
		if(!access_token.equals("")){
			facebook.setAccessToken(access_token);
		}
		
		if(expires != 0){
			facebook.setAccessExpires(expires);
		}
		
		return facebook.isSessionValid();
	}
	
	public void fbLogin(){
		// Login
		runOnUIThread.post(new Runnable(){
        	public void run() {
        		String access_token = prefsGetString("fb_access_token");
        		long expires = prefsGetLong("fb_access_expires");
        		
        		if(!access_token.equals("")){
        			facebook.setAccessToken(access_token);
        		}
        		
        		if(expires != 0){
        			facebook.setAccessExpires(expires);
        		}
        		
        		if(!facebook.isSessionValid()){
        			Bundle params = new Bundle();
    		    	params.putString("client_id", "YOUR_FACEBOOK_APP_ID");
	        		facebook.dialog(mContext, "oauth", params, new Facebook.DialogListener(){
	    				@Override
	    				public void onComplete(Bundle values) {
	    					String accessToken = values.getString("access_token");
	    					String accessExpiresIn = values.getString("expires_in");
	    					
	    					// The expiry is saved as read back with getAccessExpires, not as the
	    					// raw expires_in string. That is the form fbAlreadyLoggedIn passes to
	    					// setAccessExpires.
	    					facebook.setAccessToken(accessToken);
	    					facebook.setAccessExpiresIn(accessExpiresIn);
	    					
	    					// Only store data if the user successfully logged in
	    					prefsSetString("fb_access_token", accessToken);
	    					prefsSetLong("fb_access_expires", facebook.getAccessExpires());
	    					
	    					haveAccessToken();
	    				}
	    	
	    				@Override
	    				public void onFacebookError(FacebookError error) {
	    					Log.d(MainActivity.logName, "FacebookError");
	    					Log.d(MainActivity.logName, error.getMessage());
	    					// Any error or cancel reports a failed login with ID "0", the same as
	    					// skipFbLogIn.
	    					skipFbLogIn();
	    				}
	    	
	    				@Override
	    				public void onError(DialogError e) {
	    					Log.d(MainActivity.logName, "error");
	    					skipFbLogIn();
	    				}
	    	
		    			@Override
		    			public void onCancel() {
		    				Log.d(MainActivity.logName, "cancel");
		    				skipFbLogIn();
		    			}
		    	
		    		});
        		}else{
        			haveAccessToken();
        		}
        	}
		        		
		});
	}
	
	/**
	 * Fetches the user's profile and reports the result to the engine. A network failure leaves
	 * the response empty, and the JSON parse rejects it. That case and a reply with no id both
	 * report failure with ID "0". Only an id that parses is saved under fb_id and reported as a
	 * success.
	 */
	void haveAccessToken(){
		// Make the Facebook API request
		String response = "";
		try {
			response = facebook.request("me");
		} catch (IOException e) {
			Log.w(MainActivity.logName, "IOException when getting Facebook response");
		}
		
		// Parse the response
		String fbId = "0";
		try{
			JSONObject jsonObject = new JSONObject(response);
	    	fbId = jsonObject.getString("id");
	    	prefsSetString("fb_id", fbId);
		}catch(JSONException e){
			Log.w(MainActivity.logName, "JSON Error in Facebook response");
			Log.w(MainActivity.logName, "response: " + response);
			onUserLoggedIn(false, fbId);
			return;
		}

		// Send the FB ID and logged-in status back to the game engine
		onUserLoggedIn(true, fbId);
	}
	
	void skipFbLogIn(){
		onUserLoggedIn(false, "0");
	}
	
	/**
	 * Posts the login result to the rendering thread, where the renderer passes it to native code
	 * along with this view.
	 */
	void onUserLoggedIn(final boolean successfulLogin, final String fbId){
		queueEvent(new Runnable() {// This method will be called on the rendering thread:
    		public void run() {
    			mRenderer.onUserLoggedIn(successfulLogin, fbId);
    		}});
	}
	
	/**
	 * Rebuilds every sound object on the UI-thread handler. playAudio, pauseMusic and audioDestroy
	 * post to the same handler, so they run after this setup in the order they were posted. Each
	 * field of R.raw is read by reflection, so every raw resource is loaded.
	 */
	public void audioInit(){
		
		runOnUIThread.post(new Runnable(){
        	public void run() {
        		
        		mSoundPool = new SoundPool(MAX_SOUNDPOOL_STREAMS, AudioManager.STREAM_MUSIC, 0);
		
				mSoundMap = new HashMap<String, Integer>();
				Field[] fields = R.raw.class.getFields();
				
				for(Field f : fields) {
					try {
						// The fields are static, so no instance is passed.
						int resourceID = f.getInt(null);
			
						// Treat background music as a special case
						if(f.getName().equals("music")){
							// This is the intro of our background music
							mMediaPlayerIntro = MediaPlayer.create(mContext, resourceID);
							mMediaPlayerIntro.setLooping(false);
						    mMediaPlayerIntro.setVolume(0.1f, 0.1f);
						    mSoundMap.put(f.getName(), resourceID); // This will let us find it later
						}else if(f.getName().equals("music_loop")){
							// This is the loop of the background music
							mMediaPlayerLoop = MediaPlayer.create(mContext, resourceID);
							mMediaPlayerLoop.setLooping(true);
							mMediaPlayerLoop.setVolume(0.1f, 0.1f);
						    mSoundMap.put(f.getName(), resourceID); // This will let us find it later
						}else{
							String name = f.getName();
							// The pool loads the sound and returns its own sound ID, which is what
							// play expects, not the resource ID.
							int soundID = mSoundPool.load(mContext, resourceID, 1);
							mSoundMap.put(name, soundID);
						}
					} catch (IllegalAccessException e) {
						Log.e(MainActivity.logName, "Warning: MainView::audioInit() failed to access resource id for " + f.getName());
						// An unreadable field stops setup here, before the completion listener
						// below is set.
						return;
					}
				}
				
				// When the one-shot intro ends, the looping track starts, so the music plays the
				// intro once and then repeats the loop. The loop player is captured when the
				// listener is created.
				mMediaPlayerIntro.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {      
					final MediaPlayer mpLoop = mMediaPlayerLoop;
					
					@Override 
				    public void onCompletion(MediaPlayer mp) {
						mpLoop.start();
					}
		        });
        	}});
	}
	
	/**
	 * Releases both players and the pool and sets them to null. The next audioInit then builds new
	 * ones, and the null checks in pauseMusic see them as gone.
	 */
	public void audioDestroy(){
		runOnUIThread.post(new Runnable(){
        	public void run() {
        		if(mMediaPlayerIntro != null){
        			mMediaPlayerIntro.release();
        			mMediaPlayerIntro = null;
        		}
        		if(mMediaPlayerLoop != null){
        			mMediaPlayerLoop.release();
        			mMediaPlayerLoop = null;
        		}
        		if(mSoundPool != null){
	        		mSoundPool.release();
	        		mSoundPool = null;
        		}
        	}});
	}
	
	public void playAudio(final String name, final boolean looping, final int numRepeats, 
						  final float lVolume, final float rVolume, final float rate){
		
		runOnUIThread.post(new Runnable(){
        	public void run() {
        		// "music" starts the intro player, and its completion listener starts the loop.
        		// Any other name looks up a SoundPool sound ID.
        		if(name.equals("music")){
	        		// Starts playing the intro music
					mMediaPlayerIntro.start();
        		}else{
        			Integer resourceID = mSoundMap.get(name);
        	    	if(resourceID != null){
        				// SoundPool treats -1 as looping forever. Otherwise the sound repeats
        				// numRepeats extra times, so 0 plays once and 2 plays three times. Every
        				// sound uses priority 1.
        				int loop = looping ? -1: numRepeats;
    					int result = mSoundPool.play(resourceID, lVolume, rVolume, 1, loop, rate);
    					// play returns 0 when no stream could be started.
    					if(result == 0){
    						Log.e(MainActivity.logName, "Warning: MainView::playAudio() failed to play " + name);
    					}
        			}else{
        				Log.e(MainActivity.logName, "Warning: MainView::playAudio() unable to find sound " + name);
        			}
        		}
        	}});
	}
	
	/**
	 * Stops the music and rewinds it. The intro is rewound whether or not it was playing, but the
	 * loop only if it was playing. The next playAudio("music") therefore starts from the beginning
	 * of the intro.
	 */
	public void pauseMusic(){
		runOnUIThread.post(new Runnable(){
        	public void run() {
        		if(mMediaPlayerIntro != null){
	        		if(mMediaPlayerIntro.isPlaying()){
	        			mMediaPlayerIntro.pause();
	        			mMediaPlayerIntro.seekTo(0);
	        		}else{
	        			mMediaPlayerIntro.seekTo(0);
	        		}
        		}
        		
        		if(mMediaPlayerLoop != null){
					if(mMediaPlayerLoop.isPlaying()){
	        			mMediaPlayerLoop.pause();
	        			mMediaPlayerLoop.seekTo(0);
	        		}
        		}
        	}});
	}
	
	/**
	 * Joins the names of all raw resources with single spaces and trims the trailing one. Fields
	 * a, b and c give "a b c", and no fields give "".
	 */
	public String getAudioResourceNamesString(){
		
		Field[] fields = R.raw.class.getFields();
		String filesString = "";
		
		for(Field f : fields) {
        	filesString += (f.getName() + " ");
		}
		
		return filesString.trim();
	}
	
	/**
	 * Runs the back-press callback on the rendering thread
	 */
	public void onBackPressed() {
		// Queued so the renderer's native callback runs on the rendering thread, like the login
		// result.
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.onBackPressed();
			}
		});
	}
	
	/**
	 * Finishes the hosting activity
	 */
	public void finishActivity() {
		// Finishing the activity drives its onPause, onStop and onDestroy, which reach this view
		// through MainActivity.
		mMainActivity.finish();
	}
}
