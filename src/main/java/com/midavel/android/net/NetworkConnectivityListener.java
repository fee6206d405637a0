/*
 * Tracks connectivity with a receiver for CONNECTIVITY_ACTION, keeping the latest state and, on
 * each broadcast, sending every registered handler an empty message with the what code it
 * registered. Nothing arrives until startListening is called, and the state stays UNKNOWN until
 * the first broadcast.
 */
package com.midavel.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the connectivity broadcasts and tells each registered handler of every change.
 */
public class NetworkConnectivityListener {

	public enum State {
		UNKNOWN, CONNECTED, NOT_CONNECTED
	}

	/**
	 * One what code per handler: registering the same handler again replaces its code.
	 */
	private final Map<Handler, Integer> handlers = new HashMap<Handler, Integer>();
	private volatile State state = State.UNKNOWN;
	private boolean listening = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra counts as connected.
			state = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
					? State.NOT_CONNECTED : State.CONNECTED;
			for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
				entry.getKey().sendMessage(Message.obtain(entry.getKey(), entry.getValue()));
			}
		}
	};

	public synchronized void startListening(Context context) {
		if (!listening) {
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			listening = true;
		}
	}

	public void registerHandler(Handler target, int what) {
		handlers.put(target, what);
	}

	public State getState() {
		return state;
	}
}
