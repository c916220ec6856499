/*
 * Stored like data for one gif; exists marks whether a row was found.
 */
package com.soltera.pomaquy.member;

public class LikeState {
    public int gifId;

    public int likeCount;

    public int likedFlag;

    public int dislikeCount;

    public boolean exists;
}
