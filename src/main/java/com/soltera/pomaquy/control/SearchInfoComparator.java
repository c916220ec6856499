/*
 * Orders SearchInfo objects newest first; compare casts both raw arguments to SearchInfo and
 * delegates to compareByTime.
 */
package com.soltera.pomaquy.control;

import com.soltera.pomaquy.member.SearchInfo;

import java.util.Comparator;

/** Sorts SearchInfo in descending order of timestamp.
 *
 */
public class SearchInfoComparator implements Comparator {
    public SearchInfoComparator() {
    }

    public int compareByTime(SearchInfo cal1, SearchInfo cal2) {
        // The arguments are swapped, so a timestamp of 200 sorts before one of 100.
        return Long.compare(cal2.timestamp, cal1.timestamp);
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareByTime((SearchInfo) obj1, (SearchInfo) obj2);
    }
}
