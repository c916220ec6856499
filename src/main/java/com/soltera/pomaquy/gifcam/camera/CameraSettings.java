/*
 * Static accessors for GIF capture settings kept in the private SharedPreferences file
 * "gif_setting". Each read falls back to a fixed default when its key is absent. Duration and
 * frame delay are not stored; they are derived from the stored framerate and frame count.
 */
package com.soltera.pomaquy.gifcam.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class CameraSettings {

    public static int getTargetWidth(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("gif_setting", Context.MODE_PRIVATE);
        return preferences.getInt("gif_t_width", 300);
    }

    public static int getTargetHeight(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("gif_setting", Context.MODE_PRIVATE);
        return preferences.getInt("gif_t_height", 300);
    }

    public static int getFramerate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("gif_setting", Context.MODE_PRIVATE);
        return preferences.getInt("gif_framerate", 10);
    }

    /**
     * Milliseconds for the whole clip. With the defaults, a 100 ms delay times 24 frames gives
     * 2400.
     */
    public static int getDuration(Context context) {
        return getFrameDelay(context) * getFrameCount(context);
    }

    public static int getFrameCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("gif_setting", Context.MODE_PRIVATE);
        return preferences.getInt("gif_frame_count", 24);
    }

    public static int getFrameDelay(Context context) {
        // 1000 / framerate is integer division, so 10 fps gives 100 ms and 15 fps gives 66. A
        // stored framerate of 0 makes the division throw ArithmeticException.
        return Math.round(1000 / getFramerate(context));
    }

    public static boolean isAutoCapture(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("gif_setting", Context.MODE_PRIVATE);
        return preferences.getBoolean("auto_capture", true);
    }

    public static void setCameraId(Context context, int id) {
        SharedPreferences preferences = context.getSharedPreferences("gif_setting", Context.MODE_PRIVATE);
        // commit saves the id before returning. getCameraId gives 0 until an id has been saved.
        preferences.edit().putInt("camera_id", id).commit();
    }

    public static int getCameraId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("gif_setting", Context.MODE_PRIVATE);
        return preferences.getInt("camera_id", 0);
    }

    public static int getDefaultTextColor(Context context) {
        // Always white whatever the context.
        return Color.WHITE;
    }
}
