/*
 * A bottom tab bar that lays out BottomNavigationItem views side by side and keeps one of them
 * checked. addItem only queues items; they become children when onSizeChanged rebuilds the bar.
 * That rebuild also wires each click to selectItem and selects tab 0 the first time. selectItem
 * checks the tapped item and unchecks the rest. It can also sweep the background to the new tab's
 * colour, and it reports the position to the NavigationListener.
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

@Deprecated
public class BottomNavigationView extends FrameLayout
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

	public BottomNavigationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray type = context.obtainStyledAttributes(attrs, R.styleable.MyBottomNavigationView);
		// Shifting mode defaults to true when the attribute is absent.
		shiftingMode = type.getBoolean(R.styleable.MyBottomNavigationView_bnv_shiftingMode, true);
		if(type.hasValue(R.styleable.MyBottomNavigationView_bnv_itemTextColor)){
			textColor = type.getColorStateList(R.styleable.MyBottomNavigationView_bnv_itemTextColor);
		}else{
			// Without an explicit text colour, one is built from the theme, and the result may be
			// null.
			textColor = resolveTextColor(android.R.attr.textColorSecondary);
		}
		actionBarHeight = context.getResources().getDimensionPixelOffset(R.dimen.actionBarSize);
		// The TypedArray must be recycled after its last read.
		type.recycle();
	}

	/**
	 * Builds a three-state list: disabled uses the base list's disabled colour, selected uses the
	 * theme's colorPrimary, and any other state uses the base default. The empty state set matches
	 * every state, so it must stay last. The method returns null when either attribute fails to
	 * resolve.
	 */
	private ColorStateList resolveTextColor(int attrId)
	{
		ColorStateList textColor = null;
		TypedValue tv = new TypedValue();
		if (getContext().getTheme().resolveAttribute(attrId, tv, true))
		{
			ColorStateList baseColor = AppCompatResources.getColorStateList(getContext(), tv.resourceId);
			// tv is reused, so baseColor must be read before this call overwrites it.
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

	private void selectItem(int position)
	{
		// Tapping the checked tab again does nothing, not even a listener call.
		if (selectedIndex != position)
		{
			// The unselectItem position leaves the checked tab and selectedIndex unchanged but
			// still reaches the listener.
			if (unselectItem != position)
			{
				for (int i = 0; i < items.size(); i++)
				{
					BottomNavigationItem item = items.get(i);
					if (i == position)
					{
						item.setChecked(true);
						if (changeBgEnabled)
						{
							// A sweep needs a previous colour, so the very first selection just
							// sets the background.
							if (selectedIndex != -1)
							{
								// The reveal centre is the middle of the tapped item, given equal
								// widths. With 270 px items and i = 2, revealX = 135 + 540 = 675.
								revealX = (item.getWidth() / 2) + (item.getWidth() * i);
								revealY = item.getHeight() / 2;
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

	private List<BottomNavigationItem> items = new ArrayList<>();

	private static final int[] disabledStateSet = new int[]{-android.R.attr.state_enabled};

	private static final int[] checkedStateSet = new int[]{android.R.attr.state_selected};

	/**
	 * On API 21+, revealView sits under the items because it is added first. It takes the new
	 * colour and is uncovered in a circle from revealX/revealY out to a radius equal to the larger
	 * side. When the reveal ends, the container's own background is set to match. Older versions
	 * fade v from before to after over 150 ms.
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

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Spec sizes are used whatever the mode, so the bar takes the full size the parent offers.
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
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Every size change rebuilds the children from the items list.
		removeAllViews();

		if (items.size() == 0)
		{
			throw new RuntimeException("tab cout at least one items");
		}
		revealView = new View(getContext());
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(revealView, params);

		// Integer division: 1080 px over 4 items gives 270 px each, placed at leftMargin 270 * i.
		// Any remainder stays empty at the right.
		itemWidth = getWidth() / items.size();
		itemHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		for (int i = 0; i < items.size(); i++)
		{
			BottomNavigationItem item = this.items.get(i);
			// A final copy of i for the click listener to capture.
			final int position = i;
			item.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selectItem(position);
				}
			});

			FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
			itemParams.leftMargin = itemWidth * i;
			item.measure(getWidth(), getHeight());
			addView(item, itemParams);
		}
		// Only the first layout selects the first tab; a later size change keeps the selection.
		if (selectedIndex == -1)
		{
			selectItem(0);
		}
	}

	/**
	 * The position is the index in add order. The item appears on the next size change.
	 */
	public void addItem(BottomNavigationItem item)
	{
		item.setItemPosition(items.size());
		items.add(item);
	}

	public void setCanChangBg(boolean changBg)
	{
		changeBgEnabled = changBg;
	}

	public void setOnNavavigationClick(NavigationListener listener)
	{
		this.listener = listener;
	}

	public void setUnSelectItem(int position)
	{
		unselectItem = position;
	}
}
