/*
 * Orders String objects by natural lexicographic order; both arguments are cast to String, so any
 * other type throws.
 */
package com.calretro.busquery.train;

import java.util.Comparator;

class StringComparator implements Comparator
{
  public int compareStrings(String left, String right)
  {
    return left.compareTo(right);
  }

  public int compare(Object left, Object right)
  {
    return compareStrings((String)left, (String)right);
  }
}
