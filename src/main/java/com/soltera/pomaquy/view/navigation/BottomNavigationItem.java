/*
 * A tab view with an icon and a text label that moves and scales between a checked and an
 * unchecked look. setContent fills the label and icon and stores both colours and the icon
 * resource. The container calls setChecked on every tab at each selection; each call re-shows the
 * icon in the matching colour and adjusts the icon gravity, top margin and label scale. The first
 * setChecked call applies the end state at once; in the default non-shifting mode, later calls
 * animate it.
 */
package com.soltera.pomaquy.view.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PointerIconCompat;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.view.ViewUtils;

 public class BottomNavigationItem extends FrameLayout implements NavigationItem
{
	private int animDuration;
	private ImageView icon;
	private TextView label;
	private boolean shiftingMode;
	private float selectedScale;
	private float unselectedScale;
	private int iconMargin;
	private int marginOffset;
	private int itemPosition = -1;
	private int iconRes;
	private boolean setCheckedCalled;
	private boolean animateLabel = true;
	private int iconSize;

	private int bgColor;
	private int checkedColor;
	private int uncheckedColor;

	public BottomNavigationItem(Context context)
	{
		super(context);
		// Passed as the label scale duration in milliseconds and also to
		// ViewUtils.animateTopMargin.
		animDuration = 200;
		final Resources res = getResources();
		int unselectedTextSize = res.getDimensionPixelSize(R.dimen.text_unselect_size);
		int selectedTextSize = res.getDimensionPixelSize(R.dimen.text_select_size);
		// Built from dpToPx with 6 and 2. An unchecked icon sits at iconMargin, and a checked one
		// in non-shifting mode sits marginOffset higher, at 6 − 2 = 4.
		iconMargin = CommonUtils.dpToPx(getContext(), 6);
		marginOffset = CommonUtils.dpToPx(getContext(), 2);
		// With a 12 px unselected and a 14 px selected size, an unchecked label is scaled to 12/14
		// ≈ 0.86 and a checked one back to 1.
		selectedScale = selectedTextSize * 1.0f / unselectedTextSize;
		unselectedScale = unselectedTextSize * 1.0f / selectedTextSize;

		LayoutInflater.from(context).inflate(R.layout.tab_bottom_navigation_layout, this, true);

		setBackgroundResource(R.drawable.bg_nativgation_item);

		icon = (ImageView) findViewById(R.id.icon);
		label = (TextView) findViewById(R.id.tv_lable);

		iconSize = CommonUtils.dpToPx(context,24);
	}

	public void setContent(String content, int iconResId,int selectedColor,int unselectedColor)
	{
		label.setText(content);
		PictureUtils.showPictureWithStyle(getContext(),icon,iconResId,Color.BLACK,unselectedColor,iconSize,iconSize);

		this.checkedColor = selectedColor;
		this.uncheckedColor = unselectedColor;
		// Kept so setChecked can show the same icon again in the checked or unchecked colour.
		this.iconRes = iconResId;
	}

	@Override
	public int getBgColor()
	{
		return bgColor;
	}

	public int getItemPosition()
	{
		return itemPosition;
	}

	@Override
	public View getView()
	{
		return this;
	}


	public void setBgColor(int color)
	{
		bgColor = color;
	}

    @Override
    public void setChecked(boolean checked)
    {
        // Before the first layout the label width is 0, so the icon size stands in and the pivot
        // lands at iconSize/2.
        int labelWidth = label.getWidth();
        if(labelWidth==0){
            labelWidth = iconSize;
        }
        ViewCompat.setPivotX(label, labelWidth/2);
        // Pivoting on the baseline keeps the text resting on the same line while it scales.
        ViewCompat.setPivotY(label, label.getBaseline());
        // Shifting mode switches without animation. A checked tab shows its label at full size
        // with the icon pinned to the top. An unchecked tab hides the label at half size and
        // centres the icon.
        if (shiftingMode)
        {
            if (checked)
            {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
				params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
				params.topMargin = iconMargin;
				icon.setLayoutParams(params);
                label.setVisibility(View.VISIBLE);
                ViewCompat.setScaleX(label, 1f);
                ViewCompat.setScaleY(label, 1f);
            } else
            {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
				params.gravity = Gravity.CENTER;
				params.topMargin = iconMargin;
				icon.setLayoutParams(params);
                label.setVisibility(View.INVISIBLE);
                ViewCompat.setScaleX(label, 0.5f);
                ViewCompat.setScaleY(label, 0.5f);
            }
        } else if (animateLabel)
        {
            if (checked)
            {
				FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) icon.getLayoutParams();
                // setCheckedCalled is false only on the first call. The initial state is therefore
                // set directly, and only later selection changes are animated.
                if (!setCheckedCalled){
					iconParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
					iconParams.topMargin = iconMargin-marginOffset;
					icon.setLayoutParams(iconParams);
					ViewCompat.setScaleX(label, 1f);
                    ViewCompat.setScaleY(label, 1f);
                }else{
                    // Animates the top margin from iconMargin to iconMargin-marginOffset; the pair
                    // is reversed below for unchecking. Both label animate() calls return the same
                    // ViewPropertyAnimator, so the X and Y scales run together.
                    ViewUtils.animateTopMargin(icon, iconParams, iconMargin, iconMargin-marginOffset, false, animDuration);
					label.animate().setDuration(animDuration).scaleX(1f);
					label.animate().setDuration(animDuration).scaleY(1f);
                }
            } else
            {
                FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) icon.getLayoutParams();
                if (!setCheckedCalled ){
					iconParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
					iconParams.topMargin = iconMargin;
					icon.setLayoutParams(iconParams);
					ViewCompat.setScaleY(label, unselectedScale);
                    ViewCompat.setScaleX(label, unselectedScale);
                }else{
                    ViewUtils.animateTopMargin(icon, iconParams, iconMargin-marginOffset, iconMargin, true, animDuration);
					label.animate().setDuration(animDuration).scaleX(unselectedScale);
					label.animate().setDuration(animDuration).scaleY(unselectedScale);
                }
            }
        }
        // Runs in every mode after the layout changes, so the icon colour follows the checked
        // state even when shiftingMode and animateLabel are both off.
        PictureUtils.showPictureWithStyle(getContext(),icon ,iconRes ,Color.BLACK,checked?checkedColor:uncheckedColor,iconSize,iconSize);
        // The selected state lets a ColorStateList given to setTextColor choose the label colour.
        label.setSelected(checked);
        // From here on, non-shifting changes animate instead of jumping.
        setCheckedCalled = true;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
        icon.setEnabled(enabled);

        if (enabled) {
            ViewCompat.setPointerIcon(this,
                    PointerIconCompat.getSystemIcon(getContext(),
                            PointerIconCompat.TYPE_HAND));
        } else {
            ViewCompat.setPointerIcon(this, null);
        }
    }

	public void setItemBackground(int background)
	{
		Drawable backgroundDrawable = background == 0 ? null : ContextCompat.getDrawable(getContext(),
				background);
		ViewCompat.setBackground(this, backgroundDrawable);
	}

	public void setItemPosition(int position)
	{
		itemPosition = position;
	}

	public void setShiftingMode(boolean enabled)
	{
		shiftingMode = enabled;
	}

	/**
	 * CustomBottomNavigationView.addItem passes R.color.color_bottom_text here.
	 */
	public void setTextColor(ColorStateList sl) {
    	label.setTextColor(sl);
	}
}
