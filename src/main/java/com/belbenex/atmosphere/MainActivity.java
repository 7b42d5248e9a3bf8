/*
 * Hosts the game in one full-screen GL view and passes each lifecycle step and the back key to it.
 * The native libraries are loaded once, when the class is first used. A screen-bright wake lock is
 * held from onStart to onStop, so the screen stays on only while the activity is visible.
 */
package com.belbenex.atmosphere;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

public class MainActivity extends Activity {
	
    static final String logName = "Atmosphere";

	static {
    	System.loadLibrary("gnustl_shared");
	    System.loadLibrary("atmosphere");
    }
    
	private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    
    private MainView mMainView;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, logName);
        
        mMainView = new MainView(this);
        setContentView(mMainView);
        mMainView.onCreate();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	mMainView.onResume();
    }
    
    @Override
    protected void onPause() {
    	// Shutdown steps run before the superclass call, in the reverse order of the start steps.
    	mMainView.onPause();
    	super.onPause();
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	mWakeLock.acquire();
    	mMainView.onStart();
    }
    
    @Override
    protected void onStop() {
    	mMainView.onStop();
    	mWakeLock.release();
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	mMainView.onDestroy();
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// The superclass is not called, so the back key does not finish the activity here. The
    	// view passes the press to the rendering thread instead.
    	mMainView.onBackPressed();
    }
}
