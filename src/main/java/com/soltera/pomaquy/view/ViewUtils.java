/*
 * Stateless static helpers that act only on their arguments. They format hex, build themed alert
 * dialogs with the message in an inflated TextView, find image views and draw vector icons into
 * them, and detach a Fresco controller listener. They also run fade, top-margin and translation
 * animations.
 */
package com.soltera.pomaquy.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.picture.PictureUtils;

import java.lang.reflect.Field;

public class ViewUtils {

    /**
     * Pads to at least two hex digits: 5 gives "05" and 171 gives "ab". Values above 255 keep all
     * their digits, and negatives give eight.
     */
    public static String toHex2(int val) {
        String hex = Integer.toHexString(val);
        return String.format(hex.length() < 2 ? "0%s" : "%s", hex);
    }


    /**
     * title and message are string resource ids. An id of 0, or one that resolves to empty text,
     * skips that part. The message goes into the root of dialog_gif_info, which the cast requires
     * to be a TextView. The builder is returned unshown so callers can add buttons.
     */
    public static AlertDialog.Builder createDialogFromRes(Context context, int title, int message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);


        if (title != 0) {
            String titleStr = context.getResources().getString(title);
            if (!TextUtils.isEmpty(titleStr)) {
                builder.setTitle(titleStr);
            }

        }

        if (message != 0) {
            String messageStr = context.getResources().getString(message);
            if (!TextUtils.isEmpty(messageStr)) {

                TextView tv = (TextView) View.inflate(context, R.layout.dialog_gif_info,null);
                builder.setView(tv);
                tv.setText(messageStr);
            }
        }

        return builder;
    }
    /**
     * Takes text directly instead of resource ids; a null or empty title or message is left out.
     */
    public static AlertDialog.Builder createDialog(Context context, CharSequence title, CharSequence message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);


        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {

            TextView tv = (TextView) View.inflate(context, R.layout.dialog_gif_info,null);
            builder.setView(tv);
            tv.setText(message);
        }


        return builder;
    }

    /**
     * Returns null when the id is not found, and throws ClassCastException when the view found is
     * not an ImageView.
     */
    public static ImageView findImageView(Activity parent, int id) {
        return (ImageView) parent.findViewById(id);
    }

    public static ImageView findImageView(View parent, int id) {
        return (ImageView) parent.findViewById(id);
    }

    /**
     * dimen is used as both width and height.
     */
    public static void setActivityIcon(Activity context, int id, int svgRes, int color, int dimen) {
        PictureUtils.showPictureWithStyle(context, findImageView(context, id),  svgRes, Color.BLACK, color, dimen, dimen);
    }

    public static void setViewIcon(View context, int id, int svgRes, int color, int dimen) {
        PictureUtils.showPictureWithStyle(context.getContext(), findImageView(context, id),  svgRes, Color.BLACK, color, dimen, dimen);
    }

    // Detaches the controller listener via reflection on the superclass's private field.
    public static boolean clearControllerListener(SimpleDraweeView draweeView) {
        // Returns false for a null view or below Android N. On N and up it returns true even when
        // there is no controller or listener, or when the reflection failed.
        if (draweeView == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            DraweeController controller = draweeView.getController();
            if (controller != null && controller instanceof AbstractDraweeController) {

                // mControllerListener is looked up by name on the superclass of the controller's
                // runtime class.
                Class<?> controllerSuperclass = ((PipelineDraweeController) controller).getClass().getSuperclass();
                try {
                    Field field = controllerSuperclass.getDeclaredField("mControllerListener");
                    field.setAccessible(true);
                    Object value = field.get(controller);
                    // Only a non-null listener is removed; any reflection error is printed and
                    // otherwise ignored.
                    if (value != null) {
                        ((AbstractDraweeController) controller).removeControllerListener((ControllerListener) value);
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            return true;
        }
        return false;
    }

    /**
     * Runs from transparent to opaque over duration ms as a view Animation, so the view's alpha
     * property itself is not changed.
     */
    public static void fadeIn(View view, int duration) {
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(duration);
        view.startAnimation(anim);
    }


    /**
     * Does nothing when params.topMargin already equals to. Otherwise it mutates the caller's
     * params on each frame and applies the change with requestLayout.
     */
    public static void animateTopMargin(final View view, final FrameLayout.LayoutParams params, final int from, final int to, final boolean reverse, int duration) {
        if (params.topMargin != to) {
            Animation a = new Animation() {


                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);

                    if (!reverse) {
                        // Time 0 leaves the margin unchanged, and the last frame snaps exactly to
                        // the target.
                        if (interpolatedTime != 0) {
                            float topMargin;
                            if (interpolatedTime == 1) {
                                topMargin = to;
                            } else {
                                // Example: from 200 and to 50 at time 0.4 gives 200 - 150 * 0.4 =
                                // 140.
                                topMargin = from - (from - to) * interpolatedTime;

                            }
                            // Only the non-reverse branch sets gravity, pinning the view to the
                            // top and centering it horizontally.
                            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            params.topMargin = (int) topMargin;
                            view.requestLayout();


                        }
                    } else {
                        if (interpolatedTime != 0) {
                            float topMargin;
                            if (interpolatedTime == 1) {
                                topMargin = to;
                            } else {
                                // This is the same interpolation as the other branch. Example:
                                // from 50 and to 200 at time 0.5 gives 125.
                                topMargin = from + (to - from) * interpolatedTime;

                            }
                            params.topMargin = (int) topMargin;
                            view.requestLayout();

                        }
                    }

                }
            };


            a.setDuration(duration);

            view.startAnimation(a);
        }
    }

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }

    public static void animateTranslationY(View view, float translationY) {
        // Uses ViewPropertyAnimator with its default duration and changes the real translation
        // property, unlike the Animation-based helpers above.
        view.animate().translationY(translationY);
    }

}
