/*
 * Orders strings by String.compareTo, by UTF-16 code unit; non-String elements make the cast
 * throw.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringOrderComparator implements Comparator {
	 public int compareStrings(String first, String second) {
		  return first.compareTo(second);
		 }
	public int	compare(Object o1, Object o2){
		return compareStrings((String)o1, (String)o2);
	}
}
