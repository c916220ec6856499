/*
 * Builds each screen's toolbar once onCreate is done, from settings a subclass stored in fields
 * during onCreate: an optional custom layout with a title and a back area, the navigation icon, an
 * action icon and a right button. The setters only store values, except the two colour setters,
 * which also repaint a button that already exists, so shaping calls must come before onPostCreate.
 * Clicks go to overridable hooks: onNavigationClick, which finishes by default, and
 * showPasswordDialog and onRightButtonClick, which are empty. Every icon is an R.raw SVG drawn 24
 * dp square through PictureUtils.
 */
package com.soltera.pomaquy.activitys;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.swipeback.app.SwipeBackActivity;

/**
 * Base of the app's screens with a toolbar. The layout holds a Toolbar with the id "toolbar";
 * subclasses set the title, the navigation icon and the toolbar buttons before calling
 * super.onPostCreate, which builds the toolbar from them.
 */
public class BaseActivity extends SwipeBackActivity {
    protected Context context = this;
    protected Context mContext = this;
    protected Activity activity = this;
    /** Shown while a captcha image loads or when it fails. */
    protected Drawable placeholder = new ColorDrawable(Color.LTGRAY);
    protected Drawable imagePlaceholder = new ColorDrawable(Color.LTGRAY);

    private int actionBarLayout;
    private boolean backEnabled = true;
    private boolean showRightButton;
    private int rightButtonIcon;
    private int rightButtonColor;
    private boolean showActionIcon;
    private int actionIconRes;
    private int actionIconColor;

    private Toolbar toolbar;
    private TextView titleView;
    private ImageView rightButton;
    private ImageView actionIcon;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar gets none of this, and the stored settings are ignored.
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        View back = null;
        // The custom layout becomes one more child of the toolbar. If its tv_title is missing,
        // titleView stays null and the built-in title remains. If its lin_back is missing, back
        // stays null and the toolbar's own navigation icon is used.
        if (actionBarLayout != 0) {
            View custom = getLayoutInflater().inflate(actionBarLayout, toolbar, false);
            toolbar.addView(custom);
            titleView = (TextView) custom.findViewById(R.id.tv_title);
            back = custom.findViewById(R.id.lin_back);
        }
        // With a custom title view, the built-in title is hidden so the title shows only once;
        // onTitleChanged keeps the view current afterwards.
        if (titleView != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            titleView.setText(getTitle());
        }
        View.OnClickListener navigationClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick();
            }
        };
        // A subclass icon forces a navigation button even with back disabled; otherwise
        // backEnabled, true by default, decides. The colour comes from getNavigationIconColor only
        // when tintNavigationIcon returns true, else from the navigation title colour.
        if (hasNavigationIcon() || backEnabled) {
            int icon = hasNavigationIcon() ? getNavigationIcon() : R.raw.ic_back_topbar_24px;
            int color = tintNavigationIcon() ? getNavigationIconColor()
                    : ContextCompat.getColor(this, R.color.color_nagivation_title);
            ImageView backImage = back == null ? null : (ImageView) back.findViewById(R.id.img_back);
            // When the custom layout has img_back, the icon is drawn there and the whole lin_back
            // area takes the click; otherwise the toolbar's own navigation icon is used.
            if (backImage != null) {
                setIcon(backImage, icon, color);
                back.setOnClickListener(navigationClick);
            } else {
                toolbar.setNavigationIcon(PictureUtils.createDrawable(this, icon, Color.BLACK, color, iconSize(), iconSize()));
                toolbar.setNavigationOnClickListener(navigationClick);
            }
        } else if (back != null) {
            back.setVisibility(View.GONE);
        }
        // The action icon is added before the right button; both become END-gravity children of
        // the toolbar.
        if (showActionIcon) {
            actionIcon = addToolbarButton(actionIconRes, actionIconColor);
            actionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPasswordDialog();
                }
            });
        }
        if (showRightButton) {
            rightButton = addToolbarButton(rightButtonIcon, rightButtonColor);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightButtonClick();
                }
            });
        }
    }

    /**
     * Wraps an SVG icon in a new ImageView with half an icon size, 12 dp, of padding on every
     * side, then adds it at the end of the toolbar, centred vertically.
     */
    private ImageView addToolbarButton(int icon, int color) {
        ImageView button = new ImageView(this);
        int padding = iconSize() / 2;
        button.setPadding(padding, padding, padding, padding);
        setIcon(button, icon, color);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        toolbar.addView(button, params);
        return button;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Swipe-back from SwipeBackActivity is off for every screen unless a subclass overrides this.
     */
    @Override
    public boolean allowsSwipeBack() {
        return false;
    }

    public boolean hasNavigationIcon() {
        return false;
    }

    public boolean tintNavigationIcon() {
        return false;
    }

    public int getNavigationIconColor() {
        return ContextCompat.getColor(this, R.color.color_nagivation_title);
    }

    /** An R.raw SVG icon. */
    public int getNavigationIcon() {
        return R.raw.ic_back_topbar_24px;
    }

    public void onNavigationClick() {
        finish();
    }

    /** Whether the toolbar shows the back arrow. */
    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
    }

    /** A layout put into the toolbar; its tv_title shows the title and its lin_back/img_back the back icon. */
    public void setActionBarLayout(int layoutRes) {
        actionBarLayout = layoutRes;
    }

    /** The toolbar's action icon (an R.raw SVG); tapping it calls showPasswordDialog(). */
    public void setActionBarIcon(boolean show, int svgRes, int color) {
        showActionIcon = show;
        actionIconRes = svgRes;
        actionIconColor = color;
    }

    public void setActionIconColor(int color) {
        actionIconColor = color;
        if (actionIcon != null) {
            setIcon(actionIcon, actionIconRes, color);
        }
    }

    /**
     * Gives a popup a view to hang from: the action icon once it has been added, else the toolbar,
     * which is null before onPostCreate or when the layout has none.
     */
    public View getAnchorView() {
        return actionIcon != null ? actionIcon : toolbar;
    }

    public void showPasswordDialog() {
    }

    /** The toolbar's right button (an R.raw SVG); tapping it calls onRightButtonClick(). */
    public void setRightButton(boolean show, int svgRes, int color) {
        showRightButton = show;
        rightButtonIcon = svgRes;
        rightButtonColor = color;
    }

    public View getRightButton() {
        return rightButton;
    }

    public void setRightButtonColor(int color) {
        rightButtonColor = color;
        if (rightButton != null) {
            setIcon(rightButton, rightButtonIcon, color);
        }
    }

    public void onRightButtonClick() {
    }

    /**
     * Converts 24 dp to pixels, rounded to nearest: at density 3.0, 24 × 3 + 0.5 = 72.5, cut to 72
     * px.
     */
    private int iconSize() {
        return (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Draws the SVG icon into the view at iconSize square, passing black and the given colour to
     * PictureUtils.
     */
    private void setIcon(ImageView view, int icon, int color) {
        PictureUtils.showPictureWithStyle(this, view, icon, Color.BLACK, color, iconSize(), iconSize());
    }
}
