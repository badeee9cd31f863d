/*
 * Orders SortEntry2 objects by ascending value field, returning 0 on ties; objects of any other
 * type fail the cast.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class SortEntryComparator implements Comparator {
	public int compareByValue(SortEntry2 first, SortEntry2 second) {
		if (first.value > second.value) {
			return 1;
		} else if (first.value < second.value) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareByValue((SortEntry2) o1, (SortEntry2) o2);
	}
}
