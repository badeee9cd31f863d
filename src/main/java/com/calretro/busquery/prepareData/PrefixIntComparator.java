/*
 * Orders strings by the integer before their first "@@", so "10@@x" sorts after "9@@y"; equal
 * prefixes compare as equal, and a non-numeric prefix makes parseInt throw.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * 比较两个由数字加@@再加上任意字符（可无）组成的字符串的大小。
 * 该比较器按照数字的大小排列
 *
 */
class PrefixIntComparator implements Comparator {
	 public int comparePrefixNumbers(String first, String second) {
		  int a= Integer.parseInt(first.split("@@")[0]);
		  int b= Integer.parseInt(second.split("@@")[0]);
		  if(a>b)
			  return 1;
		  if(a<b)
			  return -1;
		  else
			  return 0;
		 }
	public int	compare(Object o1, Object o2){
		return comparePrefixNumbers((String)o1, (String)o2);
	}
}
