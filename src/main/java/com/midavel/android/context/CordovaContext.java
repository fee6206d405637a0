package com.midavel.android.context;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;

/**
 * Контекст для использования кордова
 */
public class CordovaContext extends SliderContext implements CordovaInterface {
	 private static final String mTAG = CordovaContext.class.getSimpleName();

    protected CordovaPlugin mActivityResultCallback;
    protected boolean mKeepRunning;
    protected boolean mActivityResultKeepRunning;

    private final ExecutorService threadPool = Executors.newCachedThreadPool();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs only while instance is still null, so the intent extra is set on the first created
		// activity only.
		if (instance == null) {
			Intent intent = getIntent();
			// эта активити не была запущена намерением
			if (intent == null){
				intent = new Intent().setClass(this, getClass());
				setIntent(intent);
			}

            // The timeout is passed as the string "120000", in milliseconds this is 120 seconds,
            // under the lower-case name that CordovaWebView.getProperty looks up.
            intent.putExtra(
                    "loadurltimeoutvalue",
                    "120000"
            );
		}
	}

    @Override
    public void startActivityForResult(CordovaPlugin iPlugin, Intent intent, int requestCode) {
        // The previous keep-running flag is saved so it can be restored when the result comes
        // back.
        mActivityResultCallback = iPlugin;
        mActivityResultKeepRunning = mKeepRunning;
        
        // пока плагин ждёт результата, активити не держится запущенной
        if (iPlugin != null){
            mKeepRunning = false;
        }
        
        // Call super handling to start the Intent
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin iPlugin) {
    	mActivityResultCallback = iPlugin;
    }

    @Override
    public Activity getActivity() {
		return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        LOG.d(mTAG, "onMessage(" + id + "," + data + ")");
        // Only the "exit" message closes the activity; every message returns null.
        if ("exit".equals(id)) {
        	super.finish();
    	}
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
