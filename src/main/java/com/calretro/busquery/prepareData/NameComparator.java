/*
 * Orders objects by casting them to String and using String.compareTo's case-sensitive
 * lexicographic order.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class NameComparator implements Comparator{
	final BusDownloader owner;

	NameComparator(BusDownloader downloader)
	{
		this.owner = downloader;
	}

	public int compareStrings(String first, String second)
	{
		return first.compareTo(second);
	}

	@Override
	public int compare(Object first, Object second)
	{
		// Non-String arguments throw ClassCastException here, and a null argument fails inside
		// compareTo.
		return compareStrings((String)first,(String)second);
	}

}
