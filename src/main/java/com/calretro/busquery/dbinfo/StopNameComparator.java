/*
 * Orders stop names by String.compareTo, which compares case-sensitively, UTF-16 code unit by code
 * unit.
 */
package com.calretro.busquery.dbinfo;

import java.util.Comparator;

class StopNameComparator implements Comparator {

	public int compareNames(String name1, String name2) {
			
		return name1.compareTo(name2);

	}	

	@Override
	public int compare(Object object1, Object object2) {
		return compareNames((String) object1, (String) object2);
	}
}
