package com.soltera.pomaquy.view.navigation;

import android.view.View;

/**
 * Public facing interface for any view inside {@link CustomBottomNavigationView}
 */
public interface NavigationItem {

    /**
     * Background color the bar takes when this item becomes selected with background changes
     * enabled.
     */
    int getBgColor();

    View getView();

    /**
     * Called on every item at each new selection, true for one and false for the rest.
     */
    void setChecked(boolean checked);

}
