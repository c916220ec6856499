/*
 * Singleton list of MemberRecycleObserver listeners; setRecylced calls recycle on each one in
 * registration order, and a listener registered twice is called twice.
 */
package com.soltera.pomaquy.Observers.recycle;

import java.util.ArrayList;

@Deprecated
public class MemberRecycleImpl {
    private static MemberRecycleImpl mInstance;
    ArrayList<MemberRecycleObserver> observers = new ArrayList<>();

    public static MemberRecycleImpl getInstance(){
        if(mInstance==null){
            mInstance=  new MemberRecycleImpl();
        }
        return mInstance;
    }

    public void registerObserver(MemberRecycleObserver observer){
        observers.add(observer);
    }
    public void removeObserver(MemberRecycleObserver observer){
        observers.remove(observer);
    }
    /**
     * Iterates the live list, so recycle implementations must not register or remove observers
     * during this call.
     */
    private void notifyObservers(){
        for(MemberRecycleObserver observer : observers){
            observer.recycle();
        }
    }
    public void setRecylced(){
        notifyObservers();
    }

}
