package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopSequenceComparator2 implements Comparator { 

final BusPositionService positionService;

  public int compareStops(StopInfo ta, StopInfo tb) { 

	  if( ta.goBack.equals( tb.goBack)==false ) {
		  return ta.goBack.compareTo(tb.goBack);
	  }else {
	      return ta.sequenceNo < tb.sequenceNo ? -1 : ta.sequenceNo > tb.sequenceNo ? 1 : 0; 
	  }

  }

  
  public int compare(Object aa, Object bb) { 
	StopInfo  ta = (StopInfo)  aa;
    StopInfo  tb = (StopInfo)  bb;
    return this.compareStops(ta, tb);
  }

   StopSequenceComparator2(  BusPositionService self ) {
     positionService = self;
   }

}
