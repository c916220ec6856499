/*
 * Public int fields with no behavior; the id and every counter stay 0 until a caller fills them.
 */
package com.soltera.pomaquy.member;

/**
 * One row of the views_his table: view, download and per-platform share counts of a GIF.
 */
public class ViewsInfo {
    public int id;
    public int viewCount;
    public int downCount;
    public int qqCount;
    public int wechatCount;
    public int friendsCount;
    public int sinaCount;
    public int zoneCount;
    public int moreCount;
}
