/*
 * Orders stops first by their goBack value and, within the same value, by ascending sequenceNo, so
 * a sort puts each goBack group together in sequence order.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopSequenceComparator2 implements Comparator { 

final BusPositionService positionService;

  public int compareStops(StopInfo stop1, StopInfo stop2) { 

	  if( stop1.goBack.equals( stop2.goBack)==false ) {
		  return stop1.goBack.compareTo(stop2.goBack);
	  }else {
	      // Returns -1, 1 or 0; for example, sequence 3 against 7 gives -1.
	      return stop1.sequenceNo < stop2.sequenceNo ? -1 : stop1.sequenceNo > stop2.sequenceNo ? 1 : 0; 
	  }

  }

  
  public int compare(Object o1, Object o2) { 
    return this.compareStops((StopInfo) o1, (StopInfo) o2);
  }

   StopSequenceComparator2(  BusPositionService positionService ) {
     this.positionService = positionService;
   }

}
