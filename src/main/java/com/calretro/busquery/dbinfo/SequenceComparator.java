/*
 * Orders StopInfo objects by ascending sequenceNo alone, ignoring direction; compare casts both
 * arguments, so values that are not StopInfo throw ClassCastException.
 */
package com.calretro.busquery.dbinfo;

import java.util.Comparator;

class SequenceComparator implements Comparator {
	
	public int compareSequenceNo(StopInfo stop1, StopInfo stop2) {

		if (stop1.sequenceNo > stop2.sequenceNo) {
			return 1;
		} else if (stop1.sequenceNo < stop2.sequenceNo) {
			return -1;
		}
		else {
			return 0;
		}
		
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareSequenceNo((StopInfo) object1, (StopInfo) object2);
	}
}
