/*
 * Sorts strings by the part before the first "##": plain numbers come first in numeric order, and
 * keys containing ":" come after them in string order.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class SortKeyComparator implements Comparator
{

	public int compareKeys(final String o1, final String o2)
	{
		String arr1 = o1.split("##")[0], arr2 = o2.split("##")[0];
        // For example, "5##a" against "12:30##b" returns -1, because only the second key contains
        // ":".
        if (arr1.contains(":") && !arr2.contains(":")) {
			return 1;
		} else if (!arr1.contains(":") && arr2.contains(":")) {
			return -1;
		} else if (arr1.contains(":") && arr2.contains(":")) {
			return arr1.compareTo(arr2);
		} else {
			// Parsing as int makes "5" sort before "12", where string order would put it after; a
			// key that will not parse makes the pair compare as equal.
			try {
				int t1 = Integer.parseInt(arr1);
				int t2 = Integer.parseInt(arr2);
				if (t1 < t2) {
					return -1;
				} else if (t1 > t2) {
					return 1;
				}
				return 0;
			} catch (Exception e) {
				return 0;
			}
		}

	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return compareKeys((String) o1, (String) o2);
	}
}
