/*
 * Orders LabelInfo objects by ascending position; compare casts both raw arguments to LabelInfo
 * and delegates to compareByOrder.
 */
package com.soltera.pomaquy.control;

import com.soltera.pomaquy.member.LabelInfo;

import java.util.Comparator;

/** LabelInfo Comparator
 *
 */
public class LabelInfoComparator implements Comparator {
    public LabelInfoComparator() {
    }

    public int compareByOrder(LabelInfo cal1, LabelInfo cal2) {
         return cal1.position - cal2.position;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareByOrder((LabelInfo) obj1, (LabelInfo) obj2);
    }
}
