/*
 * Keeps a list of UserObserver listeners and fans each account event out to all of them in
 * registration order. Callers reach the shared list through getInstance and must register before
 * the events they want to hear about.
 */
package com.soltera.pomaquy.user.obserber;

import com.soltera.pomaquy.user.member.UserInfo2;

import java.util.ArrayList;
import java.util.List;

public class UserObserverIml{
    private List<UserObserver> oberserList;
    private static UserObserverIml mInstance;

    /**
     * The constructor is public, so an instance made directly keeps its own separate list that
     * getInstance callers never reach.
     */
    public UserObserverIml(){
        oberserList = new ArrayList<>();
    }

    public static UserObserverIml getInstance(){
        if (mInstance == null){
            mInstance = new UserObserverIml();
        }
        return mInstance;
    }

    /**
     * No duplicate check: a listener added twice is called twice per event, and removeObserver
     * drops one occurrence at a time.
     */
    public void registerObserver(UserObserver oberser){
        oberserList.add(oberser);
    }

    public void removeObserver(UserObserver oberser){
        oberserList.remove(oberser);
    }

    //需要登录
    public void setNeedLogin(){
        // Listeners must not register or remove themselves inside a callback; the for-each over
        // the ArrayList would then throw ConcurrentModificationException.
        for (UserObserver observer : oberserList){
            observer.reLogin();
        }
    }

    //登录成功
    public void loginSuccess(UserInfo2 userInfo){
        for (UserObserver observer : oberserList){
            observer.loginSuccess(userInfo);
        }
    }

    //退出登录
    public void logout(){
        for (UserObserver observer : oberserList){
            observer.logout();
        }
    }

    //修改名字
    public void motifyName(String name){
        for (UserObserver observer : oberserList){
            observer.motifyName(name);
        }
    }

    //修改头像
    public void motifyHeadImage(String url){
        for (UserObserver observer : oberserList){
            observer.motifyHeadImage(url);
        }
    }

    //修改地址
    public void motifyAddress(String address){
        for (UserObserver observer : oberserList){
            observer.motifyAddresss(address);
        }
    }

    //修改手机号
    public void motifyPhone(String phone){
        for (UserObserver observer : oberserList){
            observer.motifyPhone(phone);
        }
    }

    //修改个性签名
    public void motifySignature(String siganure){
        for (UserObserver observer : oberserList){
            observer.motifySignature(siganure);
        }
    }

    private void notifyObservers() {

    }
}
