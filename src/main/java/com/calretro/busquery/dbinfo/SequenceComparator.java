package com.calretro.busquery.dbinfo;

import java.util.Comparator;

class SequenceComparator implements Comparator {
	
	public int compareSequenceNo(StopInfo inp1, StopInfo inp2) {

		if (inp1.sequenceNo > inp2.sequenceNo) {
			return 1;
		} else if (inp1.sequenceNo < inp2.sequenceNo) {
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
