/*
 * Generic observer contract to register, remove and notify listeners of type T, implemented by
 * GifSubjectImpl for GifObserver.
 */
package com.soltera.pomaquy.Observers;

public interface Subject<T> {

    void registerObserver(T observer);

    void removeObserver(T observer);

    void notifyObservers();

}
