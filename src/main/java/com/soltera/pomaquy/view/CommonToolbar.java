/*
 * A support Toolbar that, when attached to a window on API 19 or 20 only, adds the status bar
 * height to its layout height and uses it as top padding, so its content sits below the status
 * bar.
 */
package com.soltera.pomaquy.view;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.soltera.pomaquy.util.CommonUtils;

public class CommonToolbar extends Toolbar {
  public CommonToolbar(Context context,AttributeSet attrs){
      super(context,attrs);
  }
  private  void  applyStatusBarPadding(){
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
          int statusBarHeight = CommonUtils.getStatusBarHeight(getContext());
          getLayoutParams().height += statusBarHeight;
          setPadding(0,statusBarHeight,0,0);
      }

  }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyStatusBarPadding();
    }
}
