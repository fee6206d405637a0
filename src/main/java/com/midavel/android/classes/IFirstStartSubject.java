/*
 * Subject side of the first-start observer pairing: it registers, removes and notifies observers.
 */
package com.midavel.android.classes;

import java.util.ArrayList;

public interface IFirstStartSubject {
    /**
     * Interface fields are implicitly public static final, so every implementor shares this one
     * list, which can only be mutated, not replaced.
     */
    public static ArrayList<IFirstStartObserver> I_FIRST_START_OBSERVERS = new ArrayList<IFirstStartObserver>();

    public void registerFirstStartObserver(IFirstStartObserver observer);

    public void removeFirstStartObserver(IFirstStartObserver observer);

    public void notifyFirstStartAllSuccess();

    public void notifyFirstStartAllFail();

    public void onFirstStartStart();

    public void onFirstStartFinish();

    public void removeFirstStartAllObservers();
}
