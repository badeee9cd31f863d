/*
 * Orders PredictionRecord objects ascending by their sortKey field through the raw Comparator
 * interface, so any other element type fails with ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class PredictionOrderComparator implements Comparator
{
	final MotcBusReader reader;

	PredictionOrderComparator(MotcBusReader owner)
	{
		reader = owner;
	}

	public int comparePredictions(PredictionRecord o1, PredictionRecord o2)
	{
		// Explicit less-than and greater-than checks give -1, 1 or 0 without subtracting keys, so
		// a difference can never overflow.
		if (o1.sortKey < o2.sortKey) {
			return -1;
		} else if (o1.sortKey > o2.sortKey) {
			return 1;
		}
		return 0;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return comparePredictions((PredictionRecord) o1, (PredictionRecord) o2);
	}

}
