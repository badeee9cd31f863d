package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringOrderComparator implements Comparator {
	 public int compareStrings(String stringA, String stringB) {
		  return stringA.compareTo(stringB);
		 }
	public int	compare(Object arg0, Object arg1){
		return compareStrings((String)arg0, (String)arg1);
	}
}
