/*
 * A bottom tab bar that holds NavigationItem views side by side with one of them checked. Tabs are
 * text-and-icon ones from addItem or image ones from addImageItem. The first changed onLayout
 * calls layoutItems, which adds the children, wires each click to selectItem, and selects tab 0 if
 * nothing was selected yet. Items added after that never become children. selectItem is reached by
 * clicks or setSelecItem; it updates the checked states and the optional background sweep. It then
 * calls onItemSelected, or onItemReselected when the current tab is tapped.
 */
package com.soltera.pomaquy.view.navigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.soltera.pomaquy.R;

import java.util.ArrayList;
import java.util.List;

public class CustomBottomNavigationView extends FrameLayout
{
	private int itemHeight;
	private int itemWidth;
	private NavigationListener listener;
	private int revealX;
	private int revealY;
	private View revealView;
	private int selectedIndex = -1;
	private int unselectItem = -1;
	private boolean shiftingMode;

	private boolean changeBgEnabled;
	private ColorStateList textColor;
	private int actionBarHeight;

	public CustomBottomNavigationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray type = context.obtainStyledAttributes(attrs, R.styleable.MyBottomNavigationView);
		shiftingMode = type.getBoolean(R.styleable.MyBottomNavigationView_bnv_shiftingMode, true);
		if (type.hasValue(R.styleable.MyBottomNavigationView_bnv_itemTextColor))
		{
			textColor = type.getColorStateList(R.styleable.MyBottomNavigationView_bnv_itemTextColor);
		} else
		{
			// Theme fallback built by resolveTextColor, and it may be null.
			textColor = resolveTextColor(android.R.attr.textColorSecondary);
		}
		actionBarHeight = context.getResources().getDimensionPixelOffset(R.dimen.actionBarSize);
		type.recycle();
	}

	/**
	 * Three-state list: disabled, then selected (the theme's colorPrimary), then the catch-all
	 * empty set. The catch-all must stay last because the first matching set wins.
	 */
	private ColorStateList resolveTextColor(int attrId)
	{
		ColorStateList textColor = null;
		TypedValue tv = new TypedValue();
		if (getContext().getTheme().resolveAttribute(attrId, tv, true))
		{
			ColorStateList baseColor = AppCompatResources.getColorStateList(getContext(), tv.resourceId);
			if (getContext().getTheme().resolveAttribute(R.attr.colorPrimary, tv, true))
			{
				int primaryColor = tv.data;
				int defaultColor = baseColor.getDefaultColor();
				textColor = new ColorStateList(
						new int[][]{
								disabledStateSet,
								checkedStateSet,
								EMPTY_STATE_SET},

						new int[]{
								baseColor.getColorForState(disabledStateSet, defaultColor),
								primaryColor,
								defaultColor
						});
			}
		}
		return textColor;
	}

	private static final int[] disabledStateSet = new int[]{-android.R.attr.state_enabled};

	private static final int[] checkedStateSet = new int[]{android.R.attr.state_selected};

	private void selectItem(int position)
	{
		// A tap on the current tab reports a reselect only, and no checked state changes.
		if(selectedIndex==position){
			if(listener!=null){
				listener.onItemReselected(position);
			}
		}else{

		// The unselectItem position skips the checked-state update but still fires onItemSelected.
		if (unselectItem != position)
		{
			for (int i = 0; i < items.size(); i++)
			{
				NavigationItem item = items.get(i);
				if (i == position)
				{
					item.setChecked(true);
					if (changeBgEnabled)
					{
						// Before the first layout there is no revealView to animate.
						if (selectedIndex != -1 && revealView != null)
						{
							// The reveal centre is the middle of the tapped item. With 270 px
							// items and i = 1, revealX = 135 + 270 = 405.
							revealX = (item.getView().getWidth() / 2) + (item.getView().getWidth() * i);
							revealY = item.getView().getHeight() / 2;
							animateBackground(this, items.get(selectedIndex).getBgColor(), items.get(position).getBgColor());
						} else
						{
							setBackgroundColor(items.get(position).getBgColor());
						}
					}
				} else
				{
					item.setChecked(false);
				}
			}
			selectedIndex = position;
		}

		if (this.listener != null)
		{
			this.listener.onItemSelected(position);
		}
		}
	}

	/**
	 * The item's position is its index in add order, and it is shown only if added before the
	 * first layout.
	 */
	public void addImageItem(int imgres,int checkedTintColor,int uncheckedTintColor){
		BottomNavigationImageItem item = new BottomNavigationImageItem(getContext());
		item.setIconAndColors(imgres,checkedTintColor,uncheckedTintColor);
		item.setItemPosition(items.size());
		items.add(item);
	}

	private List<NavigationItem> items = new ArrayList<>();

	/**
	 * On API 21+, revealView is uncovered in a circle, and the container background is set to
	 * after when the reveal ends. Older versions run a 150 ms ARGB fade of v. The reveal path
	 * needs revealView, which exists only after layoutItems.
	 */
	void animateBackground(final View v, int before, final int after)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{

			int finalRadius = Math.max(v.getWidth(), v.getHeight());
			revealView.setBackgroundColor(after);
			Animator anim =
					ViewAnimationUtils.createCircularReveal(revealView, revealX, revealY, 0, finalRadius);
			anim.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					setBackgroundColor(after);
				}
			});
			anim.start();
		} else
		{
			ValueAnimator va = ValueAnimator.ofObject(new ArgbEvaluator(), before, after);
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					v.setBackgroundColor((Integer) animation.getAnimatedValue());
				}
			});
			va.setDuration(150);
			va.start();
		}
	}

	public void addItem(String label, int iconres,int checkedTintColor,int uncheckedTintColor)
	{
		BottomNavigationItem item = new BottomNavigationItem(getContext());
		item.setContent(label, iconres,checkedTintColor,uncheckedTintColor);
		// The label picks its colour from this list by the selected state that setChecked sets.
		item.setTextColor(getResources().getColorStateList(R.color.color_bottom_text));
		item.setItemPosition(items.size());
		items.add(item);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Spec sizes are taken whatever the mode, so the bar fills the size its parent offers.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			int elevation = getResources().getDimensionPixelOffset(R.dimen.bottom_navigation_elevation);
			setElevation(elevation);
		} else
		{
			getResources().getDimensionPixelOffset(R.dimen.bottom_navigation_elevation);

		}

		setMeasuredDimension(w, h);
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec)
	{
		// Child specs come from the child's own width and height with zero padding passed, so this
		// view's padding is not subtracted.
		final ViewGroup.LayoutParams lp = child.getLayoutParams();

		final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, 0,
				lp.width);
		final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, 0,
				lp.height);

		child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}

	/**
	 * Returns -1 until the first selection, whether that comes from layout, a click or
	 * setSelecItem.
	 */
	public int getCurrenSelect(){
		return selectedIndex;
	}

	/**
	 * Set by layoutItems so the children are built once; later layout changes keep the first item
	 * widths.
	 */
	boolean layoutDone = false;

	/**
	 * Builds all children on the first layout only. Throws if no item was added.
	 */
	private void layoutItems(){
		if(!layoutDone){

			removeAllViews();

			if (items.size() == 0)
			{
				throw new RuntimeException("tab cout at least one items");
			}
			revealView = new View(getContext());
			LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			addView(revealView, params);

			// Integer division: 1080 px over 3 items gives 360 px each, placed at leftMargin 360 *
			// i. Any remainder of the width stays empty.
			itemWidth = getWidth() / items.size();
			itemHeight = ViewGroup.LayoutParams.MATCH_PARENT;
			for (int i = 0; i < items.size(); i++)
			{
				NavigationItem item = this.items.get(i);
				final int position = i;
				item.getView().setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						selectItem(position);
					}
				});

				FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
				itemParams.leftMargin = itemWidth * i;
				item.getView().measure(getWidth(), getHeight());
				addView(item.getView(), itemParams);
			}
			// The first tab is selected unless a tab was selected before this first layout.
			if (selectedIndex == -1) {
				selectItem(0);
			}
			layoutDone = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Only layouts that change bounds try to build the children, and layoutDone lets only the
		// first of them through.
		if(changed){

			layoutItems();
		}
	}

	public void setCanChangBg(boolean changBg)
	{
		changeBgEnabled = changBg;
	}

	public void setOnNavavigationClick(NavigationListener listener)
	{
		this.listener = listener;
	}

	/**
	 * This can run before layout. The items are checked at once and the background is set without
	 * a sweep. layoutItems then keeps this selection instead of tab 0.
	 */
	public void setSelecItem(int position){
		selectItem(position);
	}

	public void setUnSelectItem(int position)
	{
		// The default of -1 matches no tab.
		unselectItem = position;
	}
}
