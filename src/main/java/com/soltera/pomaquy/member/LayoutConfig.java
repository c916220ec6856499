/*
 * Grid span count: 3 above Lollipop, otherwise 1.
 */
package com.soltera.pomaquy.member;

import android.os.Build;

public interface LayoutConfig {
    int spanCount = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? 3 : 1;
}
