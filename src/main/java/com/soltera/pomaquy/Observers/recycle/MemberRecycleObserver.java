/*
 * Callback contract invoked by MemberRecycleImpl.setRecylced.
 */
package com.soltera.pomaquy.Observers.recycle;

public interface MemberRecycleObserver {

    /**
     * Interface fields are implicitly public static final, so this is a shared constant that is
     * always false, not per-object state.
     */
    boolean isRecycle = false;

    void recycle();

}
