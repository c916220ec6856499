/*
 * Process-wide event bus keyed by string: observers register under a key, and update(key, value)
 * hands the value to each observer registered under that key, in registration order. getObservers
 * creates each key's list lazily and shares it with all later calls. onDestory drops every key and
 * list, so observers must register again afterwards.
 */
package com.soltera.pomaquy.Observers;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;

public class ActivitySubjectImpl {
    private ArrayMap<String,List<Observer>> map = new ArrayMap<>();
    private  static ActivitySubjectImpl mImpl;
    public static ActivitySubjectImpl getInstance(){
        if(mImpl==null){
            mImpl = new ActivitySubjectImpl();
        }
        return mImpl;
    }


    /**
     * Stores an empty list for an unknown key, so a remove or update on an unused key also leaves
     * an entry in the map.
     */
    private List<Observer> getObservers(String key){
        List<Observer> observers = map.get(key);
        if(observers==null){
            observers = new ArrayList<>();
            map.put(key,observers);
        }

        return observers;
    }
    public void onDestory(){
        map.clear();
    }
    public void registerObserver(Observer observer, String key){
        getObservers(key).add(observer);
    }
    public void removeObserver(Observer observer, String key){
        getObservers(key).remove(observer);
    }
    private void notifyObservers(String key, Object value){
        List<Observer> obslist = getObservers(key);
        // This loop iterates the live list, so an onNext implementation must not register or
        // remove observers under the same key, or the ArrayList iterator throws.
        for(Observer observer : obslist){
            observer.onNext(value);
        }
    }
    public void update(String key,Object value){
        notifyObservers(key,value);
    }

    public static  String TAG_MAKE="make";
    public static String TAG_FAV = "fav";
    public  interface  Observer{
        void onNext(Object value);
    }

}
