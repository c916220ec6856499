/*
 * Recomputes the inner and outer gaps inside setIncludeEdge, so callers need not call applySpacing
 * after changing the edge setting.
 */
package com.soltera.pomaquy.view.decoration;

/**
 * {@link ItemSpacingDecoration} that applies its spacing as soon as the edge setting changes.
 */
public class ItemSpaceDecoration extends ItemSpacingDecoration {

    public ItemSpaceDecoration(int space) {
        super(space);
    }

    @Override
    public void setIncludeEdge(boolean includeEdge) {
        super.setIncludeEdge(includeEdge);
        applySpacing();
    }
}
