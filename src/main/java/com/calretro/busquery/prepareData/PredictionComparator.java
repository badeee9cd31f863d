/*
 * Orders PredictionRecord objects by ascending sequenceNo; compare casts both arguments, so any
 * other type throws ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Predictions in the order of their stops along the route
class PredictionComparator implements Comparator
{
	final BusDataPreparer2 owner;

	PredictionComparator(BusDataPreparer2 owner)
	{
		this.owner = owner;
	}

	public int comparePredictions(PredictionRecord o1, PredictionRecord o2)
	{
		// Integer.compare avoids the overflow a subtraction could give.
		return Integer.compare(o1.sequenceNo, o2.sequenceNo);
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return comparePredictions((PredictionRecord) o1, (PredictionRecord) o2);
	}
}
