package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringNaturalComparator implements Comparator { 

   public int compareStrings(String ta, String tb) { 
      return ta.compareTo(tb);
  } 
  
  public int compare(Object aa, Object bb) { 
	String  ta = (String)  aa;
    String  tb = (String)  bb;
    return this.compareStrings(ta, tb);
  }

}
