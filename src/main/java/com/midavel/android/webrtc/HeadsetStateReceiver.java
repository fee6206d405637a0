/*
 * Turns headset broadcasts into a plugged-in flag for registered listeners. A static table maps
 * each of three broadcast actions (the wired headset plug action and two Bluetooth headset state
 * actions) to a handler that reads that action's state extra, and the receiver's IntentFilter is
 * built from the same keys. register() attaches the receiver with that filter. onReceive and
 * queryHeadsetState both pass their intent to notifyListeners, which picks the handler by action
 * and gives every listener the result.
 */
package com.midavel.android.webrtc;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Отслеживает подключение к телефону наушников.
 */
public class HeadsetStateReceiver extends BroadcastReceiver {
    private static final Map<String, ActionHandler> ACTION_HANDLERS;
    private static final IntentFilter INTENT_FILTER = new IntentFilter();
    static {
        // Each handler reads its state extra with a default of 0, so an intent missing the extra
        // is reported as unplugged for all three actions.
        ACTION_HANDLERS = new HashMap<String, ActionHandler>() {{
            put(Intent.ACTION_HEADSET_PLUG, new ActionHandler() {
                @Override
                public boolean isPluggedIn(Intent intent) {
                    // For the wired action any nonzero state counts as plugged in.
                    return intent.getIntExtra("state", 0) != 0;
                }
            });

            put("android.bluetooth.headset.action.STATE_CHANGED", new ActionHandler() {
                @Override
                public boolean isPluggedIn(Intent intent) {
                    // Only the value 2 counts as plugged in; the default 0 and any other value
                    // count as unplugged.
                    return intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0) == 2;
                }
            });

            put("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED", new ActionHandler() {
                @Override
                public boolean isPluggedIn(Intent intent) {
                    return intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0)
                            == BluetoothProfile.STATE_CONNECTED;
                }
            });
        }};

        // The filter is built from the table's keys, so every action the receiver hears has a
        // handler.
        for (String action : ACTION_HANDLERS.keySet()) {
            INTENT_FILTER.addAction(action);
        }
    }

    private Context context;
    private final Collection<Listener> listeners = new LinkedList<Listener>();

    public HeadsetStateReceiver(Context context) {
        this.context = context;
    }

    /**
     * Returns the current sticky broadcast matching the filter, or null if there is none, which
     * the caller can use as the starting state.
     */
    public Intent register() {
        return context.registerReceiver(this, INTENT_FILTER);
    }

    public void registerListener(Listener listener) {
        // Removing first keeps a listener from being added twice, so it gets one callback per
        // event.
        unregisterListener(listener);
        listeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners the current state from the sticky broadcast, if there is one, without
     * registering this receiver again.
     */
    public void queryHeadsetState() {
        Intent stickyIntent = context.registerReceiver(null, INTENT_FILTER);
        if (stickyIntent != null)
            notifyListeners(stickyIntent);
    }

    private void notifyListeners(Intent intent) {
        boolean isHeadSetPluggedIn  = false;

        // If the intent's action matches no key, the flag stays false and listeners are still told
        // the headset is unplugged. Listeners are called on every event, even when the state has
        // not changed.
        for (Map.Entry<String, ActionHandler> entry : ACTION_HANDLERS.entrySet()) {
            String action = entry.getKey();

            if (action.equals(intent.getAction())) {
                ActionHandler actionHandler = entry.getValue();
                isHeadSetPluggedIn = actionHandler.isPluggedIn(intent);
                break;
            }
        }

        for (Listener listener : listeners) {
            listener.onStateChanged(isHeadSetPluggedIn);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyListeners(intent);
    }

    public interface Listener {
        void onStateChanged(boolean isHeadSetPluggedIn);
    }

    private interface ActionHandler {
        boolean isPluggedIn(Intent intent);
    }

}
