/*
 * Orders StopInfo objects by goBack string first, then by ascending sequenceNo; ReadStopInfo uses
 * it to sort a route's stops.
 */
package com.calretro.busquery.dbinfo;

import java.util.Comparator;

class GoBackSequenceComparator implements Comparator {
	
	public int compareByGoBackAndSequenceNo(StopInfo stop1, StopInfo stop2) {

		if (stop1.goBack.equals(stop2.goBack)) {
			// The difference is reduced to -1, 0 or 1; for example, sequences 5 and 3 give 1.
			int offset = stop1.sequenceNo - stop2.sequenceNo;
			if (offset > 0) {
				return 1;
			} else if (offset < 0) {
				return -1;
			} else {
				return 0;
			}
		} else {
			return stop1.goBack.compareTo(stop2.goBack);
		}
		
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareByGoBackAndSequenceNo((StopInfo) object1, (StopInfo) object2);
	}
}
