package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopInfoComparator implements Comparator {

	public int compareStops(StopInfo first, StopInfo b) {
		if (first.goBack.equals(b.goBack)) {
			if (first.sequenceNo > b.sequenceNo) {
				return 1;
			} else if (first.sequenceNo < b.sequenceNo) {
				return -1;
			} else
				return 0;
		} else {
			return first.goBack.compareTo(b.goBack);
		}
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareStops((StopInfo) o1, (StopInfo) o2);
	}
}
