/*
 * Connects the GL surface callbacks and the activity lifecycle to native entry points. At the
 * start of each frame, on the rendering thread, it hands native code the touch events the view
 * queued on the UI thread and the latest tilt angles, then calls nativeRender. The view given to
 * onCreate is stored and passed along with the render and login calls.
 */
package com.belbenex.atmosphere;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RendererWrapper implements GLSurfaceView.Renderer {
	
	public RendererWrapper(){
		super();

		touchEvents = new ConcurrentLinkedQueue<MotionEvent>();
		
		// Initialize arrays
		accelerometerValues = new float[3];
	}
	
	/**
	 * Native code receives the view before the field is set. The field is read only by later frame
	 * and login calls.
	 */
	public void onCreate(MainView view){
		nativeCreate(view);
		myMainView = view;
	}
	
	public void onDestroy(){
		nativeDestroy();
	}
	
	public void onStart(){
		nativeStart();
	}
	
	public void onStop(){
		nativeStop();
	}
	
	/**
	 * Runs on the rendering thread each time a new GL context is created, which can happen more
	 * than once in a surface's life.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeGLContextCreated();
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		nativeResize(w, h);
	}
	

	public void onDrawFrame(GL10 gl) {
		
		handleInput();
		nativeRender(myMainView);
	}
	
	void onUserLoggedIn(boolean successfulLogin, String fbId){
		nativeOnUserLoggedIn(successfulLogin, fbId, myMainView);
	}
	
	void setAccelerometerValues(float x, float y, float z){
		synchronized(accelerometerValues) {
			accelerometerValues[0] = x;
			accelerometerValues[1] = y;
			accelerometerValues[2] = z;
		}
	}
	
	/**
	 * Drains every queued event, so all events that arrived between frames are delivered before
	 * the next render.
	 */
	private void handleInput(){
		
		while(!touchEvents.isEmpty()){
			MotionEvent event = touchEvents.poll();
			// getActionMasked strips the pointer index, and getActionIndex names the pointer that
			// went down or up. When a second finger lands, the action is POINTER_DOWN with index
			// 1, and only that finger's position is pushed.
			final int action = event.getActionMasked();
	        
	        // Get the index of the pointer that caused this event
	        final int index = event.getActionIndex();
			 
	        if((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN)){
	        	
	        	pushTouchDownEvent(event.getX(index), event.getY(index));
	        	
	        }else if(action == MotionEvent.ACTION_MOVE){
	        	
	        	// A move event carries every active pointer, so each pointer's position is pushed.
	        	final int pointerCount = event.getPointerCount();
	        	for(int p = 0; p < pointerCount; p++){
	        		pushTouchMoveEvent(event.getX(p), event.getY(p));
	        	}
		        	
	        }else if((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP)){
	        	
	        	pushTouchUpEvent(event.getX(index), event.getY(index));
	        	
	        }
	    }
		
		// Send the accelerometer data
		synchronized (accelerometerValues) {
		
			// Sent once per frame even if the values have not changed. The lock ensures all three
			// values come from the same sensor update.
			pushAccelerometerEvent(accelerometerValues[0], accelerometerValues[1], accelerometerValues[2]);
		}
	}
	
	protected void onBackPressed() {
		nativeOnBackPressed();
	}
	
	
	private native void nativeCreate(MainView mainView);
	private native void nativeDestroy();	
	private native void nativeStart();
	private native void nativeStop();
	private native void nativeGLContextCreated();
	private native void nativeResize(int w, int h);
	private native void nativeRender(MainView mainView);
	private native void nativeOnUserLoggedIn(boolean successfulLogin, String fbId, MainView mainView);
	private native void nativeOnBackPressed();
	
	private native void pushTouchDownEvent(float x, float y);
	private native void pushTouchMoveEvent(float x, float y);
	private native void pushTouchUpEvent(float x, float y);
	
	private native void pushAccelerometerEvent(float x, float y, float z);
	
	/**
	 * The concurrent queue lets the UI thread add events while the rendering thread polls them.
	 */
	public ConcurrentLinkedQueue<MotionEvent> touchEvents;
	/**
	 * Also serves as the lock shared by the sensor writer and the frame reader.
	 */
	private float[] accelerometerValues;
	
	// Our parent GLSurfaceView instance
	private MainView myMainView = null;
}
