package com.midavel.android.events;

import com.midavel.android.functional.Fn;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers posted events, on the posting thread, to the handlers subscribed for their class.
 * Subscriptions are kept per owner, so an owner drops all of its own at once.
 */
public class Herald {

    private static class Subscription {
        final Object owner;
        final Class eventClass;
        final Fn.VoidUnary handler;

        Subscription(Object owner, Class eventClass, Fn.VoidUnary handler) {
            this.owner = owner;
            this.eventClass = eventClass;
            this.handler = handler;
        }
    }

    private final List<Subscription> subscriptions = new ArrayList<Subscription>();

    /**
     * Subscribing the same handler twice makes it run twice per event.
     */
    public synchronized <T> void subscribe(Object owner, Class<T> eventClass, Fn.VoidUnary<T> handler) {
        subscriptions.add(new Subscription(owner, eventClass, handler));
    }

    public synchronized void unsubscribe(Object owner) {
        // Going backwards keeps removals from shifting the elements not yet checked.
        for (int i = subscriptions.size() - 1; i >= 0; --i) {
            // Owners are compared by identity, not equals.
            if (subscriptions.get(i).owner == owner)
                subscriptions.remove(i);
        }
    }

    @SuppressWarnings("unchecked")
    public void post(Object event) {
        // Handlers run on a copy of the list, so they may subscribe or unsubscribe meanwhile.
        List<Subscription> current;
        synchronized (this) {
            current = new ArrayList<Subscription>(subscriptions);
        }
        for (Subscription subscription : current) {
            // A subscription for a superclass also gets its subclasses' events. A null event
            // matches nothing.
            if (subscription.eventClass.isInstance(event))
                subscription.handler.apply(event);
        }
    }
}
