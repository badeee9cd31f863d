package com.calretro.busquery.dbinfo;

import java.util.Comparator;

class GoBackSequenceComparator implements Comparator {
	
	public int compareByGoBackAndSequenceNo(StopInfo inp1, StopInfo inp2) {

		if (inp1.goBack.equals(inp2.goBack)) {
			int offset = inp1.sequenceNo - inp2.sequenceNo;
			if (offset > 0) {
				return 1;
			} else if (offset < 0) {
				return -1;
			} else {
				return 0;
			}
		} else {
			return inp1.goBack.compareTo(inp2.goBack);
		}
		
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareByGoBackAndSequenceNo((StopInfo) object1, (StopInfo) object2);
	}
}
