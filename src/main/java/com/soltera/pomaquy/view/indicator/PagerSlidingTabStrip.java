/*
 * Shows one tab per ViewPager page in a horizontally scrolling strip and draws a moving indicator
 * under the current one. setViewPager requires an adapter, installs InternalPageListener on the
 * pager and calls populateTabs. populateTabs fills tabsContainer with icon buttons when the
 * adapter implements TabIconProvider and with inflated title layouts otherwise, then styles them
 * through updateTabStyles. As the pager scrolls, the listener stores currentPage and
 * positionOffset, scrolls the strip with scrollToTabOffset, updates title progress and
 * invalidates, and onDraw places the indicator between the current and next tab. With
 * shouldExpand, onMeasure sizes the tabs and sets overflowStart, which scrollToTabOffset and
 * moveToTab use to place a target tab; a text tab click calls moveToTab before changing the page,
 * so the next pager-driven scroll is skipped.
 */
package com.soltera.pomaquy.view.indicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.view.IndicatorTitleView;

import java.util.Map;

/**
 * ViewPager的标签指示器
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Implemented by the pager's adapter to get icon tabs instead of text tabs; populateTabs
     * checks for it on each page and passes the page position to getTabIcon.
     */
    public interface TabIconProvider {
        int getTabIcon(int position);
    }

    /**
     * Carries currentPage across view state save and restore, wrapping the HorizontalScrollView
     * state; the int is written after the super state and read back in the same order.
     */
    static class SavedState extends BaseSavedState {
        int savedPage;

        private SavedState(Parcel parcel) {
            super(parcel);
            this.savedPage = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.savedPage);
        }

        public SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        /**
         * The framework uses CREATOR to rebuild SavedState from a Parcel, through the private
         * Parcel constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Installed on the pager by setViewPager, it keeps the strip in step with the pager and passes
     * each event on to pageChangeListener when one is set. dragging marks a user drag and gates
     * the title progress update in onPageScrolled.
     */
    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        boolean dragging;

        @Override
        public void onPageScrollStateChanged(int state) {
            // dragging turns on at DRAGGING and off only at IDLE; SETTLING leaves it as is, so
            // after a fling the titles keep updating until the page comes to rest.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                dragging = true;
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                dragging = false;
                // At rest the strip is re-aligned to the current item's tab with zero offset,
                // dropping any swipe offset left by the last onPageScrolled.
                PagerSlidingTabStrip.this.scrollToTabOffset(PagerSlidingTabStrip.this.viewPager.getCurrentItem(), 0);
            }
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Events that arrive before any tab exists are dropped entirely, including the forward
            // to pageChangeListener, since getChildAt(position) would be null.
            if (PagerSlidingTabStrip.this.tabsContainer.getChildCount() != 0) {
                currentPage = position;
                PagerSlidingTabStrip.this.positionOffset = positionOffset;
                // The swipe offset is turned into pixels of the current tab's width: a 200 px tab
                // at offset 0.25 scrolls the strip as if the tab started 50 px further right.
                scrollToTabOffset(position, (int) (PagerSlidingTabStrip.this.tabsContainer.getChildAt(position).getWidth() * positionOffset));
                // invalidate makes onDraw redraw the indicator at the new currentPage and
                // positionOffset.
                invalidate();
                // Icon tabs hold no title to colour.
                if (dragging && positionOffset > 0.0f
                        && !(PagerSlidingTabStrip.this.tabsContainer.getChildAt(position) instanceof ImageButton)) {
                    // A positive offset means the pager sits between position and position + 1, so
                    // the next tab is read from the container. The current title gets progress 1 -
                    // offset and the next gets offset, so at 0.3 they get 0.7 and 0.3.
                    View currentTab = PagerSlidingTabStrip.this.tabsContainer.getChildAt(position);
                    View nextTab = PagerSlidingTabStrip.this.tabsContainer.getChildAt(position + 1);
                    IndicatorTitleView currentTitle = (IndicatorTitleView) currentTab.findViewById(R.id.tab_title);
                    IndicatorTitleView nextTitle = (IndicatorTitleView) nextTab.findViewById(R.id.tab_title);
                    currentTitle.setDrawMode(1);
                    // findViewById on an icon button finds no tab_title, so when the next tab is
                    // an icon only the current title's progress is set.
                    if (nextTitle != null) {
                        nextTitle.setDrawMode(0);
                        nextTitle.setProgress(positionOffset);
                    }
                    currentTitle.setProgress(1.0f - positionOffset);
                }
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Here the client hears of the selection first, and the titles are updated after.
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
            for (int i = 0; i < PagerSlidingTabStrip.this.tabsContainer.getChildCount(); i++) {
                IndicatorTitleView indicatorTitleView;
                // Icon tabs hold no title to select.
                if (PagerSlidingTabStrip.this.tabsContainer.getChildAt(i) instanceof ImageButton) {
                    continue;
                }
                // A child may be the title itself or, as addTextTab builds it, a layout holding
                // the title under tab_title.
                if (PagerSlidingTabStrip.this.tabsContainer.getChildAt(i) instanceof IndicatorTitleView) {
                    indicatorTitleView = (IndicatorTitleView) PagerSlidingTabStrip.this.tabsContainer.getChildAt(i);
                } else {
                    indicatorTitleView = (IndicatorTitleView) PagerSlidingTabStrip.this.tabsContainer.getChildAt(i).findViewById(R.id.tab_title);
                }
                // Every title is set, so only the title at position ends up selected and each
                // other title is cleared.
                if (i == position) {
                    indicatorTitleView.setSelect(true);
                } else {
                    indicatorTitleView.setSelect(false);
                }
            }
            if (position != lastSelectedPage) {
                lastSelectedPage = position;
            }
        }
    }

    /**
     * An icon tab click goes through setCurrentItem(position), which lets the pager animate;
     * unlike a text tab it does not call moveToTab first. position is fixed when the tab is made,
     * so populateTabs must rebuild tabs when the adapter's pages change.
     */
    private void addIconTab(final int position, int iconResId) {
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setFocusable(true);
        imageButton.setImageResource(iconResId);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PagerSlidingTabStrip.this.viewPager.setCurrentItem(position);
            }
        });
        PagerSlidingTabStrip.this.tabsContainer.addView(imageButton);
    }

    /**
     * Inflated without a parent, so the layout file's own layout params are not applied; addView
     * gives the tab default ones until updateTabStyles replaces them.
     */
    private void addTextTab(final int position, String title) {
        View tab = LayoutInflater.from(getContext()).inflate(R.layout.remind_tab_layout, null);
        IndicatorTitleView indicatorTitleView = (IndicatorTitleView) tab.findViewById(R.id.tab_title);
        indicatorTitleView.setTextSize(this.textSize);
        indicatorTitleView.setText(title);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // moveToTab runs first so its skipNextScroll is already set when the pager's page
                // events call scrollToTabOffset; the page jump itself is made without animation.
                PagerSlidingTabStrip.this.moveToTab(position);
                PagerSlidingTabStrip.this.viewPager.setCurrentItem(position,false);
            }
        });
        PagerSlidingTabStrip.this.tabsContainer.addView(tab);
    }

    /**
     * Re-applies size, background, padding, text size, bold and colour settings to every existing
     * tab, and marks the pager's current item selected. It does nothing until setViewPager has set
     * the pager, so setters called earlier only store their values until populateTabs runs it.
     */
    private void updateTabStyles() {
        View childAt;
        if (this.viewPager != null) {
            int currentItem = this.viewPager.getCurrentItem();
            for (int i = 0; i < this.tabCount; i++) {
                childAt = this.tabsContainer.getChildAt(i);
                // A new params object is made for each tab and the field keeps only the last one.
                // matchParent gives every tab weight 1 so they share the container's width.
                if (matchParent) {
                    this.tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
                } else {
                    this.tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                childAt.setLayoutParams(this.tabLayoutParams);
                // The background is set here on each call, so a value from setTabBackground shows
                // only when this method next runs.
                childAt.setBackgroundResource(this.tabBackground);
                // With shouldExpand, onMeasure may size tabs as text plus twice
                // tabPaddingLeftRight, so the view's own padding is zeroed here rather than added
                // a second time.
                if (this.shouldExpand) {
                    childAt.setPadding(0, 0, 0, 0);
                } else {
                    childAt.setPadding(this.tabPaddingLeftRight, 0, this.tabPaddingLeftRight, 0);
                }
                IndicatorTitleView indicatorTitleView;
                // The bare-title branch sets size, bold and selection but no colours; colour
                // overrides reach only titles found inside a tab layout.
                if (childAt instanceof TextView) {
                    indicatorTitleView = (IndicatorTitleView) childAt;
                    indicatorTitleView.setTextSize(this.textSize);
                    indicatorTitleView.getPaint().setFakeBoldText(this.fakeBoldText);
                    // Only the current tab is marked selected; no title is unselected here, that
                    // is left to onPageSelected.
                    if (currentItem == i) {
                        indicatorTitleView.setSelect(true);
                    }
                } else if (!(childAt instanceof ImageButton)) {
                    // Icon tabs hold no title to style.
                    indicatorTitleView = (IndicatorTitleView) childAt.findViewById(R.id.tab_title);
                    indicatorTitleView.setTextSize(this.textSize);
                    indicatorTitleView.getPaint().setFakeBoldText(this.fakeBoldText);
                    // A colour set on the strip replaces the one the tab layout gives the title.
                    if (textColorSet) {
                        indicatorTitleView.setNormalColor(this.textColor);
                    }
                    if (selectedColorSet) {
                        indicatorTitleView.setSelectedColor(this.selectedColor);
                    }
                    if (currentItem == i) {
                        indicatorTitleView.setSelect(true);
                    }
                }
            }
        }
    }

    public int getDividerColor() {
        return this.dividerColor;
    }

    public int getDividerPadding() {
        return this.dividerPadding;
    }

    public boolean getFakeBoldText() {
        return this.fakeBoldText;
    }

    public int getIndicatorColor() {
        return this.indicatorColor;
    }

    public int getIndicatorHeight() {
        return this.indicatorHeight;
    }

    public int getScrollOffset() {
        return this.scrollOffset;
    }

    public int getSelectedColor() {
        return this.selectedColor;
    }

    public boolean getShouldExpand() {
        return this.shouldExpand;
    }

    public int getTabBackground() {
        return this.tabBackground;
    }

    public int getTabPaddingLeftRight() {
        return this.tabPaddingLeftRight;
    }

    /**
     * Returns the live container whose children are the tabs, indexed by page position.
     */
    public View getTabsContainer() {
        return this.tabsContainer;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public int getTextSize() {
        return this.textSize;
    }

    public int getUnderlineColor() {
        return this.underlineColor;
    }

    public int getUnderlineHeight() {
        return this.underlineHeight;
    }

    /**
     * Coordinates are in the strip's content space, the same as the tabs' getLeft and getRight, so
     * the indicator scrolls with its tab. The indicator is painted first, then the underline over
     * the bottom rows, then the dividers; indicatorPaint is reused for the first two with its
     * colour switched.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float contentWidth;
        int indicatorBottom;
        super.onDraw(canvas);
        if (!isInEditMode() && this.tabCount != 0) {
            int height = getHeight();
            this.indicatorPaint.setColor(this.indicatorColor);
            // currentPage comes from onPageScrolled, the layout listener in populateTabs or
            // restored state.
            View currentTab = this.tabsContainer.getChildAt(this.currentPage);
            if (currentTab instanceof TextView || currentTab instanceof ImageButton) {
                // contentWidth is the child width less half the padding (a text or icon
                // tab), or the title view's measured width. The indicator is centred on that width,
                // not on the whole tab.
                contentWidth = currentTab.getMeasuredWidth() - (this.tabPaddingLeftRight / 2);
                indicatorBottom = height;
            } else {
                contentWidth = ((IndicatorTitleView) currentTab.findViewById(R.id.tab_title)).getMeasuredWidth();
                if (this.useTextMargin) {
                    // When useTextMargin is set, the indicator's bottom edge is raised by
                    // text_margin above the strip bottom for title tabs.
                    indicatorBottom = height - this.context.getResources().getDimensionPixelOffset(R.dimen.text_margin);
                } else {
                    indicatorBottom = height;
                }
            }
            // tabWidth is taken from the current tab before the bounds are interpolated, so the
            // centring below uses the current tab's width for the whole swipe.
            float tabStart = currentTab.getLeft();
            float tabEnd = currentTab.getRight();
            float tabWidth = tabEnd - tabStart;
            float extraWidth = 0.0f;
            // Only when a next tab exists does the indicator move toward it; on the last page the
            // offset is ignored.
            if (this.positionOffset > 0.0f && this.currentPage < this.tabCount - 1) {
                View nextTab = this.tabsContainer.getChildAt(this.currentPage + 1);
                float nextStart = nextTab.getLeft();
                float nextEnd = nextTab.getRight();
                float nextTabWidth = nextEnd - nextStart;
                float nextContentWidth = nextTab instanceof ImageButton ? nextTab.getMeasuredWidth() - (this.tabPaddingLeftRight / 2)
                        : ((IndicatorTitleView) nextTab.findViewById(R.id.tab_title)).getWidth();
                if (nextTabWidth <= tabWidth) {
                    // extraWidth lengthens the indicator toward the next title's width while swiping.
                    // It stays 0 when both tabs are equal in width. With a current text of 60, a next
                    // title of 100 and an offset of 0.5, extraWidth = 20.
                    extraWidth = nextTabWidth < tabWidth ? (nextContentWidth - contentWidth) * this.positionOffset : 0.0f;
                } else {
                    extraWidth = (nextContentWidth - contentWidth) * this.positionOffset;
                }
                // 按滑动偏移在当前标签和下一个标签之间插值
                tabStart = (tabStart * (1.0f - this.positionOffset)) + (nextStart * this.positionOffset);
                tabEnd = (tabEnd * (1.0f - this.positionOffset)) + (this.positionOffset * nextEnd);
            }
            // The full-width bar spans the interpolated tab bounds at the strip's bottom, ignoring
            // contentWidth, extraWidth, indicatorPadding and useTextMargin.
            if (this.indicatorFullWidth) {
                canvas.drawRect(tabStart, (height - this.indicatorHeight), tabEnd, height, this.indicatorPaint);
            } else {
                float indicatorLeft;
                float indicatorRight;
                // Centred, the bar covers the content width plus indicatorPadding on each side:
                // with tabStart 100, tabWidth 200, contentWidth 80 and padding 16, left = 100 + 60
                // - 16 = 144 and right = 144 + 80 + 32 = 256.
                if (this.centerIndicator) {
                    indicatorLeft = (tabStart + ((tabWidth / 2.0f) - (contentWidth / 2.0f))) - this.indicatorPadding;
                    indicatorRight = (contentWidth + indicatorLeft) + (this.indicatorPadding * 2.0f);
                } else {
                    // Without centerIndicator the bar matches the content width alone, still
                    // centred in the tab.
                    indicatorLeft = ((tabWidth / 2.0f) - (contentWidth / 2.0f)) + tabStart;
                    indicatorRight = contentWidth + indicatorLeft;
                }
                // extraWidth changes only the right edge, so the bar stretches or shrinks on that
                // side while its left edge follows the interpolated start.
                indicatorRight += extraWidth;
                canvas.drawRect(indicatorLeft, indicatorBottom - this.indicatorHeight, indicatorRight, indicatorBottom, this.indicatorPaint);
            }
            this.indicatorPaint.setColor(this.underlineColor);
            // The underline runs the full container width, not just the visible part, so it stays
            // under every tab as the strip scrolls.
            canvas.drawRect(0.0f, height - this.underlineHeight, this.tabsContainer.getWidth(), height, this.indicatorPaint);
            if (this.showDivider) {
                this.dividerPaint.setColor(this.dividerColor);
                // tabCount - 1 dividers sit on the right edges of all tabs but the last, inset by
                // dividerPadding from top and bottom.
                for (int i = 0; i < this.tabCount - 1; i++) {
                    View tab = this.tabsContainer.getChildAt(i);
                    canvas.drawLine(tab.getRight(), this.dividerPadding, tab.getRight(), height - this.dividerPadding, this.dividerPaint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Tab sizing here runs only with shouldExpand and a bounded width; under an UNSPECIFIED
        // width the default measure stands.
        if (shouldExpand && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int measuredWidth;
            if (!this.indicatorFullWidth) {
                int tabRight = 0;
                int tabsWidth = 0;
                int lastTabWidth = 0;
                for (int i = 0; i < this.tabCount; i++) {
                    View childAt = this.tabsContainer.getChildAt(i);
                    IndicatorTitleView indicatorTitleView = (IndicatorTitleView) childAt.findViewById(R.id.tab_title);
                    // Each tab is sized to its trimmed title text plus padding on both sides. A
                    // text width of 60 with a padding of 8 gives 76 px. An icon tab keeps its own
                    // measured width.
                    measuredWidth = childAt instanceof ImageButton ? childAt.getMeasuredWidth()
                            : (int) (indicatorTitleView.getPaint().measureText(indicatorTitleView.getText().toString().trim()) + (this.tabPaddingLeftRight * 2));
                    // Widths are written into each tab's existing params after super.onMeasure has
                    // measured the children, so they take effect from the next measure pass.
                    childAt.getLayoutParams().width = measuredWidth;
                    tabRight += measuredWidth;
                    // 记录首次超出可见宽度时的滚动起点
                    if (tabRight > getMeasuredWidth() && !this.overflowed) {
                        this.overflowStart = tabsWidth - lastTabWidth;
                        this.overflowed = true;
                    }
                    tabsWidth += measuredWidth;
                    lastTabWidth = measuredWidth;
                }
                this.tabsMeasured = true;
                // The container is widened to the sum of the tab widths so it can scroll past the
                // strip's own width.
                this.tabsContainer.getLayoutParams().width = tabsWidth;
            } else {
                // Full-width mode stretches tabs only if they fit: each then gets the shared
                // expandedLayoutParams, so tabs of 80, 90 and 100 in a 360 px strip become 120
                // each. The inner loop reuses measuredWidth as its index.
                this.stripHeight = getHeight();
                measuredWidth = getMeasuredWidth();
                int tabsWidth = 0;
                for (int i = 0; i < this.tabCount; i++) {
                    tabsWidth += this.tabsContainer.getChildAt(i).getMeasuredWidth();
                }
                // Zero widths mean the tabs or strip are not measured yet, so the check waits for
                // a later pass; once decided, tabsMeasured holds until populateTabs resets it.
                if (!this.tabsMeasured && tabsWidth > 0 && measuredWidth > 0) {
                    if (tabsWidth <= measuredWidth) {
                        for (measuredWidth = 0; measuredWidth < this.tabCount; measuredWidth++) {
                            this.tabsContainer.getChildAt(measuredWidth).setLayoutParams(this.expandedLayoutParams);
                        }
                    }
                    this.tabsMeasured = true;
                }
            }
            this.lastMeasuredWidth = getMeasuredWidth();
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        // The cast expects the state produced by onSaveInstanceState.
        SavedState savedState = (SavedState) parcelable;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The indicator is drawn at the restored page until pager events or the populateTabs
        // layout listener set currentPage again.
        this.currentPage = savedState.savedPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.savedPage = this.currentPage;
        return savedState;
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
    }

    public void setDividerColor(int color) {
        this.dividerColor = color;
        invalidate();
    }

    public void setDividerColorResource(int res) {
        this.dividerColor = getResources().getColor(res);
        invalidate();
    }

    public void setDividerPadding(int padding) {
        this.dividerPadding = padding;
        invalidate();
    }

    /**
     * Restyles existing tabs through updateTabStyles; before setViewPager the value is only
     * stored.
     */
    public void setFakeBoldText(boolean fakeBoldText) {
        this.fakeBoldText = fakeBoldText;
        updateTabStyles();
    }

    public void setIndicatorColor(int color) {
        this.indicatorColor = color;
        invalidate();
    }

    public void setIndicatorColorResource(int res) {
        this.indicatorColor = getResources().getColor(res);
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        this.indicatorHeight = height;
        invalidate();
    }

    /**
     * invalidate only redraws; the new tab params are applied the next time updateTabStyles runs.
     */
    public void setIsMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        invalidate();
    }

    /**
     * setViewPager takes the pager's listener slot for the strip, so a client listens here and
     * gets each event forwarded by InternalPageListener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.pageChangeListener = onPageChangeListener;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
        invalidate();
    }

    /**
     * selectedColorSet makes updateTabStyles push this colour into each title inside a tab layout.
     */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        this.selectedColorSet = true;
        updateTabStyles();
    }

    public void setSelectedColorResource(int res) {
        this.selectedColor = getResources().getColor(res);
        this.selectedColorSet = true;
        updateTabStyles();
    }

    /**
     * Sizing for shouldExpand happens in onMeasure, so a layout pass is requested.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        requestLayout();
    }


    /**
     * Only stored; it reaches the tabs at the next updateTabStyles, for example from setViewPager
     * or setTextSize.
     */
    public void setTabBackground(int resId) {
        this.tabBackground = resId;
    }


    /**
     * The padding also feeds onMeasure's tab widths and onDraw's content width for text and icon
     * tabs.
     */
    public void setTabPaddingLeftRight(int padding) {
        this.tabPaddingLeftRight = padding;
        updateTabStyles();
    }


    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.textColorSet = true;
        updateTabStyles();
    }

    public void setTextColorResource(int res) {
        this.textColor = getResources().getColor(res);
        this.textColorSet = true;
        updateTabStyles();
    }


    /**
     * Expected in the same pixel unit the constructor stores after converting its default from sp.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        updateTabStyles();
    }

    public void setUnderlineColor(int underlineColor) {
        this.underlineColor = underlineColor;
        invalidate();
    }

    public void setUnderlineColorResource(int res) {
        this.underlineColor = getResources().getColor(res);
        invalidate();
    }


    public void setUnderlineHeight(int underlineHeight) {
        this.underlineHeight = underlineHeight;
        invalidate();
    }


    /**
     * The adapter must be set before this call. Installing internalPageListener replaces any
     * listener set on the pager through setOnPageChangeListener, then the tabs are built from the
     * adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager.setOnPageChangeListener(this.internalPageListener);
        populateTabs();
    }

    /**
     * Page the indicator is drawn from; with positionOffset, the fraction of the way to the next
     * page, it places the bar in onDraw.
     */
    private int currentPage = 0;
    private Paint dividerPaint;
    private int dividerColor;
    private int dividerPadding;
    private Paint indicatorPaint;
    private int indicatorColor;
    private int indicatorHeight;
    @Deprecated
    private float indicatorPadding;
    private float positionOffset;
    private int scrollOffset;
    public ViewPager.OnPageChangeListener pageChangeListener;
    private boolean shouldExpand;
    private int tabBackground;
    /**
     * Holds one child per page, in page order; every tab index in this class is a page position.
     */
    private LinearLayout tabsContainer;
    private int tabPaddingLeftRight;
    private ViewPager viewPager;
    private int tabCount;
    private int underlineColor;
    private int underlineHeight;
    private Context context;

    private int dividerWidth;

    private int selectedColor;
    private boolean tabsMeasured;
    private boolean allCaps;
    private boolean fakeBoldText;
    private boolean showDivider;
    private boolean indicatorFullWidth;
    private final InternalPageListener internalPageListener;
    private boolean scrollEnabled;
    private int tabLeft;
    private int scrollState;
    private int textSize;
    private int textColor;
    private boolean textColorSet;
    private boolean selectedColorSet;
    private int stripHeight;
    private int lastMeasuredWidth;
    private LinearLayout.LayoutParams tabLayoutParams;
    private LinearLayout.LayoutParams expandedLayoutParams;
    /**
     * Last x passed to scrollTo by scrollToTabOffset or moveToTab, used to skip a scroll to the
     * same spot.
     */
    private int lastScrollX;
    private Map<Integer, Float> tabOffsetCache = new ArrayMap<>();
    boolean matchParent;
    boolean overflowed;
    private boolean centerIndicator;
    /**
     * Content x from onMeasure; scrolling keeps a target tab this far from the visible left edge.
     */
    private int overflowStart;

    private boolean scrollRequested;

    private int lastSelectedPage;

    /**
     * Set by moveToTab so the next scrollToTabOffset call returns at once without scrolling, then
     * clears itself.
     */
    private boolean skipNextScroll;

    private boolean scrollPending;
    /**
     * Index 0 is read as textSize in the constructor, so the order of this array matters.
     */
    private static final int[] TEXT_ATTRS = new int[]{android.R.attr.textSize, android.R.attr.textColor};

    private boolean useTextMargin;

    /**
     * offset is the extra pixel offset within the tab at position during a swipe.
     */
    private void scrollToTabOffset(int position, int offset) {
        // offset shifts the tab's left edge, and the target scroll leaves that point overflowStart
        // px from the visible left edge. With overflowStart 100, a tab at 300 and offset 50, left
        // is 350 and the strip scrolls to 250. A shifted left at or below overflowStart gives a
        // target of 0.
        if (skipNextScroll) {
            skipNextScroll = false;
        } else if (tabsContainer.getChildCount() != 0 && position < tabsContainer.getChildCount()) {
            int left = tabsContainer.getChildAt(position).getLeft() + offset;
            int targetX = 0;
            // tabLeft keeps the tab's own left edge without the swipe offset.
            tabLeft = left - offset;
            if (left > overflowStart) {
                targetX = left - overflowStart;
            }
            // For a tab at x 0 the current scroll is added, so at offset 0 the target equals
            // getScrollX() and the strip does not jump.
            if (tabLeft == 0) {
                targetX += getScrollX();
            }
            if (targetX != lastScrollX) {
                lastScrollX = targetX;
                scrollTo(targetX, 0);
            } else if (lastScrollX != 0) {
                int visibleLeft = left - lastScrollX;
                if (visibleLeft != overflowStart && visibleLeft < 0) {
                    scrollTo(left, 0);
                }
            }
        }
    }

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Field defaults are set first and size defaults converted to pixels, then styled attributes
     * override them, so attribute values arrive in pixels and are not converted again.
     */
    public PagerSlidingTabStrip(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.internalPageListener = new InternalPageListener();
        this.positionOffset = 0.0f;
        this.indicatorPadding = 0.0f;
        this.tabsMeasured = false;
        this.indicatorColor = 0xFF666666;
        this.underlineColor = 0x1A000000;
        this.dividerColor = 0x1A000000;
        this.selectedColor = Color.WHITE;
        this.shouldExpand = false;
        this.allCaps = true;
        this.fakeBoldText = false;
        this.showDivider = false;
        this.indicatorFullWidth = false;
        this.scrollEnabled = true;
        this.scrollState = -1;
        this.scrollOffset = 52;
        this.indicatorHeight = 8;
        this.underlineHeight = 2;
        this.dividerPadding = 12;
        this.tabPaddingLeftRight = 8;
        this.dividerWidth = 1;
        this.textSize = 14;
        this.textColor = 0xFFFBC2C2;
        this.lastScrollX = 0;
        this.useTextMargin = false;
        this.matchParent = false;
        this.overflowed = false;
        this.centerIndicator = true;
        this.overflowStart = 0;
        this.scrollRequested = false;
        this.skipNextScroll = false;
        this.scrollPending = false;
        this.lastSelectedPage = 0;
        this.context = context;
        // fillViewport stretches the container to the strip's width when the tabs are narrower,
        // and a ViewGroup skips onDraw unless willNotDraw is cleared, which the indicator needs.
        setFillViewport(true);
        setWillNotDraw(false);

        this.tabBackground = R.drawable.bg_tab;
        this.tabsContainer = new LinearLayout(context);
        this.tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        this.tabsContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(this.tabsContainer);

        this.indicatorPadding = CommonUtils.dpToPx(this.context, 8.0f);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // dp and sp defaults become pixels: at density 2, indicatorHeight 8 becomes 16.
        this.scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.scrollOffset, displayMetrics);
        this.indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.indicatorHeight, displayMetrics);
        this.underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.underlineHeight, displayMetrics);
        this.dividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.dividerPadding, displayMetrics);
        this.tabPaddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.tabPaddingLeftRight, displayMetrics);
        this.dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.dividerWidth, displayMetrics);
        this.textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.textSize, displayMetrics);


        TypedArray textAttrs = context.obtainStyledAttributes(attributeSet, TEXT_ATTRS);
        this.textSize = textAttrs.getDimensionPixelSize(0, this.textSize);
        textAttrs.recycle();

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.PagerSlidingTabStrip);
        this.indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_psts_a_indicatorColor, this.indicatorColor);
        this.underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_psts_b_underlineColor, this.underlineColor);
        this.dividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_psts_c_dividerColor, this.dividerColor);
        this.indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_psts_d_indicatorHeight, this.indicatorHeight);
        this.underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_psts_e_underlineHeight, this.underlineHeight);
        this.dividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_psts_g_dividerPadding, this.dividerPadding);
        this.tabPaddingLeftRight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_psts_h_tabPaddingLeftRight, this.tabPaddingLeftRight);
        this.tabBackground = a.getResourceId(R.styleable.PagerSlidingTabStrip_psts_j_tabBackground, this.tabBackground);
        this.shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_psts_k_shouldExpand, this.shouldExpand);
        this.scrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_psts_i_scrollOffset, this.scrollOffset);
        this.allCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_psts_m_textAllCaps, this.allCaps);
        // Without the attributes, dividers stay off and the indicator is full width, replacing the
        // constructor's earlier false default for the latter.
        this.showDivider = a.getBoolean(R.styleable.PagerSlidingTabStrip_psts_l_showDivider, false);
        this.indicatorFullWidth = a.getBoolean(R.styleable.PagerSlidingTabStrip_psts_f_indicatorFullWidth, true);
        a.recycle();

        this.indicatorPaint = new Paint();
        this.indicatorPaint.setAntiAlias(true);
        this.indicatorPaint.setStyle(Paint.Style.FILL);

        this.dividerPaint = new Paint();
        this.dividerPaint.setAntiAlias(true);
        this.dividerPaint.setStrokeWidth(this.dividerWidth);

        this.tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        // One shared instance for all tabs, used by onMeasure's full-width branch: width 0 with
        // weight 1 splits the container evenly.
        this.expandedLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);

        // This runs after the attributes are read, so the indicator starts white whatever
        // psts_a_indicatorColor gave; setIndicatorColor can change it later.
        this.indicatorColor = ContextCompat.getColor(this.context, android.R.color.white);
    }

    /**
     * Rebuilds every tab from the adapter, so it must follow setViewPager and can be called again
     * when the adapter's pages change. tabsMeasured is reset so onMeasure sizes the new tabs.
     */
    public void populateTabs() {
        this.tabOffsetCache.clear();
        this.tabsContainer.removeAllViews();
        this.tabCount = this.viewPager.getAdapter().getCount();

        for (int i = 0; i < this.tabCount; i++) {
            // An adapter implementing TabIconProvider gets image tabs, and the int it returns is
            // used as the drawable resource. Otherwise getPageTitle must not return null.
            if (this.viewPager.getAdapter() instanceof TabIconProvider) {
                addIconTab(i, ((TabIconProvider) this.viewPager.getAdapter()).getTabIcon(i));
            } else {
                addTextTab(i, this.viewPager.getAdapter().getPageTitle(i).toString());
            }
        }
        updateTabStyles();
        tabsMeasured = false;
        // A one-shot listener: after the new tabs are laid out and have positions, it removes
        // itself, reads the pager's current item and scrolls the strip to that tab.
        // removeOnGlobalLayoutListener exists only from Jelly Bean, hence the split.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                currentPage = viewPager.getCurrentItem();
                scrollToTabOffset(currentPage, 0);
            }
        });
    }

    /**
     * Scrolls straight to a tab the way scrollToTabOffset does at offset 0, keeping it
     * overflowStart px from the visible left edge; with overflowStart 100 and a tab at 400 the
     * strip scrolls to 300. skipNextScroll makes the pager's following call leave that position
     * alone.
     */
    public void moveToTab(int position) {
        // Both flags are set even when there are no tabs or position is out of range. In that case the
        // next scrollToTabOffset call is still skipped.
        this.scrollRequested = true;
        this.skipNextScroll = true;
        if (this.tabCount != 0) {
            View childAt = tabsContainer.getChildAt(position);
            if (childAt != null) {
                int targetX = 0;
                this.tabLeft = childAt.getLeft();
                if (this.tabLeft > this.overflowStart) {
                    targetX = this.tabLeft - this.overflowStart;
                }
                // No scrollTo is made when the target matches the last one.
                if (targetX != this.lastScrollX) {
                    this.lastScrollX = targetX;
                    scrollTo(targetX, 0);
                }
                this.scrollPending = false;
            }
        }
    }
}
