/*
 * A tab view built around one ImageView, created by CustomBottomNavigationView.addImageItem. The
 * constructor inflates its layout, finds the icon and fixes the icon size. setIconAndColors then
 * shows the icon and stores the checked and unchecked colours. The container reaches it through
 * NavigationItem (getView, getBgColor, setChecked) and assigns its position from add order.
 */
package com.soltera.pomaquy.view.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PointerIconCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.util.CommonUtils;

public class BottomNavigationImageItem extends FrameLayout implements NavigationItem {

    private ImageView icon;
    private boolean shiftingMode;
    private float selectedScale;
    private float unselectedScale;
    private int iconMargin;
    private int textSizeDelta;
    private int itemPosition = -1;
    private boolean animateLabel = true;
    private int iconSize;

    private int bgColor;
    private int checkedColor;
    private int uncheckedColor;

    public BottomNavigationImageItem(Context context) {
        super(context);
        final Resources res = getResources();
        int unselectedTextSize = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_text_size);
        int selectedTextSize = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_active_text_size);
        iconMargin = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_margin);
        // Derived from the two text-size dimensions. With 12 px unselected and 14 px selected,
        // textSizeDelta is -2, selectedScale is 14/12 ≈ 1.17 and unselectedScale is 12/14 ≈ 0.86.
        textSizeDelta = unselectedTextSize - selectedTextSize;
        selectedScale = selectedTextSize * 1.0f / unselectedTextSize;
        unselectedScale = unselectedTextSize * 1.0f / selectedTextSize;

        LayoutInflater.from(context).inflate(R.layout.tab_bottom_image_navigation_layout, this, true);

        setBackgroundResource(R.drawable.bg_nativgation_item);

        icon = (ImageView) findViewById(R.id.icon);
        // Pixel size from CommonUtils.dpToPx with 24, passed as both width and height to
        // showPictureWithStyle.
        iconSize = CommonUtils.dpToPx(context,24);
    }

    public void setIconAndColors(int iconResId,int selectedColor,int unselectedColor){
        // The icon is first shown with the unchecked colour argument; the checked colour is only
        // stored here.
        PictureUtils.showPictureWithStyle(getContext(), icon, iconResId, Color.BLACK, unselectedColor, iconSize, iconSize);

        this.checkedColor = selectedColor;
        this.uncheckedColor = unselectedColor;
    }

    @Override
    public int getBgColor() {
        return bgColor;
    }

    /**
     * Stays -1 until setItemPosition is called; the container sets it to the item's index in add
     * order.
     */
    public int getItemPosition() {
        return itemPosition;
    }

    @Override
    public View getView() {
        return this;
    }

    public void setBgColor(int color) {
        bgColor = color;
    }

    @Override
    public void setChecked(boolean checked) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        icon.setEnabled(enabled);

        if (enabled) {
            // Enabled items show the system hand pointer, and passing null clears it when
            // disabled.
            ViewCompat.setPointerIcon(this,
                    PointerIconCompat.getSystemIcon(getContext(), PointerIconCompat.TYPE_HAND));
        } else {
            ViewCompat.setPointerIcon(this, null);
        }
    }

    public void setItemBackground(int background) {
        // A resource id of 0 removes the background instead of looking up a drawable.
        Drawable backgroundDrawable = background == 0 ? null : ContextCompat.getDrawable(getContext(), background);
        ViewCompat.setBackground(this, backgroundDrawable);
    }

    public void setItemData(int imgId) {
        // Replaces the image directly, without the size and colour arguments that setIconAndColors
        // passes to PictureUtils.
        icon.setImageDrawable(getResources().getDrawable(imgId));
    }

    public void setItemPosition(int position) {
        itemPosition = position;
    }

    public void setShiftingMode(boolean enabled) {
        shiftingMode = enabled;
    }
}
