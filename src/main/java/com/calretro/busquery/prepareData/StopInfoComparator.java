/*
 * Orders StopInfo objects by direction string goBack first, then ascending sequenceNo. Sorting
 * therefore groups all "0" stops before "1" stops, each in route order.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopInfoComparator implements Comparator {

	public int compareStops(StopInfo first, StopInfo second) {
		if (first.goBack.equals(second.goBack)) {
			if (first.sequenceNo > second.sequenceNo) {
				return 1;
			} else if (first.sequenceNo < second.sequenceNo) {
				return -1;
			} else
				return 0;
		} else {
			return first.goBack.compareTo(second.goBack);
		}
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareStops((StopInfo) o1, (StopInfo) o2);
	}
}
